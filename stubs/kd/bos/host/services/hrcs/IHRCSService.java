// Stand-in for the HR common service: queryPromptContent reads the prompt texts kept for an entity
// object and field (rows of the tips entity: entityobject, fieldnumber, content); queryPromptForString
// those kept for an entity's field (rows of hrcs_prompt: entity, field, content).
package kd.bos.host.services.hrcs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IHRCSService {
    public static List<String> queryPromptContent(String formId, String entity, DynamicObject tips) {
        List<String> texts = new ArrayList<>();
        QFilter filter = new QFilter("entityobject.id", "=", tips.getString("entityobject.id"))
            .and(new QFilter("fieldnumber", "=", tips.getString("fieldnumber")));
        for (DynamicObject row : Store.query(entity, new QFilter[] {filter}, null)) {
            texts.add(row.getString("content"));
        }
        return texts;
    }

    public static List<String> queryPromptForString(String entity, String field, Object data) {
        List<String> prompts = new ArrayList<>();
        QFilter filter = new QFilter("entity", "=", entity).and(new QFilter("field", "=", field));
        for (DynamicObject row : Store.query("hrcs_prompt", new QFilter[] {filter}, "id")) {
            prompts.add(row.getString("content"));
        }
        return prompts;
    }

    /** the prompts kept for an entity's field (rows of hrcs_prompt: entity, field, content) by their id */
    public static java.util.Map<Long, String> queryPromptIdAndContent(String entity, String field, Object data) {
        java.util.Map<Long, String> prompts = new java.util.LinkedHashMap<>();
        QFilter filter = new QFilter("entity", "=", entity).and(new QFilter("field", "=", field));
        for (DynamicObject row : Store.query("hrcs_prompt", new QFilter[] {filter}, "id")) {
            prompts.put(row.getLong("id"), row.getString("content"));
        }
        return prompts;
    }
}
