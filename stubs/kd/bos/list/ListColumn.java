// Stand-in for the host platform's class of this name: a list column over a field path.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int seq;
    private boolean fixed;

    public ListColumn(String listFieldKey, int seq) {
        this.listFieldKey = listFieldKey;
        this.seq = seq;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public String toString() {
        return listFieldKey + (fixed ? "(fixed)" : "");
    }
}
