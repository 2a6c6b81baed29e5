// Stand-in for the platform's kd.bos.form.IPageCache: text values kept with one open form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
