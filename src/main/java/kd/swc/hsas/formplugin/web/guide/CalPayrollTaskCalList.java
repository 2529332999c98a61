/*
 * Runs the calculate, cancel-calculation and view-calculation-history actions from a list of
 * payroll calculation tasks. For each action the flow is: a permission check, then validation in
 * beforeDoOperation, then execute. Validation never throws: a failure writes an error message onto
 * the task and marks it Cancel. Execute opens a confirm dialog, and closedCallBack routes that
 * dialog's return data by action ID, either to a check-wait page, a calculation process page or a
 * cancel progress page, or releases the distributed lock when nothing came back. A cacheUUID
 * returned by the confirm dialog links these pages through shared app-cache entries.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.check.SalaryCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalPayrollTaskCalList extends AbstractCalPayRollTaskList{
	private static final Log logger = LogFactory.getLog(CalPayrollTaskCalList.class);
	@Override
	protected List<CalPersonOperationEnum> operationKey() {
		// The three operations this list handles; hasPerm, operationMutex, execute and
		// beforeDoOperation each switch over these same values.
		List<CalPersonOperationEnum> calPersonOperationEnums= new ArrayList<CalPersonOperationEnum>();
		calPersonOperationEnums.add(CalPersonOperationEnum.OP_CAL);
		calPersonOperationEnums.add(CalPersonOperationEnum.CANCEL_CAL);
		calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWCALREPORTHIS);
		return calPersonOperationEnums;
	}

	@Override
	protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
		// All three handled operations check the same app and entity, differing only in the
		// permission item carried by the enum; any other operation is allowed without a check.
		switch (calPersonOperationEnum) {
		case OP_CAL:
		case CANCEL_CAL:
		case OP_VIEWCALREPORTHIS: {
			return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),"/UHMBBGZQ65X",
					"hsas_calperson", calPersonOperationEnum.getPermission());
		}
		default:
			return true;

		}
	}

	@Override
	protected boolean operationMutex() {
        // 区分当前操作模式
		switch (calPersonOperationEnum) {
		case OP_VIEWCALREPORTHIS:// 核算过程表
			return false;   // 非互斥类操作,可以在核算过程中进行操作
		default:
			return true;   // 互斥类型操作
		}
	}
	@Override
	protected void execute() {
		// OP_VIEWCALREPORTHIS has no break and falls into default, which only breaks, so it just
		// opens the report.
		switch (calPersonOperationEnum) {
		case OP_CAL:
			FormShowParameter formShowParameter = CalPayRollTaskCalHelper
					.getCalTaskConfirmFormShowParamter(calPayRollTaskContext.getSelectDatas());
			// The callback action ID is the dialog's form ID, which is the string closedCallBack
			// switches on to handle the returned data.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, formShowParameter.getFormId()));
			this.getView().showForm(formShowParameter);
			break;
		case CANCEL_CAL:
			FormShowParameter cancelCalTaskConfirmForm =CalPayRollTaskCalHelper.getModalFormShowParameter("hsas_cancelcaltaskconfirm");
			cancelCalTaskConfirmForm.setCloseCallBack(new CloseCallBack(this, cancelCalTaskConfirmForm.getFormId()));
			this.getView().showForm(cancelCalTaskConfirmForm);
			break;
		case OP_VIEWCALREPORTHIS:
			openCalreport();
		default:
			break;
		}
	}
	@Override
	protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
		// Only calculate and cancel are validated; the history view goes through unchecked.
		switch (calPersonOperationEnum) {
		case OP_CAL:
			// The time taken by validation is logged in milliseconds together with the task
			// number.
			long startTime = System.currentTimeMillis();
			beforeDoCalValidator(calPayRollTask);
			logger.info("核算任务编码：{} 计算校验耗时：{}", calPayRollTask.getNumber(), System.currentTimeMillis() - startTime);
			break;
		case CANCEL_CAL:
			beforeDoCancelCalValidator(calPayRollTask);
			break;
		default:
			break;
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
        // Lets the base class set up its filter columns before the default value below is applied.
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        //默认显示默认归档方案
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        for (FilterColumn filterColumn : commonFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if(SWCStringUtils.equals("payrollscenev.schemeaftercal.name",fieldName)) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                // The scene service value is turned into a string by concatenation, because the
                // filter default is set as text.
                commonFilterColumn.setDefaultValue(sceneService.getDefaultSchemeAfterCal()+"");
            }
        }
    }

	private void beforeDoCancelCalValidator(CalPayRollTask calPayRollTask) {
		Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();

		// 判断取消核算任务是否正在回滚
		if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTaskId, "2")) {
			String errMsg = ResManager.loadKDString("%s正在回滚中，请稍候。", "CalPersonCalOperateList_12", "swc-hsas-formplugin");
			// The task number fills the %s placeholder, and setting Cancel stops the operation for
			// this task.
			calPayRollTask.setCalPayRollTaskValidatorErrorMsg(String.format(Locale.ROOT, errMsg, calPayRollTask.getNumber()));
			calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
			return;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The base class handles the event first, then this list acts on its own action IDs.
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object data = event.getReturnData();

		switch (actionId){
			case "hsas_calmodeconfirm":
			case "hsas_singlecaltaskconfirm":
			case "hsas_caltaskconfirm":{
				// A null return means the confirm dialog closed without confirming, so the
				// distributed lock is released to let other operations run.
				if (data != null) {
					Map<String,Object> backData = (Map<String, Object>) data;
					// taskInfo maps task ID to person count, and the counts are summed: for
					// example {1: 300, 2: 500} gives 800.
					Map<Long, Integer> taskPersonMap = (Map<Long, Integer>) backData.get("taskInfo");
					String cacheUUID = backData.get("cacheUUID").toString();
					Boolean isOneCalTaskForTax = (Boolean) backData.get("isOneCalTaskForTax");
					int personCount = 0;
					for (Map.Entry<Long, Integer> entry : taskPersonMap.entrySet()) {
						personCount += entry.getValue();
					}
					// The comparison is strict, so a total equal to the limit still goes straight
					// to the process page.
					if (personCount > CalConstants.SYN_CHECK_CERT_MAX_KEY) {
						// 人数过多，需要打开校验等待页面
						openCalCheckWaitPage(cacheUUID, isOneCalTaskForTax, personCount);
					} else{
						openCalProcessPage(cacheUUID, isOneCalTaskForTax);
					}
				} else {
					// 释放锁
					this.releaseDistributedLock();
				}
				break;
			}
			case "hsas_cancelcaltaskconfirm": {
				if (data != null) {
					List<Map<String, Object>> rollbackData = (List<Map<String, Object>>) data;
					// More than one rollback entry opens the batch cancel process page; a single
					// entry opens the per-task cancel progress dialog.
					if (rollbackData.size() > 1) {
						this.getView().showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_cancelcalprocess",
								rollbackData, this.getTraceId(), getView().getPageId()));
					} else {
						Map<String, Object> calPersonCancelCalResponse = rollbackData.get(0);
						if (calPersonCancelCalResponse != null) {
							showSingleCanelTask(calPersonCancelCalResponse);
						}
					}
				} else {
					// 释放锁
					this.releaseDistributedLock();
				}
				break;
			}
			case "hsas_calcheckwait": {
				Map<String, Object> backData = (Map<String, Object>) data;
				if (backData != null && backData.get("cacheUUID") != null) {
					String cacheUUID = backData.get("cacheUUID").toString();
					// The check result sits in a user-scoped cache under
					// check_cert_result_<cacheUUID>. It is removed after reading, so each result
					// is consumed once.
					ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
					String checkCertResultKey = String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID);
					Map<String, Object> result = appCache.get(checkCertResultKey, Map.class);
					appCache.remove(checkCertResultKey);
					// Marks the result as belonging to the current view before it is passed to the
					// shared prompt handler.
					result.put("isCurrentView", Boolean.TRUE);
					CalHelper.handlePrompts(result, this.getView());
					// The process page opens only when the check reported success as Boolean TRUE;
					// any other value just shows the prompts.
					if (Boolean.TRUE.equals(result.get("success"))) {
						Boolean isOneCalTaskForTax = (Boolean) backData.get("isOneCalTaskForTax");
						openCalProcessPage(cacheUUID, isOneCalTaskForTax);
					}
				}
				break;
			}
			case "hsas_calprogress":{
				// When the single-task progress dialog closes, the list reloads so task statuses
				// are current.
				this.getView().invokeOperation("refresh");
				break;
			}
			case "closecaldetailpage":{
				// Opens the salary result detail for the template picked on the page that closed.
				openSalaryResultPage(event);
				break;
			}
			default:
				break;
		}
	}

	private void showSingleCanelTask(Map<String, Object> calPersonCancelCalResponse) {
		Long calTaskId = (Long) calPersonCancelCalResponse.get("calTaskId");
		Long recordId = (Long) calPersonCancelCalResponse.get("calRecordId");
		Integer calCount = (Integer) calPersonCancelCalResponse.get("calCount");
		String calTaskName = (String) calPersonCancelCalResponse.get("calTaskName");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_cancelcalprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The map is sized 8 for five entries. calCount is passed on under the key cancelCount,
		// and startTime is the moment the dialog opens.
		Map<String, Object> parameterMap = new HashMap<>(8);
		parameterMap.put("calTaskId", calTaskId);
		parameterMap.put("calRecordId", recordId);
		parameterMap.put("cancelCount", calCount);
		parameterMap.put("startTime", SWCDateTimeUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
		parameterMap.put("calTaskName",calTaskName);
		showParameter.setCustomParams(parameterMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCal"));
		this.getView().showForm(showParameter);
	}


	private void openSalaryResultPage(ClosedCallBackEvent event) {
		// The closed page returns selected rows, and only the first row's primary key is used, as
		// the result template ID.
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
		if (SWCObjectUtils.isEmpty(returnData)) {
			return;
		}
		ListSelectedRow selectRow = returnData.get(0);
		Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
		// Without a task ID in the page cache, nothing opens and no message is shown.
		Long calTaskId = this.getCalTaskId();
		if (calTaskId == null) {
			return;
		}
		FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId,
				calTaskId, this.getView().getPageId());
		// A null parameter means the helper could not build the detail page; the message points to
		// the task possibly having been deleted.
		if (formShowParameter == null) {
			getView().showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。", "CalPersonF7List_1", "swc-hsas-formplugin"));
			return;
		}
		this.getView().showForm(formShowParameter);
	}

	private Long getCalTaskId() {
		SWCPageCache pageChche = new SWCPageCache(this.getView());
		// The key is the list's page ID plus _cacheCalTaskId, so each list page keeps its own task
		// ID.
		return pageChche.get(this.getView().getPageId() + "_cacheCalTaskId", Long.class);
	}


	private void openCalProcessPage(String cacheUUID, Boolean isOneCalTaskForTax) {
		// Both caches are keyed by the same cacheUUID and both are read under the entry name
		// cal_param: one for an error text, the other for the list of calculation parameter maps.
		ISWCAppCache errMsgCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
		ISWCAppCache calParamCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
		// 查询缓存重试次数
		List<Map<String, Object>> calParamList = new ArrayList<>(10);
		// Polls the two caches up to 60 times with a one-second sleep, so the wait is about a
		// minute at most. An error message found in the error cache ends the wait and shows the
		// error without opening any page. If the wait runs out with no parameters, a timeout
		// error is shown and no page opens.
		int tryCnt = 60;
		while (tryCnt > 0) {
			String errMsg = errMsgCache.get("cal_param", String.class);
			if (SWCStringUtils.isNotEmpty(errMsg)) {
				this.getView().showErrorNotification(errMsg);
				return;
			}
			calParamList = calParamCache.get("cal_param", List.class);
			// A non-empty parameter list ends the wait early.
			if (!SWCListUtils.isEmpty(calParamList)) {
				break;
			}
			try {
				Thread.sleep(1000);
				tryCnt--;
			} catch (InterruptedException exception) {
				logger.error("openCalProcessPage_getCalParam_error", exception);
			}
		}
		
		if (SWCListUtils.isEmpty(calParamList)) {
			this.getView().showErrorNotification(ResManager.loadKDString("获取核算参数超时，请稍后重试。", "CalPayrollTaskCalList_3", "swc-hsas-formplugin"));
			return;
		}
		// A null flag counts as false. Only a true flag opens the single-task progress dialog.
		if (isOneCalTaskForTax != null && isOneCalTaskForTax) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("hsas_calprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calprogress"));
			// Only the first parameter map is used here; each of its entries becomes a custom
			// parameter of the dialog.
			for (Map.Entry<String, Object> entry : calParamList.get(0).entrySet()) {
				showParameter.setCustomParam(entry.getKey(), entry.getValue());
			}
			this.getView().showForm(showParameter);
			return;
		}
		// In every other case the whole parameter list goes to the batch process page, along with
		// the trace ID and this page's ID.
		this.getView().showForm(CalPayRollTaskCalHelper.getCalProcessPage("hsas_caltaskcalprocess", calParamList, this.getTraceId(), getView().getPageId()));

	}

	private void openCalCheckWaitPage(String cacheUUID, Boolean isOneCalTaskForTax, int personCount) {
		// The dialog gets the cacheUUID, the tax flag and the person count. When it closes,
		// closedCallBack's hsas_calcheckwait branch picks up the check result.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_calcheckwait");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calcheckwait"));
		showParameter.setCustomParam("cacheUUID", cacheUUID);
		// A null flag is stored as FALSE, so the wait page always receives a Boolean.
		showParameter.setCustomParam("isOneCalTaskForTax", isOneCalTaskForTax == null ? Boolean.FALSE : isOneCalTaskForTax);
		showParameter.setCustomParam("personCount", personCount);
		this.getView().showForm(showParameter);
	}


	private void beforeDoCalValidator(CalPayRollTask calPayRollTask) {

		// 1.获取核算任务
		Long calTaskId = calPayRollTask.getCalPayRollTaskId();
		// The task row loaded here supplies the prerequisite check and the start and end dates
		// written into the operation parameters.
		DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
		// 2.核算前置必填条件校验
        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        // An empty returned message means every prerequisite passed. A non-empty one cancels the
        // task before any parameters are written.
        String errorMsg = salaryCalCheckService.beforeCalCheck(calPayRollTask, calTaskData, new HashMap<>(16));
		if (SWCStringUtils.isNotEmpty(errorMsg)) {
			calPayRollTask.setCalPayRollTaskValidatorErrorMsg(errorMsg);
			calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
			return;
		}

		/*------------------------------------
		 * 核算类型
		 ------------------------------------*/
		String calType = "cal";
		// Only an openTaxCal value of exactly "1" switches the type to preTaxCal; null or any
		// other value keeps cal.
		if (SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())){
			calType = "preTaxCal";
		}
		// The map is changed in place, so the calculation type and the two dates formatted as
		// yyyy-MM-dd travel with the task into the operation.
		Map<String, String> operationParam = calPayRollTask.getOperationParam();
		operationParam.put("calType", calType);
		// 核算结束日期
		operationParam.put("enddate", SWCDateTimeUtils.format(calTaskData.getDate("enddate"), "yyyy-MM-dd"));
		operationParam.put("startdate", SWCDateTimeUtils.format(calTaskData.getDate("startdate"), "yyyy-MM-dd"));
		// 处理核算按钮，根据历史核算状态进行过滤
		if (this.calPayRollTaskContext.getValidDatas().size() == 1) {
			// The filter starts at the task's persons and then narrows by each data-rule filter
			// the user holds for the calculate permission.
			QFilter filter = new QFilter("caltask", "=", calTaskId);
			try {
				List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", CalPersonOperationEnum.OP_CAL.getPermission());
				//有数据权限
				if (authorizedDataRuleQFilter!=null) {
					for (QFilter tempFilter:authorizedDataRuleQFilter) {
						filter.and(tempFilter);
					}
				}else {
					// With no data-rule filters returned, the filter adds a condition that is
					// never true, so no persons match and the no-data message follows. If the
					// permission call throws, the operation is cancelled with an error message.
					filter.and("1","!=",1);
				}
			} catch (Exception exception) {
				logger.error("invoke hrcs IHRCSDataPermissionService error",exception);
				String permMsg = ResManager.loadKDString("获取数据权限失败，请稍后重试。", "CalPayrollTaskCalList_2", "swc-hsas-formplugin");
				calPayRollTask.setCalPayRollTaskValidatorErrorMsg(permMsg);
				calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
				return;
			}
			// When the data-rule filters narrow the persons to none, this empty result turns into
			// the no-data message below.
			DynamicObjectCollection calPersonDataList = CalHelper.getCalPersonData(null, calTaskId, filter);
			if (calPersonDataList.isEmpty()) {
				String msg = ResManager.loadKDString("当前任务无可计算数据。", "CalPayrollTaskCalList_1", "swc-hsas-formplugin");
				calPayRollTask.setCalPayRollTaskValidatorErrorMsg(msg);
				calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
				return;
			}

			// The IDs of the persons the user may calculate are recorded on the task, and the rows
			// and the operation parameters then go to grouping by calculation status.
			List<Long> calPersonIdList = calPersonDataList.stream().map((obj)->obj.getLong("id")).collect(Collectors.toList());
			calPayRollTask.setCalPersons(calPersonIdList);

			// 对待核算的人员状态进行检查
			CalHelper.groupByCalStatusForCalPerson(calPersonDataList, operationParam);
		}

	}

	private void openCalreport() {
		// Opens the calculation record list in a new main tab. It is filtered to every selected
		// task and sorted by start time, newest first.
		ListShowParameter show = new ListShowParameter();
		show.setBillFormId("hsas_calrecord");
		show.getOpenStyle().setShowType(ShowType.MainNewTabPage);

	    QFilter filter = new QFilter("caltask.id", "in", this.getCalTaskIds());

		List<QFilter> filters = new ArrayList<>();
		filters.add(filter);
	    show.setListFilterParameter(new ListFilterParameter(filters, "starttime desc"));
	    // The page ID is derived from this list's page ID with an hsas_calrecord suffix.
	    show.setPageId(this.getView().getPageId() + "_" + "hsas_calrecord");
	    this.getView().showForm(show);
	}

}
