// Part of the stand-in platform: reads every JSON file of a folder on the class path. Each part of the project
// ships its own file in such a folder (botp/, services/) under a name of its own, since the resource roots share
// one output folder and files of the same name would hide each other.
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
                    try (InputStream in = Resources.class.getClassLoader().getResourceAsStream(name)) {
                        out.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot read " + folder, e);
        }
        return out;
    }
}
