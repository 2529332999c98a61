// Stand-in for the host platform's class of this name: the data model of a list, typed by its bill's entity.
package kd.bos.entity.datamodel;

public interface IListModel {
    kd.bos.entity.MainEntityType getDataEntityType();
}
