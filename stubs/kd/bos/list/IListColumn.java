// Stand-in for the host platform's class of this name: a column of a list, as plugins may reorder,
// drop or pin it before the list is drawn.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    int getSeq();

    void setSeq(int seq);

    boolean isFixed();

    void setFixed(boolean fixed);
}
