/*
 * Drives the list page of non-recurring business data. It narrows list queries and filter pickers
 * by the user's organization and employee-group rights. It also turns the reject, abandon,
 * effective-date update and payroll-group transfer buttons into two-step flows. In
 * beforeDoOperation each of those operations is cancelled and a check plus a dialog runs instead;
 * when the dialog closes, closedCallBack re-invokes the same operation with a callback_invoke
 * option, which makes beforeDoOperation let it through. Reject and abandon id lists reach the back
 * end through a shared application cache keyed by page id, and an id list passed in on opening
 * restricts only the first list load.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 * 非循环业务数据模板list界面插件
 *
 */
public class NonRecurBizDataListPlugin extends SWCDataBaseList {

	/** 批量转移 **/
	private static final int BATCH_TRANS_PAYROLLGRP_NUM = 500;

	/**
	 * 回调标识
	 * 
	 */
	private static final String CALLBACK_INVOKE = "callback_invoke";
	private static final Log LOGGER = LogFactory.getLog(NonRecurBizDataListPlugin.class);
	/**
	 * Name of the application cache shared by this page and the operations it invokes; reject and
	 * abandon id lists are stored there under keys that end with the page id.
	 */
	private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
	/**
	 * Value of the operate field that marks effective-date update records, used as a condition in
	 * viewBsedUpdateRecord.
	 */
	public static final String OPERATE_UPDATEBSED = "1";
	/**
	 * Model-type value that both record views put in their filter, and that viewBsedUpdateRecord
	 * also passes as a custom parameter.
	 */
	public static final String MODELTYPE_1 = "1";

	/**
	 * Moves an id list from the opener's form parameter into the page cache as JSON, then clears
	 * the parameter; setFastFilterDefautValue and setFilter read the cached copy, and setFilter
	 * removes it after one use. If serialization fails, only a log entry is written and the list
	 * is not applied.
	 */
	@Override
	public void initialize() {
		super.initialize();
		@SuppressWarnings("unchecked")
		List<Long> filterIdList = (List<Long>) getView().getFormShowParameter().getCustomParam("filterIdList");
		if (filterIdList != null) {
			try {
				this.getPageCache().put("filterIdList", JSONUtils.toString(filterIdList));
			} catch (IOException e) {
				LOGGER.error("filterIdList序列化失败", e);
			}
		}

		getView().getFormShowParameter().setCustomParam("filterIdList", null);
	}

