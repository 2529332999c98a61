// Stand-in for the host platform's class of this name: a grouping of a DataSet being built; its aggregates
// (expressions over the columns) run on the embedded database (kd.bos.host.Sql) when finished.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    protected GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    protected boolean hasAggregates() {
        return !aggregates.isEmpty();
    }

    public GroupbyDataSet count(String field) {
        aggregates.add(new String[] {"COUNT(" + field + ")", field});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[] {"SUM(CAST(" + field + " AS DECIMAL(38,10)))", alias});
        return this;
    }

    public GroupbyDataSet max(String expression, String alias) {
        aggregates.add(new String[] {"MAX(" + expression + ")", alias});
        return this;
    }

    /** The value of valueField on the row where orderField is greatest. */
    public GroupbyDataSet maxP(String orderField, String valueField, String alias) {
        aggregates.add(new String[] {"ARRAY_AGG(" + valueField + " ORDER BY " + orderField + " DESC)[1]", alias});
        return this;
    }

    public DataSet finish() {
        List<String> items = new ArrayList<>();
        for (String key : keys) {
            items.add(key + " " + key);
        }
        for (String[] aggregate : aggregates) {
            items.add(aggregate[0] + " " + aggregate[1]);
        }
        return source.query(items, keys);
    }
}
