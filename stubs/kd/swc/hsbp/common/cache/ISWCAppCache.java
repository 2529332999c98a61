// Stand-in for the host platform's class of this name: one region of the app cache.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    void clear();

    /** The timeout (seconds) is not kept here: values stay for the run. */
    void put(String key, Object value, int timeout);
}
