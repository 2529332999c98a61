// Stand-in for the host platform's class of this name: one column of a list, as plugins adjust it before the list is built.
package kd.bos.list;

public class ListColumn {
    private final String key;
    private boolean hyperlink = true;
    private boolean fixed;

    public ListColumn(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return key;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
