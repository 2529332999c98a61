// Stand-in for the host platform's class of this name: show parameters of the payroll forms.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Store;

public class SWCShowFormServiceHelper {
    /** The operation-result form, listing the failures. */
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> failList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbp_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("failList", failList);
        return parameter;
    }

    /** Whether a row with this id exists in the entity. */
    public static boolean isExists(Object pkId, String entityId) {
        return Store.get(entityId, pkId) != null;
    }

    /** Shows the focused row of a list in its bill form. */
    public static kd.bos.base.BaseShowParameter getBaseShowParameter(kd.bos.list.IListView listView) {
        kd.bos.base.BaseShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setFormId(listView.getBillFormId());
        parameter.setPkId(listView.getFocusRowPkId());
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        return parameter;
    }

    /** The status a bill form opens in for a bill status: A saved (edit), B submitted, C and later audited. */
    public static kd.bos.bill.BillOperationStatus getBillOperationStatus(String status) {
        if ("A".equals(status)) {
            return kd.bos.bill.BillOperationStatus.EDIT;
        }
        return "B".equals(status) ? kd.bos.bill.BillOperationStatus.SUBMIT : kd.bos.bill.BillOperationStatus.AUDIT;
    }

    /** A bill opened from a list opens in a new tab of the main page, its list as parent. */
    public static void setShowParameter(kd.bos.bill.BillShowParameter parameter, kd.bos.list.IListView listView) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(listView.getPageId());
    }
}
