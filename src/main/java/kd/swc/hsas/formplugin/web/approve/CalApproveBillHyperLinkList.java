/*
 * Checks query permission before a payroll approval bill opens from the list's hyperlink. For any
 * status other than add-new, the bill's id is checked against the QUERY permission item, and
 * opening is cancelled with a tip if that check fails. Otherwise the show parameter is passed to
 * SWCShowFormServiceHelper together with this list view.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.ApproveBillOperationEnum;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 计薪审批单超链接
 *
 */
public class CalApproveBillHyperLinkList extends SWCDataBaseList {
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent event) {
		// 点击单据列表的单据编号时，打开单据
		BillShowParameter showParameter = event.getParameter();
		BillOperationStatus billStatus = showParameter.getBillStatus();

		// 判断是否有查看权限
		if (!billStatus.equals(BillOperationStatus.ADDNEW)) {
			// For existing bills the primary key is expected to be a Long.
			Long approveBillId = (Long) showParameter.getPkId();
			List<Long> approveBillIds = new ArrayList<>(10);
            approveBillIds.add(approveBillId);
			Map<Long, Boolean> approveBillGrpPermMaps = HSASCalApproveBillHelper
                    .validateGrpPerm(ApproveBillOperationEnum.QUERY.getPermItemId(), approveBillIds);

			// A null result map lets the bill open, while a false entry for this bill blocks it.
			if (approveBillGrpPermMaps != null && !approveBillGrpPermMaps.get(approveBillId)) {
                this.getView().showTipNotification(ResManager.loadKDString("您仅有审批单的部分数据权限，无法操作。", "CalApproveBillEdit_11",
                        "swc-hsas-formplugin"));
                // Cancelling stops the bill form from opening, and the return skips the
                // show-parameter setup below.
                event.setCancel(true);
                return;
            }

			IListView listView = (IListView) this.getView();
			SWCShowFormServiceHelper.setShowParameter(showParameter, listView);
		}
	}
}
