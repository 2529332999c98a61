// Stand-in for the host platform's class of this name: the columns of a DataSet.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> columns;

    public RowMeta(List<String> columns) {
        this.columns = columns;
    }

    public Field[] getFields() {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i));
        }
        return fields;
    }

    @Override
    public String toString() {
        return "RowMeta[" + String.join(", ", columns) + "]";
    }
}
