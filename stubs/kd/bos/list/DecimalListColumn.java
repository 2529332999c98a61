// Stand-in for the host platform's class of this name: a number column of a list with its format and sum.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;
    private String displayFormatString;
    private int summary;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
