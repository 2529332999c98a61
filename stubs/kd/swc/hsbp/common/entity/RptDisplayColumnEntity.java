// Stand-in for the host platform's class of this name: one node of a report display scheme's column tree (value, name, alias, type, width, custom parameters, children).
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RptDisplayColumnEntity {
    private String fieldValue;
    private String fieldName;
    private String fieldAlias;
    private String fieldType;
    private String alignment;
    private String secondaryHeader;
    private int columnWidth;
    private Map<String, Object> customParams = new HashMap<>();
    private List<RptDisplayColumnEntity> children = new ArrayList<>();

    public String getFieldValue() { return fieldValue; }
    public void setFieldValue(String fieldValue) { this.fieldValue = fieldValue; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public void setAlignment(String alignment) { this.alignment = alignment; }
    public String getSecondaryHeader() { return secondaryHeader; }
    public void setSecondaryHeader(String secondaryHeader) { this.secondaryHeader = secondaryHeader; }
    public int getColumnWidth() { return columnWidth; }
    public void setColumnWidth(int columnWidth) { this.columnWidth = columnWidth; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void addCustomParam(String key, Object value) { customParams.put(key, value); }
    public Object getCustomParamValue(String key) { return customParams.get(key); }
    public List<RptDisplayColumnEntity> getChildren() { return children; }
    public void setChildren(List<RptDisplayColumnEntity> children) { this.children = children; }

    @Override
    public String toString() {
        return fieldValue + ":" + fieldName + (children.isEmpty() ? "" : children.toString());
    }
}
