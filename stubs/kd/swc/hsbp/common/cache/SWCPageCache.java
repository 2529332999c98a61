// Stand-in for the host platform's class of this name: typed values in a form's page cache
// (kept as text, objects as JSON).
package kd.swc.hsbp.common.cache;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return (T) text;
        }
        return JSON.parseObject(text, type);
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public void batchRemove(Collection<String> keys) {
        for (String key : keys) {
            pageCache.remove(key);
        }
    }

    public Map<String, String> getAll() {
        return pageCache.getAll();
    }

    public void saveChanges() {
    }
}
