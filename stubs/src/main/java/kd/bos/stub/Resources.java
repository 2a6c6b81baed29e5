// Part of the stand-in platform: what it takes from the class path: a resource's text, every JSON file of a folder,
// and new instances of the classes that metadata names. Each part of the project ships its own file in such a
// folder (botp/, services/) under a name of its own, since the resource roots share one output folder and files of
// the same name would hide each other.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Resources {
    private Resources() {
    }

    /** The texts of the *.json files in that folder of the class path, in name order. */
    public static List<String> jsonFiles(String folder) {
        List<String> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(Resources.class.getClassLoader().getResources(folder))) {
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(folder + "/") && n.endsWith(".json"))
                                .forEach(names::add);
                    }
                } else {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.map(f -> folder + "/" + f.getFileName()).filter(n -> n.endsWith(".json")).forEach(names::add);
                    }
                }
                Collections.sort(names);
                for (String name : names) {
                    out.add(text(name));
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot read " + folder, e);
        }
        return out;
    }

    /** The text (UTF-8) of a resource on the class path, or null when there is none. */
    public static String text(String name) {
        try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    /** A new instance of the named class (no-argument constructor); what says which class it is, for the error. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className, String what) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(what, e);
        }
    }
}
