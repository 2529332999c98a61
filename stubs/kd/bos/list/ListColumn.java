// Stand-in for the host platform's class of this name: one column of a list, as plugins adjust it before the list is built.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String key;
    private boolean hyperlink = true;
    private boolean fixed;
    private LocaleString caption;
    private int seq;

    public ListColumn() {
    }

    public ListColumn(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }

    public void setListFieldKey(String key) {
        this.key = key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
