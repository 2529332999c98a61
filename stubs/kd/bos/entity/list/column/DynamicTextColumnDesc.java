// Stand-in for the host platform's class of this name: a list column whose text the plugins give (no field behind it).
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
