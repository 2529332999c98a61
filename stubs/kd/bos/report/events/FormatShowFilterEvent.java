// Stand-in for the host platform's class of this name: the filter summary shown above a report ("caption：value;" per
// filled filter field), which the report's plugins may rewrite.
package kd.bos.report.events;

import kd.bos.entity.report.FilterInfo;

public class FormatShowFilterEvent {
    private final FilterInfo filter;
    private String formatedFilterString;

    public FormatShowFilterEvent(FilterInfo filter, String formatedFilterString) {
        this.filter = filter;
        this.formatedFilterString = formatedFilterString;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
