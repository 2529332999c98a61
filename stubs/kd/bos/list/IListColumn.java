// Stand-in for the host platform's class of this name: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getKey();

    void setFixed(boolean fixed);

    void setVisible(int visible);

    String getListFieldKey();

    default String getFieldName() {
        return getListFieldKey();
    }

    default void setForeColor(String foreColor) {
        kd.bos.host.Host.print("column", getKey() + " colour " + foreColor);
    }

    int getSeq();

    void setSeq(int seq);

    boolean isFixed();
}
