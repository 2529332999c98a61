// Stand-in for the host platform's class of this name: builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A picker (lookup list) on the entity, single or multiple select. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** A picker with a list style (f7Style) and whether only approved rows show; the stand-in lists by its filters. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(entityId, multiSelect);
    }

    /** A picker on the entity; the third argument is the host's list kind, which the stand-in does not use. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int listKind) {
        return createShowListForm(entityId, multiSelect);
    }
}
