// Stand-in for the host platform's class of this name: the page cache of an open page, found by its page id (a background thread's way to it).
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.host.Forms;

public class PageCache implements IPageCache {
    private final IPageCache cache;

    public PageCache(String pageId) {
        this.cache = Forms.find(pageId).getPageCache();
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void put(Map<String, String> values) {
        cache.put(values);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    public Map<String, String> getAll() {
        return cache.getAll();
    }
}
