// Stand-in for the host platform's class of this name: a query's rows, iterated once (as an Iterable or
// read one after another with hasNext/next).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private Iterator<Row> cursor;

    public DataSet() {
    }

    public DataSet(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            this.rows.add(row::get);
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.next();
    }

    @Override
    public void close() {
    }
}
