/*
 * Adds a checkbox-driven mode to a list view that limits rows to those whose business status
 * equals "1". propertyChanged records the checkbox value in the page cache and rebinds the list.
 * setFilter reads that cached value each time filters are built and swaps in the status filter
 * when it is true.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class DepempF7QueryListF7Plugin extends AbstractListPlugin {
    /**
     * Field key of the checkbox, which is separate from the page cache key below that holds its
     * value as the text "true" or "false".
     */
    private static final String IS_SHOW_EFFECT = "isshoweffect";
    private static final String SHOW_EFFECT = "showeffect";
    private static final String BUSINESSSTATUS = "hsas_empposorgrelhr.businessstatus";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BillList billList = this.getView().getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (this.getView() instanceof ListView) {
            String showStr = this.getView().getPageCache().get(SHOW_EFFECT);
            // No cache entry exists before the checkbox first changes, so until then the default
            // filters stay untouched.
            if (showStr != null && Boolean.parseBoolean(showStr)) {
                reSetBusStatusFilter(e);
            }
        }
    }

    private void reSetBusStatusFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        // Removing any existing status filter through the iterator keeps the list from being
        // constrained twice on that field, and avoids a concurrent modification error while
        // looping.
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if (next != null) {
                String property = next.getProperty();
                if (BUSINESSSTATUS.equals(property)) {
                    iterator.remove();
                }
            }
        }
        QFilter businessStatus = new QFilter(BUSINESSSTATUS, "=", "1");
        qFilters.add(businessStatus);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        if (IS_SHOW_EFFECT.equals(name) && this.getView() instanceof ListView) {
            // The first change entry carries the new checkbox value, and bindData(null) reloads
            // the list so the cached value takes effect.
            Boolean showBus = (Boolean)args.getChangeSet()[0].getNewValue();
            this.getView().getPageCache().put(SHOW_EFFECT, showBus.toString());
            BillList billList = this.getView().getControl("billlistap");
            billList.bindData(null);
        }
    }
}
