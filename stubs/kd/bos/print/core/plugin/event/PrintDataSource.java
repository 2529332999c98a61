// Stand-in for the host platform's print data source as the template plugin events hand it over: its name and the row's key.
package kd.bos.print.core.plugin.event;

public class PrintDataSource {
    private final String dsName;
    private final Object pkId;

    public PrintDataSource(String dsName, Object pkId) {
        this.dsName = dsName;
        this.pkId = pkId;
    }

    public String getDsName() {
        return dsName;
    }

    public Object getPkId() {
        return pkId;
    }
}
