/*
 * Reports whether a formula page is open read-only: true only when the view is non-null and its
 * status equals VIEW.
 */
package kd.swc.hsas.business.formula;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 公式界面状态
 */
public class FormulaViewServiceHelper {
    /** 查看状态（只读打开）的公式页面 */
    public static boolean isViewStatus(IDataModel model, IFormView view) {
        return view != null && OperationStatus.VIEW.equals(view.getStatus());
    }
}
