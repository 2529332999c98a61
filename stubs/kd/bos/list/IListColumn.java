// Stand-in for the host platform's interface of this name: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
