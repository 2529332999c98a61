// Stand-in for the host platform's class of this name: a custom data source asks the plugin for its rows.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CustomDataLoadEvent {
    private final PrintDataSource dataSource;
    private final List<DataRowSet> customDataRows = new ArrayList<>();

    public CustomDataLoadEvent(PrintDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PrintDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
