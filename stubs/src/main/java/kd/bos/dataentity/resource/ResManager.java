// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
