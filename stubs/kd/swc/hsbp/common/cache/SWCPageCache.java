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
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value, ROWS_AS_MAPS));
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

    /** Rows go into the cache as the maps of their values (references as maps too), as the host keeps them. */
    private static final com.alibaba.fastjson.serializer.SerializeConfig ROWS_AS_MAPS = new com.alibaba.fastjson.serializer.SerializeConfig();

    static {
        ROWS_AS_MAPS.put(kd.bos.dataentity.entity.DynamicObject.class,
            (com.alibaba.fastjson.serializer.ObjectSerializer) (serializer, object, fieldName, fieldType, features) -> {
                // ids stay Long when read back (fastjson reads 12L as a Long)
                com.alibaba.fastjson.serializer.SerializeWriter out = serializer.getWriter();
                out.write('{');
                boolean first = true;
                for (Map.Entry<String, Object> value : ((kd.bos.dataentity.entity.DynamicObject) object).getValueMap().entrySet()) {
                    if (!first) {
                        out.write(',');
                    }
                    first = false;
                    out.writeString(value.getKey());
                    out.write(':');
                    if (value.getValue() instanceof Long) {
                        out.write(value.getValue() + "L");
                    } else {
                        serializer.write(value.getValue());
                    }
                }
                out.write('}');
            });
    }

    /** The page cache of the open page with this id. */
    public SWCPageCache(String pageId) {
        this.pageCache = new kd.bos.mvc.cache.PageCache(pageId);
    }
}
