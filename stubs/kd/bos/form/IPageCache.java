// Stand-in for the host platform's class of this name: the text values a page keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** The stand-in keeps each value as it is put, so there is nothing left to write. */
    default void saveChanges() {
    }
}
