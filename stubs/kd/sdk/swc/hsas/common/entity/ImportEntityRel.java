// Stand-in for the host platform's class of this name: the entity an import template is for, with its caption and columns.
package kd.sdk.swc.hsas.common.entity;

import java.util.List;

public class ImportEntityRel {
    private final String entityId;
    private final String caption;
    private final List<String> fields;

    public ImportEntityRel(String entityId, String caption, List<String> fields) {
        this.entityId = entityId;
        this.caption = caption;
        this.fields = fields;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getCaption() {
        return caption;
    }

    public List<String> getFields() {
        return fields;
    }
}