	/**
	 * A present callback_invoke option means closedCallBack re-invoked the operation after the
	 * user confirmed a dialog, so the method returns and lets it run; without this early return
	 * the dialog would open again on every re-invocation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		// 处理二次回调
		boolean callbackInvoke = source.getOption().tryGetVariableValue(CALLBACK_INVOKE, new RefObject<>());
		if (callbackInvoke) {
			return;
		}
		// On a first click, reject, abandon, effective-date update and group transfer are
		// cancelled and replaced by their check-and-dialog methods, while save and submit only get
		// the isImport flag and run normally.
		switch (operateKey) {
		case "donothing_reject":
			// 阻止提交操作
			args.setCancel(true);
			doReject();
			break;
		case "donothing_abandon":
			// 阻止提交操作
			args.setCancel(true);
			doAbandon();
			break;
		case "submit":
		case "save":
			// 标识：非导入
			source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
			break;
		case "donothing_updatebsed":
			// 阻止提交操作
			args.setCancel(true);
			updateBsedConfirm();
			break;
		case "donothing_grptrans":
			// 阻止提交操作
			args.setCancel(true);
			doPayRollGrpTrans();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds permission filters to list queries built from filter columns. Payroll groups are
	 * limited by permitted payroll organizations, organization and salary file by permitted
	 * organization ids on different properties, and employee groups by those of the hsas app. With
	 * rights to all organizations, the organization helpers add nothing.
	 */
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);

		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQFilters();
		switch (fieldName) {
		// 非循环业务数据-薪资核算组-核算组
		case "payrollgroup.id":
		case "payrollgroup.name":
			// 薪资发薪组织-薪资核算组
			setOrgAuthorFilter(filters);
			break;
		// 薪资发薪组织
		case "org.name":
			// 薪资发薪组织
			addOrgPermFilter(filters, "id", "/UHMBBGZQ65X", "hsas_nonrecurbizdata");
			break;
		case "empgroup.name":
			QFilter empGroupFilter = new QFilter("id", "in",
					SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
			filters.add(empGroupFilter);
			break;
		case "salaryfile.name":
		case "salaryfile.number":
			// 工资薪金档案
			addOrgPermFilter(filters, "org.id", "/UHMBBGZQ65X", "hsas_nonrecurbizdata");
			break;
		default:
			break;
		}
	}

	/**
	 * Applies the same restrictions as filterColumnSetFilter to the filter container's F7 pickers,
	 * so both switches must be changed together; business items are further limited by the
	 * classification filter from BizDataHelper.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQfilters();
		switch (fieldName) {
		// 非循环业务数据-薪资核算组-核算组
		case "payrollgroup.id":
		case "payrollgroup.name":
			// 薪资发薪组织-薪资核算组
			setOrgAuthorFilter(filters);
			break;
		// 薪资发薪组织
		case "org.name":
			// 薪资发薪组织
			addOrgPermFilter(filters, "id", "/UHMBBGZQ65X", "hsas_nonrecurbizdata");
			break;
		case "empgroup.name":
			QFilter empGroupFilter = new QFilter("id", "in",
					SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
			filters.add(empGroupFilter);
			break;
		case "salaryfile.name":
		case "salaryfile.number":
			// 工资薪金档案
			addOrgPermFilter(filters, "org.id", "/UHMBBGZQ65X", "hsas_nonrecurbizdata");
			break;
		case "bizitem.name":
		case "bizitem.number":
			// 业务项目
			filters.add(BizDataHelper.getClassificationFilter());
			break;
		default:
			break;
		}
	}

	/**
	 * Selected rows are read before the switch for every operation key, so a record view opened
	 * with nothing selected gets an empty list and shows records for all data.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		FormOperate op = (FormOperate) args.getSource();
		ListSelectedRowCollection selectedRows = getSelectedRows();
		List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());

		switch (operateKey) {
		// 快速过滤的查看修改记录无需列表选中行
		case "donothing_bsedupdaterecord":
			this.viewBsedUpdateRecord(primaryKeyValues);
			break;
		case "donothing_viewmodifyrecord":
			this.viewBizDataModifyRecord(primaryKeyValues);
			break;
		case "donothing_viewmodifyrecordcol":
			// This variant looks only at the record of the focused row, not at the whole
			// selection.
			List<Object> focusRows = new ArrayList<>(1);
			focusRows.add(getFocusRowPkId());
			this.viewBizDataModifyRecord(focusRows);
			break;
		// Reject and abandon fall through to the effective-date cases. The list is refreshed only
		// when the result reports at least one successful id; otherwise the method returns before
		// setCancelRefresh(false).
		case "donothing_reject":
		case "donothing_abandon":
			// 驳回操作必须选中行，否则不进行刷新
		case "donothing_updatebsled":
		case "donothing_updatebsed":
			if (args.getOperationResult() == null || args.getOperationResult().getSuccessPkIds().isEmpty()) {
				// 操作没有成功则取消刷新行
				return;
			}
			// 操作成功后刷新列表
			((IEntityOperate) op).setCancelRefresh(false);
			break;
		case "donothing_grptrans":
			// 薪资核算组转移成功后刷新列表
			if (args.getOperationResult().isSuccess()) {
				getView().invokeOperation("refresh");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 查看业务数据修改记录
	 * 
	 * 
	 */
	private void viewBizDataModifyRecord(List<Object> primaryKeyValues) {
		// 业务数据修改记录
		QFilter filter = new QFilter("modeltype", QCP.equals, MODELTYPE_1);
		// 周期=非循环
		filter.and("bizitem.cycle", QCP.equals, "0");
		// Opens the general modify-record list in a new main tab, limited to model type 1 and to
		// business items whose cycle is 0. With an empty id list, both the dataid condition and
		// the dataids parameter are left out.
		if (!CollectionUtils.isEmpty(primaryKeyValues)) {
			filter.and("dataid", QCP.in, primaryKeyValues);
		}
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("hsas_bizdatamodifyrecord");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setFormId("bos_list");
		if (!CollectionUtils.isEmpty(primaryKeyValues)) {
			showParameter.setCustomParam("dataids", primaryKeyValues);
		}

		ListFilterParameter filterParams = showParameter.getListFilterParameter();
		filterParams.setQFilters(Collections.singletonList(filter));

		getView().showForm(showParameter);
	}

	/**
	 * When the callback id is updateBsedConfirm, the large-selection prompt from updateBsedConfirm
	 * continues to the validity check and the date dialog.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (SWCStringUtils.equals(callBackId, "updateBsedConfirm")) {
			doUpdateBsedPop();
		}
	}

	/**
	 * Handles what the three dialogs and the payroll group picker return, told apart by the action
	 * id given to each CloseCallBack. A ListSelectedRowCollection is handled only for the group
	 * transfer. Other return data is cast to a string map, and nothing happens unless its operate
	 * entry is ok.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData instanceof ListSelectedRowCollection) {
			// 薪资核算组转移
			if (SWCStringUtils.equals(actionId, "donothing_grptrans")) {
				ListSelectedRowCollection selectColl = (ListSelectedRowCollection) returnData;
				if (selectColl == null || selectColl.size() == 0) {
					return;
				}
				// 薪资核算组id
				Long payRollGroupId = (Long) selectColl.get(0).getPrimaryKeyValue();
				// 调后台处理转移
				OperateOption option = OperateOption.create();
				// callback_invoke lets the re-invoked operation pass beforeDoOperation, and the
				// batch size of 500 goes to the operation as a string option.
				option.setVariableValue("payRollGroupId", String.valueOf(payRollGroupId));
				option.setVariableValue("callback_invoke", "true");
				// 参数传递批处理大小，默认500
				option.setVariableValue("batchop_batchsize", String.valueOf(BATCH_TRANS_PAYROLLGRP_NUM));
				getView().invokeOperation("donothing_grptrans", option);
			}
		} else {
			Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
			if (rsMap == null || !"ok".equals(rsMap.get("operate"))) {
				return;
			}
			// Options common to the three dialog results are the current user, this page id, N
			// marking non-recurring data, and the callback flag that skips the dialog on
			// re-invocation.
			OperateOption option = OperateOption.create();
			option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
			option.setVariableValue("pageId", getView().getPageId());
			// 区别循环和非循环
			option.setVariableValue("isRecur", "N");
			option.setVariableValue(CALLBACK_INVOKE, "true");
			// 驳回
			if (SWCStringUtils.equals(actionId, "donothing_reject")) {
				option.setVariableValue("opreason", rsMap.get("opreason"));
				option.setVariableValue("pageId", getView().getPageId());
				getView().invokeOperation("donothing_reject", option);
			} else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
				option.setVariableValue("opreason", rsMap.get("opreason"));
				// The operation reads the shared key, so this page's list is copied there right before
				// it runs.
				ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
				appCache.put("abandonIdList", appCache.get("abandonIdList_" + getView().getPageId(), ArrayList.class));
				getView().invokeOperation("donothing_abandon", option);
			} else if (SWCStringUtils.equals(actionId, "donothing_updatebsed")) {
				// The dialog's description and updatebsed entries are passed on unchanged as
				// strings.
				option.setVariableValue("description", rsMap.get("description"));
				option.setVariableValue("updatebsed", rsMap.get("updatebsed"));
				getView().invokeOperation("donothing_updatebsed", option);
			}
		}
	}

	/**
	 * Clears the default of the first common filter column when it is the organization name. It
	 * then applies defaults from the opener: identification numbers for any cached ids and an
	 * effective-date range.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {

		super.filterContainerInit(args);

		// 默认为空
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
			CommonBaseDataFilterColumn filterColumn = (CommonBaseDataFilterColumn) commonFilterColumns.get(0);
			if (filterColumn.getFieldName().equals("org.name")) {
				filterColumn.setDefaultValue("");
			}
		}

		setFastFilterDefautValue(args);

		setCommonFilterDefaultValue(args);
	}

	/**
	 * <p>
	 * 设置高级过滤条件值
	 * </p>
	 *
	 * @param args
	 */
	private void setCommonFilterDefaultValue(FilterContainerInitArgs args) {
		// Both startDate and endDate must be non-empty custom parameters, otherwise nothing is
		// set. The bsed column then gets the two-element list of start and end as its default
		// range.
		String startData = (String) this.getView().getFormShowParameter().getCustomParam("startDate");
		String endDate = (String) this.getView().getFormShowParameter().getCustomParam("endDate");
		if (SWCStringUtils.isEmpty(startData) || SWCStringUtils.isEmpty(endDate)) {
			return;
		}
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		if (commonFilterColumns == null || commonFilterColumns.isEmpty()) {
			return;
		}
		List<Object> dateList = new ArrayList<>(2);
		dateList.add(startData);
		dateList.add(endDate);
		for (FilterColumn filterColumn : commonFilterColumns) {
			if (filterColumn.getFieldName().equals("bsed")) {
				filterColumn.setDefaultValues(dateList);
			}
		}
	}

	/**
	 * 设置快速过滤器的值
	 * 
	 * @param args
	 */
	private void setFastFilterDefautValue(FilterContainerInitArgs args) {
		// Turns the cached id list into defaults for the identifynumber fast filter. The ids are
		// looked up and their identification numbers collected into a set, so three ids sharing
		// one number give a single default. Nothing is set if the cache entry is empty or no row
		// matches.
		String filterIdListStr = this.getView().getPageCache().get("filterIdList");
		if (SWCStringUtils.isEmpty(filterIdListStr)) {
			return;
		}

		List<Long> filterIdList = null;
		try {
			filterIdList = (List<Long>) JSONUtils.cast(filterIdListStr, List.class);
		} catch (IOException ioException) {
			LOGGER.error("filterIdList反序列化失败", ioException);
		}
		SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		QFilter filter = new QFilter("id", QCP.in, filterIdList);

		DynamicObjectCollection bizDataColl = dataHelper.queryOriginalCollection("identifynumber",
				new QFilter[] { filter });
		if (bizDataColl == null || bizDataColl.size() == 0) {
			return;
		}
		List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
		Set<String> identifyNumSet = bizDataColl.stream().map(obj -> obj.getString("identifynumber"))
				.collect(Collectors.toSet());
		for (FilterColumn filterColumn : fastFilterColumns) {
			// 标识号默认查询条件
			if ("identifynumber".equals(filterColumn.getFieldName())) {
				filterColumn.setDefaultValues(identifyNumSet.toArray());
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent event) {
		// Does not call the parent. On the first load after opening with an id list, all incoming
		// filters are cleared and replaced by an id condition. The cache entry is then cleared, so
		// later loads and refreshes keep the normal filters.
		String filterIdListStr = this.getView().getPageCache().get("filterIdList");
		if (SWCStringUtils.isNotEmpty(filterIdListStr)) {
			event.getQFilters().clear();
			this.getPageCache().put("filterIdList", null);
			List<Long> filterIdList = null;
			try {
				filterIdList = (List<Long>) JSONUtils.cast(filterIdListStr, List.class);
			} catch (IOException ioException) {
				LOGGER.error("filterIdList反序列化失败", ioException);
			}

			if (CollectionUtils.isNotEmpty(filterIdList)) {
				event.getQFilters().add(new QFilter("id", QCP.in, filterIdList));
			}
			// 仅显示 bizdatarecord 不大于0 的数据
			QFilter filter = new QFilter("bizdatarecord", QCP.less_equals, 0);
			event.getQFilters().add(filter);
			return;
		}
		// Both paths keep only rows whose bizdatarecord is 0 or less.
		List<QFilter> qFilterList = event.getQFilters();
		// 仅显示 bizdatarecord 不大于0 的数据
		QFilter filter = new QFilter("bizdatarecord", QCP.less_equals, 0);
		qFilterList.add(filter);

	}

	/**
	 * A click on updatetimes never follows the default link. With the view permission it opens the
	 * effective-date update records of the focused row; without it, an error notification is
	 * shown.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		switch (fieldName) {
		// 更新次数
		case "updatetimes":
			args.setCancel(true);
			long userId = RequestContext.get().getCurrUserId();
			boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
					"hsas_nonrecurbizdata", "3PLJZFCY0TLG");
			if (!permFlag) {
				String errorTips = ResManager.loadKDString(
						"无“前端业务数据（纵表）_非循环”的“生效日期更新记录”查看权限，请联系管理员。", "NonRecurBizDataListPlugin_05",
						"swc-hsas-formplugin");
				this.getView().showErrorNotification(errorTips);
				break;
			}
			Long focusRowPkId = (Long) this.getFocusRowPkId();
			List<Object> idList = new ArrayList<>(10);
			idList.add(focusRowPkId);
			this.viewBsedUpdateRecord(idList);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears GlobalParam after the parent's cleanup when the page is destroyed.
	 */
	@Override
	public void destory() {
		super.destory();
		GlobalParam.remove();
	}

	/**
	 * BizDataHelper picks the rejectable ids from the selection; if none qualify, a tip is shown
	 * and nothing is cached. Otherwise the ids are cached under rejectIdList plus this page id,
	 * and the confirm dialog shows how many of the selected rows will be rejected, e.g. 3 of 5.
	 * Closing it returns to closedCallBack with donothing_reject.
	 */
	private void doReject() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		SWCDataServiceHelper nonRecurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

		BizDataHelper helper = new BizDataHelper();
		List<Long> rejectIdList = helper.filterRejectIdList(selectedRows, nonRecurHelper);
		if (rejectIdList.size() == 0 || rejectIdList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"请选择数据来源为“前端提报”，使用次数为0，数据状态为“已审核”的数据。", "BizDataTplListPlugin_0", "swc-hsas-formplugin"));
			return;
		}
		// 将可以驳回的数据的id存缓存
		String pageId = this.getView().getPageId();
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
		appCache.put("rejectIdList_" + pageId, rejectIdList);
		int rejectCount = rejectIdList.size();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_bizdataopconfirm");
		SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("rejectCount", rejectCount);
		showParameter.setCustomParam("totalCount", selectedRows.size());
		showParameter.setCustomParam("operate", "reject");
		StyleCss css = new StyleCss();
		css.setWidth("870px");
		css.setHeight("534px");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.setCaption(ResManager.loadKDString("驳回确认", "BizDataTplListPlugin_1", "swc-hsas-formplugin"));
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
		getView().showForm(showParameter);

	}

	/**
	 * 薪资核算组转移
	 */
	private void doPayRollGrpTrans() {
		// The transfer is all or nothing: if 5 rows are selected but only 4 are audited with usage
		// count 0, only a tip is shown. Otherwise a payroll group list opens, narrowed by the data
		// rule for payroll groups and, unless the user has rights to all organizations, by
		// permitted organizations. Its selection returns to closedCallBack.
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		List<Long> payRollGrpTransIdList = filterPayRollGrpTransIdList(selectedRows);
		if (payRollGrpTransIdList.size() != selectedRows.size()) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"仅支持数据状态为“已审核”，且使用次数为0的数据按薪资核算组转移。", "NonRecurBizDataListPlugin_07", "swc-hsas-formplugin"));
			return;
		}
		// 查询薪资核算组数据权限规则
		QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X",
				"hsas_transpayrollgrp", "payrollgroup");

		// 查询有权限的薪资发薪组织
		HasPermOrgResult hasBuResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
				"hsas_transpayrollgrp", "47150e89000000ac");

		ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrp", false);
		SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_grptrans"));
		if (permFilter != null) {
			showParameter.getListFilterParameter().getQFilters().add(permFilter);
			LOGGER.info("query getDataRuleForBdProp is:{}", permFilter.toString());
		}
		// 无全部组织权限时按组织过滤
		if (!hasBuResult.hasAllOrgPerm()) {
			List<Long> orgList = hasBuResult.getHasPermOrgs();
			QFilter orgFilter = new QFilter("org", "in", orgList);
			showParameter.getListFilterParameter().getQFilters().add(orgFilter);
		}
		// 设置有权限，让控件显示
		showParameter.setHasRight(true);
		getView().showForm(showParameter);
	}

	/**
	 * Only audited rows go forward, and the rest of the selection is dropped silently. The id list
	 * is cached under a page-scoped key and copied to the shared key only when the user confirms,
	 * in closedCallBack.
	 */
	private void doAbandon() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		List<Long> abandonIdList = filterAbandonIdList(selectedRows);
		if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“已审核”的数据。",
					"BizDataTplListPlugin_3", "swc-hsas-formplugin"));
			return;
		}
		// 将可以废弃的数据的id存缓存
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
		// The key carries the page id, so another page abandoning meanwhile does not overwrite this
		// page's list before its confirmation.
		appCache.put("abandonIdList_" + getView().getPageId(), abandonIdList);
		int abandonCount = abandonIdList.size();
		// 统计数据来源为3的数据
		QFilter filter = new QFilter("id", QCP.in, abandonIdList);
		filter.and("datasources", QCP.equals, "3");
		SWCDataServiceHelper nonRecurBizHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		DynamicObject[] nonRecurbizDatas = nonRecurBizHelper.query("id", new QFilter[] { filter });
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_bizdataopconfirm");
		SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("abandonCount", abandonCount);
		showParameter.setCustomParam("totalCount", selectedRows.size());
		showParameter.setCustomParam("hpdiCount", nonRecurbizDatas.length);
		showParameter.setCustomParam("operate", "abandon");
		StyleCss css = new StyleCss();
		css.setWidth("870px");
		css.setHeight("534px");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.setCaption(ResManager.loadKDString("废弃确认", "BizDataTplListPlugin_4", "swc-hsas-formplugin"));
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
		getView().showForm(showParameter);
	}

	/**
	 * 过滤数据状态为“已审核”的业务数据
	 * 
	 * @param selectedRows
	 * @return
	 */
	private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {
		// Collects the primary keys of all selected rows and lets BizDataHelper return those whose
		// audit status is C, so the result can be shorter than the selection.
		List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
		for (ListSelectedRow row : selectedRows) {
			bizDataIdList.add((Long) row.getPrimaryKeyValue());
		}
		QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
		filter.and("auditstatus", QCP.equals, "C");
		SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		BizDataHelper bizDataHelper = new BizDataHelper();
		return bizDataHelper.getBizDataIdList(recurHelper, filter);
	}

	/**
	 * 过滤数据状态为C 使用次数为0的业务数据
	 * 
	 * @param selectedRows
	 * @return
	 */
	private List<Long> filterPayRollGrpTransIdList(ListSelectedRowCollection selectedRows) {
		// Works like filterAbandonIdList, with usagecount 0 added; doPayRollGrpTrans compares the
		// size of the result with the size of the selection.
		List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
		for (ListSelectedRow row : selectedRows) {
			bizDataIdList.add((Long) row.getPrimaryKeyValue());
		}
		QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
		filter.and("auditstatus", QCP.equals, "C");
		filter.and("usagecount", QCP.equals, 0);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		BizDataHelper bizDataHelper = new BizDataHelper();
		return bizDataHelper.getBizDataIdList(helper, filter);
	}

	/**
	 * 更新生效日期入口
	 *
	 */
	private void updateBsedConfirm() {
		// More than 10000 selected rows first need a confirm box, while exactly 10000 goes
		// straight on. The box's callback id updateBsedConfirm leads back through confirmCallBack
		// to doUpdateBsedPop.
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		if (selectedRows.size() > 10000) {
			String showMsg = ResManager.loadKDString("选择数据超过1w条，数据量大，操作时间可能较长，确认继续？",
					"NonRecurBizDataListPlugin_06", "swc-hsas-formplugin");
			getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("updateBsedConfirm"));
			return;
		}
		doUpdateBsedPop();
	}

	/**
	 * 校验更新生效日期数据合法性、然后开启弹窗录入生效日期
	 *
	 */
	private void doUpdateBsedPop() {
		// The date dialog opens only if every selected row passes updateBsed; one failing row
		// blocks the whole update with an error.
		if (!this.updateBsed()) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("仅支持数据状态为“已审核”，且使用次数为0的数据更新生效日期。",
									"NonRecurBizDataListPlugin_01", "swc-hsas-formplugin"));
			return;
		}
		openUpdateBsedPop();
	}

	/**
	 * 合法性校验：所选数据是否均可更新生效日期
	 * 
	 * @return
	 */
	private boolean updateBsed() {
		// Compares the number of selected ids with the number of rows found that are audited and
		// have usage count zero; for example, 3 selected with 2 found returns false.
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		List<Object> bizDataIdList = Arrays.asList(selectedRows.getPrimaryKeyValues());
		// 过滤数据状态为“已审核”， 且使用次数为0 的非循环业务数据
		QFilter filter = new QFilter("id", QCP.in, bizDataIdList);
		filter.and("auditstatus", QCP.equals, "C");
		filter.and("usagecount", QCP.equals, BigDecimal.ZERO);
		SWCDataServiceHelper nonRecurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		BizDataHelper bizDataHelper = new BizDataHelper();
		DynamicObject[] bizDataColl = bizDataHelper.getBizDataColl(nonRecurHelper, filter);
		if (bizDataIdList.size() != bizDataColl.length) {
			return false;
		}
		return true;
	}

	/**
	 * 开启更新生效日期弹窗
	 */
	private void openUpdateBsedPop() {
		// The dialog returns its map to closedCallBack under donothing_updatebsed, which
		// re-invokes the operation with the entered values.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_bizdataopconfirm");
		SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("operate", "updateBsed");
		StyleCss css = new StyleCss();
		css.setWidth("460px");
		css.setHeight("310px");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.setCaption(ResManager.loadKDString("请选择生效日期", "NonRecurBizDataListPlugin_02",
				"swc-hsas-formplugin"));
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_updatebsed"));
		getView().showForm(showParameter);
	}

	/**
	 * <p>
	 * 查看生效日期更新记录
	 * </p>
	 *
	 */
	private void viewBsedUpdateRecord(List<Object> primaryKeyValues) {
		// 业务数据修改记录
		QFilter filter = new QFilter("operate", QCP.equals, OPERATE_UPDATEBSED);
		// Lists records whose operate and model type are both 1 in the effective-date record list,
		// in a new main tab. An empty id list leaves out the dataid condition, so all such records
		// are shown.
		filter.and("modeltype", QCP.equals, MODELTYPE_1);

		if (!CollectionUtils.isEmpty(primaryKeyValues)) {
			filter.and("dataid", QCP.in, primaryKeyValues);
		}

		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("hsas_bizdatamodify_vbsed");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setFormId("bos_list");
		showParameter.setCustomParam("modeltype", MODELTYPE_1);
		showParameter.setCaption(ResManager.loadKDString("生效日期更新记录", "NonRecurBizDataListPlugin_03",
				"swc-hsas-formplugin"));

		ListFilterParameter filterParams = showParameter.getListFilterParameter();
		filterParams.setQFilters(Collections.singletonList(filter));

		getView().showForm(showParameter);
	}

	/**
	 * 薪资发薪组织过滤
	 * 
	 * @param filters
	 */
	private void addOrgPermFilter(List<QFilter> filters, String propKey, String appId, String entityNum) {
		// Adds a condition that propKey is among the permitted organizations. With rights to all
		// organizations, or a null result, the list is left unchanged; an empty permitted list
		// still adds the condition.
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", appId, entityNum,
				"47150e89000000ac");
		if (permOrgs != null) {
			if (permOrgs.hasAllOrgPerm()) {
				return;
			}
			List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
			QFilter permFilter = new QFilter(propKey, QCP.in, hasPermOrgs);
			filters.add(permFilter);
		}
	}

	/**
	 * 按有权限的薪资发薪组织过滤
	 * 
	 * @param qFilters
	 */
	public void setOrgAuthorFilter(List<QFilter> qFilters) {
		// Works like addOrgPermFilter, with the property fixed to org and the entity fixed to
		// non-recurring data, and it logs the permitted ids as JSON.
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
				"/UHMBBGZQ65X", "hsas_nonrecurbizdata", "47150e89000000ac");
		// 薪资核算组-发薪组织
		if (permOrgs != null) {
			if (permOrgs.hasAllOrgPerm()) {
				return;
			}
			List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
			LOGGER.info("NonRecurbizDataListPlugin.setOrgAuthorFilter: hasPermOrgs is {}",
					JSON.toJSONString(hasPermOrgs));
			QFilter permFilter = new QFilter("org", QCP.in, hasPermOrgs);
			qFilters.add(permFilter);
		}
	}

}
