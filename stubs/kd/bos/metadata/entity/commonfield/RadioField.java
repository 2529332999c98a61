// Stand-in for the host platform's class of this name: a radio field of runtime metadata.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class RadioField {
    private String id;
    private String key;
    private LocaleString name;
    private String items;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setItems(String items) {
        this.items = items;
    }

    /** The field's description sent to the browser. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", "radio");
        editor.put("id", id);
        editor.put("key", key);
        editor.put("name", name == null ? null : name.getLocaleValue());
        editor.put("value", items);
        return editor;
    }
}
