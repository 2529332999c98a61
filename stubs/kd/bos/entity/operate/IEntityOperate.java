// Stand-in for the host platform's class of this name: an entity operation as list plugins see it.
package kd.bos.entity.operate;

public interface IEntityOperate {
    /** Whether the list is refreshed after the operation (false: it is). */
    void setCancelRefresh(boolean cancelRefresh);
}
