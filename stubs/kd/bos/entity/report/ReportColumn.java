// Stand-in for the host platform's class of this name: a data column of a report grid: its field key and caption.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private final String caption;

    public ReportColumn(String fieldKey, String caption) {
        this.fieldKey = fieldKey;
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getCaption() {
        return caption;
    }
}
