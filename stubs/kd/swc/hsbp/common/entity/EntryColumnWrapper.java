// Stand-in for the host platform's class of this name: the column tree of an entry.
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryColumnWrapper {
    private final List<EntryColumnContainer> containers = new ArrayList<>();

    public List<EntryColumnContainer> getContainers() {
        return containers;
    }

    public void setContainers(List<EntryColumnContainer> containers) {
        this.containers.clear();
        this.containers.addAll(containers);
    }
}
