// Stand-in for the host platform's class of this name: a date column of a list with its format.
package kd.bos.list;

public class DateListColumn extends ListColumn {
    private String displayFormatString;

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }
}
