/*
 * Before binding, reads the parent form's "overviewentryentity" rows and passes them with this
 * view to ApproveSettingHelper.setPreviewText. That fills the overview preview, so the form must
 * be opened from a parent whose model has that entry.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class CalApproveOverviewEdit extends SWCDataBaseEdit{

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        DynamicObjectCollection overviewEntryEntity = parentView.getModel().getEntryEntity("overviewentryentity");
        ApproveSettingHelper.setPreviewText(view,  overviewEntryEntity);
    }
}
