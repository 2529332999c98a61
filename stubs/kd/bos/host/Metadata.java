// Stand-in for the host platform: reads the form metadata files (src/main/resources/metadata/<formId>.json)
// and builds the entity types they declare.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Metadata() {
    }

    /** The metadata of a form, or null when no file exists for it. */
    public static JSONObject form(String formId) {
        if (formId == null) {
            return null;
        }
        JSONObject form = FORMS.computeIfAbsent(formId, Metadata::read);
        return form == NONE ? null : form;
    }

    private static JSONObject read(String formId) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                return NONE;
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + formId + ".json", e);
        }
    }

    /** The entity a form edits: its "entity", or the form id itself. */
    public static String entityOf(String formId) {
        JSONObject form = form(formId);
        return form == null || form.getString("entity") == null ? formId : form.getString("entity");
    }

    public static MainEntityType entityType(String entityName) {
        JSONObject form = form(entityName);
        MainEntityType type = form != null && "query".equals(form.getString("kind"))
            ? new kd.bos.entity.QueryEntityType(entityName, form) : new MainEntityType(entityName);
        if (form == null) {
            return type;
        }
        type.setMainOrg(form.getString("mainOrg"));
        addFields(type, form.getJSONObject("fields"));
        JSONObject captions = form.getJSONObject("captions");
        for (String field : captions == null ? new java.util.HashSet<String>() : captions.keySet()) {
            if (type.getProperty(field) instanceof DynamicProperty) {
                ((DynamicProperty) type.getProperty(field)).setDisplayName(new kd.bos.dataentity.entity.LocaleString(captions.getString(field)));
            }
        }
        JSONObject entries = form.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                DynamicProperty entry = new DynamicProperty(entryKey, "entry", null);
                EntityType rowType = new EntityType(entryKey);
                addFields(rowType, entries.getJSONObject(entryKey));
                rowType.setEntryMustInput(form.getJSONArray("mustInput"));
                entry.setItemType(rowType);
                type.registerProperty(entry);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String kind = String.valueOf(field.getValue());
            String ref = null;
            int colon = kind.indexOf(':');
            if (colon > 0) {
                ref = kind.substring(colon + 1);
                kind = kind.substring(0, colon);
            }
            type.registerProperty(new DynamicProperty(field.getKey(), kind, ref));
        }
    }

    /** The entry that holds a field, or null for a header field. */
    public static String entryOf(MainEntityType type, String field) {
        for (DynamicProperty property : type.getPropertyList()) {
            if ("entry".equals(property.getKind()) && property.getItemType().getProperty(field) != null) {
                return property.getName();
            }
        }
        return null;
    }

    static void clear() {
        FORMS.clear();
    }

    /** The parent entry of a sub-entry (the form's "subentries": sub-entry -> parent entry), or null. */
    public static String parentEntryOf(MainEntityType type, String entryKey) {
        JSONObject form = form(type.getName());
        JSONObject subEntries = form == null ? null : form.getJSONObject("subentries");
        return subEntries == null ? null : subEntries.getString(entryKey);
    }
}
