// Stand-in for the host platform's class of this name: the grid of a list, with or without its selection check boxes; its items are the list's columns (the form metadata's "columns").
package kd.bos.list;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ListGridView extends Container {
    public void setShowSelCheckbox(boolean show) {
        print("checkbox", String.valueOf(show));
    }

    private boolean paginationHide;

    public void setPaginationHide(boolean paginationHide) {
        this.paginationHide = paginationHide;
    }

    @Override
    public java.util.List<Control> getItems() {
        java.util.List<Control> items = super.getItems();
        com.alibaba.fastjson.JSONObject meta = kd.bos.host.Metadata.form(getView().getFormShowParameter().getFormId());
        com.alibaba.fastjson.JSONArray columns = meta == null ? null : meta.getJSONArray("columns");
        if (items.isEmpty() && columns != null) {
            for (Object column : columns) {
                ListColumn listColumn = new ListColumn(column.toString());
                listColumn.setCaption(new kd.bos.dataentity.entity.LocaleString(column.toString()));
                items.add(listColumn);
            }
        }
        return items;
    }
}
