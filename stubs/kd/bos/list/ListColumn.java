// Stand-in for the host platform's class of this name: a column of a list: key, field, caption, order, fixed and visible flags, tip.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

/**
 * Holds a list column's settings as plain fields, with the column visible by default; the list
 * field key falls back to the key when none is set, and toString shows that key with a "(fixed)"
 * mark.
 */
public class ListColumn extends kd.bos.form.control.Control implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private int seq;
    private boolean fixed;
    private int visible = 1;
    private Tips ctlTips;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey == null ? key : listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    private boolean hyperlink = true;

    public ListColumn() {
    }

    public ListColumn(String key) {
        this.key = key;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public int getSeq() {
        return seq;
    }

    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public ListColumn(String listFieldKey, int seq) {
        this.listFieldKey = listFieldKey;
        this.seq = seq;
    }

    @Override
    public String toString() {
        return getListFieldKey() + (fixed ? "(fixed)" : "");
    }

    private boolean columnFilter;

    /** Whether the column offers a filter in its header. */
    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }
}
