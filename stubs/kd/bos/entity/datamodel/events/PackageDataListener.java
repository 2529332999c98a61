// Stand-in for the host platform's class of this name: listens to cells being packed.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent event);
}
