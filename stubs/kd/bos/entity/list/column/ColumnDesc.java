// Stand-in for the host platform's class of this name: a list column over a field; its key is the
// field path with "_" for ".".
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String fieldKey) {
        super(fieldKey.replace('.', '_'), fieldKey);
    }
}
