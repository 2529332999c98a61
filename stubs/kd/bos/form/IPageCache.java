// Stand-in for the host platform's class of this name: the text values a page keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    default void batchRemove(java.util.List<String> keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    /** The page cache is kept in memory: nothing to send. */
    default void saveChanges() {
    }
}
