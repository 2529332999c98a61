/*
 * Drives the list of per-salary-file item group settings, both as the normal list and as its
 * history variant. setFilter limits rows to salary files in the user's permitted organizations
 * and, on the history list, to salary files with status C unless a nofilter parameter was passed.
 * On the history list, beforeCreateListColumns swaps the toolbar for modify, refresh and close
 * buttons. beforeDoOperation catches the modify key and runs permission, data-status and edit-lock
 * checks before opening the history editor; for the import key it opens a modal import page, and
 * closing that page refreshes the list.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSubTableServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 *
 * - 薪资档案-项目资格组设置列表插件
 *
 *
 */
public class SalaryFileItemGrpCfgList extends SWCDataBaseList {

	/**
	 * 修改
	 */
	private static final String OP_MODIFY = "donothing_modify";

	/**
	 * 批量导入操作key
	 */
	private static final String IMPORT_DATA = "do_importdata";

	@Override
	public void registerListener(EventObject args) {
		super.registerListener(args);
		// The import button is registered here as a click listener; its operation is handled in
		// beforeDoOperation under the same key.
		addClickListeners(IMPORT_DATA);
	}

	/**
	 * - 薪资档案-项目资格组设置列表：过滤掉不在权限组织里的档案
	 */
	@Override
	public void setFilter(SetFilterEvent args) {
		// Without a filter list there is nothing to append to, so the permission and status
		// conditions are all skipped.
		if (args.getQFilters() == null) {
			return;
		}
		/*获取权限*/
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_itemgrpcfg",
				"47150e89000000ac");
		// When the user holds all organizations no org condition is added; otherwise rows are
		// limited to salary files whose org is among the permitted ones.
		if (!permOrgs.hasAllOrgPerm()) {
			args.getQFilters().add(new QFilter("salaryfile.org", "in", permOrgs.getHasPermOrgs()));
		}
		if (BaseDataHisHelper.isHisList(getView())) {
			// Any non-null nofilter custom parameter, whatever its value, turns off the status
			// condition.
			boolean isNoFilter = getView().getFormShowParameter().getCustomParam("nofilter") != null;
			if (!isNoFilter) {
				// 历史数据才进行过滤
				QFilter qFilterStatus = new QFilter("salaryfile.status", "=", "C");
				args.getQFilters().add(qFilterStatus);
			}
		}
		// Called last, so the default filter is removed from a list that already holds the
		// conditions added above.
		BaseDataHisHelper.removeDefaultHRQFilter(getView(), args.getQFilters());
	}

	/**
	 * 历史列表：隐藏操作列，工具栏替换为修改、刷新、退出按钮
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		IFormView view = getView();
		boolean isHisList = BaseDataHisHelper.isHisList(getView());
		if (isHisList) {
			getView().setVisible(Boolean.FALSE, "listoperatecol");
			// If the toolbar control is absent the method returns after hiding only the operation
			// column, and the buttons stay as they were.
			Container toolBar = (Container) view.getControl("toolbarap");
			if (toolBar == null) {
				return;
			}
			getView().setVisible(Boolean.FALSE, "confirmchange", "deletehisbtn", "tblrefreshhis", "tblclosehis");
			// These three keys are the same ones the gen methods recreate, so the new buttons
			// replace the old ones instead of duplicating them.
			toolBar.deleteControls("bar_hischange", "baritemap_refresh", "tblclosehisnew");
			// Buttons are collected in modify, refresh, close order, and addControls adds them in
			// that order.
			List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
			this.genModifyBtn(items);
			this.genRefreshBtn(items);
			this.genCloseBtn(items);
			toolBar.addControls(items);
		}
	}

	/**
	 * 修改
	 */
	private void genModifyBtn(List<Map<String, Object>> items) {
		BarItemAp confirmChangeBtn = new BarItemAp();
		confirmChangeBtn.setKey("bar_hischange");
		confirmChangeBtn.setName(new LocaleString(
				ResManager.loadKDString("修改", "SalaryFilePaySettingList_4", "swc-hsas-formplugin")));
		// This operation key is what beforeDoOperation matches to start the history modify jump.
		confirmChangeBtn.setOperationKey(OP_MODIFY);
		items.add(confirmChangeBtn.createControl());
	}

	/**
	 * 刷新
	 */
	private void genRefreshBtn(List<Map<String, Object>> items) {
		BarItemAp insertDataBtn = new BarItemAp();
		insertDataBtn.setKey("baritemap_refresh");
		insertDataBtn.setName(new LocaleString(
				ResManager.loadKDString("刷新", "FormulaSettingEdit_33", "swc-hsas-formplugin")));
		insertDataBtn.setOperationKey("refresh");
		items.add(insertDataBtn.createControl());
	}

	/**
	 * 退出
	 */
	private void genCloseBtn(List<Map<String, Object>> items) {
		BarItemAp closeBtn = new BarItemAp();
		closeBtn.setKey("tblclosehisnew");
		closeBtn.setName(new LocaleString(
				ResManager.loadKDString("退出", "FormulaSettingEdit_34", "swc-hsas-formplugin")));
		closeBtn.setOperationKey("close");
		items.add(closeBtn.createControl());
	}

	/**
	 * 修改跳转
	 */
	private void jumpToPaySettingHisModify(BeforeDoOperationEventArgs args) {
		// The checks run in order: permission and selection, then the stored row's history status,
		// then the edit lock. Any failure returns without opening a form. Each check helper
		// receives the operation args and the view.
		IListView listview = (IListView) getView();

		ListSelectedRowCollection selectIds = listview.getSelectedRows();
		// 校验主子数据权限；
		boolean isVerifyPassed  = SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(args,getView(), selectIds,"hsas_itemgrpcfg");
		if (!isVerifyPassed) {
			return;
		}

		// Only the first selected primary key is used, and it is read only after the selection
		// check has passed.
		Object pkId = selectIds.getPrimaryKeyValues()[0];
		//  校验历史数据状态
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(listview.getBillFormId());
		// Loads id, boid, datastatus and salaryfile of that row from the list's own bill entity;
		// the person name used for the caption is read through the salaryfile reference.
		DynamicObject salaryfileSubObj = serviceHelper.queryOne("id, boid, datastatus, salaryfile",pkId);

		isVerifyPassed = SalaryFileSubTableServiceHelper.verifyHisDataStatus(args,getView(),  salaryfileSubObj);
		if (!isVerifyPassed) {
			return;
		}
		// 判断是否已经被锁定了
		String userId = SalaryFileSubTableServiceHelper.getDataMutexLockUserId(pkId.toString(), "hsas_itemgrpcfghis");
		// A non-empty user id means another user holds the mutex lock on the history record, so a
		// notification naming that user is shown and nothing opens.
		if (!SWCStringUtils.isEmpty(userId)) {
			// 有人在编辑
			Map userMap = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
			String tip = ResManager.loadKDString("{0} 正在PC端编辑该记录，请稍后再试或联系系统管理员。","SalaryFileItemGrpCfgList_2", "swc-hsas-formplugin", userMap.get("name"));
			this.getView().showTipNotification(tip);
			return;
		}

		// The new form's caption is the list's caption, a hyphen and the person's name.
		StringBuilder caption = new StringBuilder(this.getView().getFormShowParameter().getCaption());
		caption.append('-').append(salaryfileSubObj.getString("salaryfile.person.name"));
		BaseShowParameter parameter = SalaryFileSubTableServiceHelper.getBaseShowParameter(pkId.toString(), "hsas_itemgrpcfghis",salaryfileSubObj);
		// If the helper returns null, no form is shown and this method gives no message.
		if (parameter != null) {
			parameter.setCaption(caption.toString());
			this.getView().showForm(parameter);
		}

	}

	/**
	 * 薪资项目F7--只显示数据类型为1020_S的薪资项目
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// The id and name filter fields of the salary item get the same two extra conditions;
		// other fields keep only the base filtering.
		switch (fieldName) {
			case "salaryitem.id":
			case "salaryitem.name":
				List<QFilter> qFilters = new ArrayList<>();
				this.setAmoutFilter(qFilters);
				args.getCustomQFilters().addAll(qFilters);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置薪资项目过滤条件
	 */
	private void setAmoutFilter(List<QFilter> qFilters) {
		QFilter amountFilter = new QFilter("datatype.number", "=", "1020_S");
		// Excludes items whose enable value is 2 and keeps only data type number 1020_S; both
		// conditions go into the F7 custom filters together.
		QFilter enableFilter = new QFilter("enable", "!=", "2");
		qFilters.add(enableFilter);
		qFilters.add(amountFilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		// 操作的标识，即操作编码，操作插件中的标识
		String operateKey = formOperate.getOperateKey();
		// Only the modify and import keys are handled here; all other operations get only the base
		// class handling.
		if (SWCStringUtils.equals(operateKey, OP_MODIFY)) {
			this.jumpToPaySettingHisModify(args);
		} else if (SWCStringUtils.equals(operateKey, IMPORT_DATA)) {
			FormShowParameter importShowParameter = new FormShowParameter();
			// Passes the list's bill form id, the import plugin class name, the list name and the
			// permission entity id to the import page as custom parameters.
			importShowParameter.setCustomParam("BillFormId", ((IListView) getView()).getBillFormId());
			importShowParameter.setFormId("hsas_importpaysetting");
			importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			importShowParameter
					.setCaption(ResManager.loadKDString("项目资格组设置导入起始页", "SalaryFileItemGrpCfgList_0", "swc-hsas-formplugin"));
			importShowParameter.setCustomParam("OperateKey", IMPORT_DATA);
			importShowParameter.setCustomParam("ImportPlugin",
					"kd.swc.hsas.formplugin.web.file.subpage.ItemGroupMultiBoBatchImportPlugin");
			importShowParameter.setCustomParam("ListName",
					ResManager.loadKDString("项目资格组设置", "SalaryFileItemGrpCfgList_1", "swc-hsas-formplugin"));

			// The callback action id equals the import form id, which closedCallBack matches to
			// refresh the list.
			importShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_importpaysetting"));
			importShowParameter.setCustomParam("RealPermissionEntityId", "hsas_itemgrpcfg");
			this.getView().showForm(importShowParameter);
		}
	}

	/**
	 * 添加列表数据监听，修改字段显示格式
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		String fieldKey = columnDesc.getFieldKey();
		// 修改字段显示格式
		if (fieldKey.equals("dynamictextlistcolumnap")) {
			// The dynamic text column shows the salary item name that the helper builds from the
			// whole row.
			e.setFormatValue(PaySalarySettingHelper.getSalaryItemName(e.getRowData()));
		}
		if (fieldKey.equals("payamount")) {
			DynamicObject rowData = e.getRowData();
			// Reads the amount from the row's entry. stripTrailingZeros turns 1200.50 into 1200.5,
			// and a zero amount, such as 0.00, is shown as blank.
			BigDecimal payAmount = rowData.getBigDecimal("entryentity.payamount");
			// 去掉小数末尾多余的0，金额为0时不显示
			BigDecimal bigDecimal = payAmount.stripTrailingZeros();
			e.setFormatValue(BigDecimal.ZERO.compareTo(payAmount) == 0 ? null : bigDecimal);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the import page's close triggers a refresh; other callbacks go to the base class
		// alone.
		if ("hsas_importpaysetting".equals(actionId)) {
			this.getView().invokeOperation("refresh");
		}
	}

}
