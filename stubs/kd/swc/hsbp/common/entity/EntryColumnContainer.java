// Stand-in for the host platform's class of this name: one column of an entry, or a captioned group of columns.
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryColumnContainer {
    private final String key;
    private final String caption;
    private final List<EntryColumnContainer> children = new ArrayList<>();

    public EntryColumnContainer(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public List<EntryColumnContainer> getChildren() {
        return children;
    }
}
