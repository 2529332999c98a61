/*
 * Shows the outcome of a batch payroll-task operation in a result dialog. Each handler rebuilds a
 * CalPayRollTaskContext from the JSON custom parameter "calPayRollTaskContext". Before binding, it
 * reads each valid task's success and fail counts and its failure messages from the shared
 * "SWC_PAYROLL_TASK" app cache, using keys built from the trace id and task id. It then fills the
 * summary grid, writes the HTML result texts, logs the operation on the parent view and sets which
 * buttons show. Other handlers open the approval-bill list through parameters kept in the parent's
 * page cache, and hand the context back to the parent on close.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 核算结果提示
 */
public class CalOperationResultPlugin extends AbstractFormPlugin {

	/** 核算任务名称 */
	private static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";
	/** 核算人员数量 */
	private static final String CAL_TABLE_COUNT = "caltablecount";
	/** 结果概要文本 */
	private static final String RESULT_HTML0 = "resulthtml0";
	/** 结果统计文本 */
	private static final String RESULT_HTML1 = "resulthtml1";
	/** 核算成功人数 */
	private static final String SUCCESS_COUNT = "successcount";
	/** 核算失败人数 */
	private static final String FAIL_COUNT = "failcount";
	/** 核算失败原因 */
	private static final String FAIL_HTML = "failhtml";
	/** 关闭 */
	private static final String CLOSE = "close";
	/** 查看已生成薪酬审批单 */
	private static final String SHOW_APPROVAL = "showapproval";
	/** 查看已生成薪酬审批单 */
	private static final String DONOTHING_SHOW_APPROVAL = "donothing_showapproval";
	/**
	 * Key of the button shown instead of close when an approval or pay operation produced no
	 * successful record.
	 */
	private static final String BUTTON_AP = "buttonap";
	private static final String DONOTHING_CREAT_EAGENCY = "donothing_createagency";
	
	@Override
	public void beforeBindData(EventObject e) {
		// The grid and result texts are built first and the failure text second; both read the
		// same cache and depend only on the context.
		super.beforeBindData(e);

		// 获取核算上下文
		CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString(
				(String)this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
				CalPayRollTaskContext.class);
		// 构建表格项（任务名称、核算人数、成功数量、失败数量）
		this.createEntry(calPayRollTaskContext);

		// 获取追踪号
		String traceId = calPayRollTaskContext.getTraceId();

		// 构建失败原因说明文本
		buildFailMessage(calPayRollTaskContext,traceId);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		// 获取操作标识
		String operateKey = formOperate.getOperateKey();
		// Only this operation key opens the approval list; every other key passes through
		// unchanged, and the operation is not cancelled here.
		if (SWCStringUtils.equals(DONOTHING_SHOW_APPROVAL, operateKey)) {
			this.jumpApproveBillDetail();
		}
	}

	private void jumpApproveBillDetail() {
		// 查看已生成的薪酬审批单
		IFormView parentView = this.getView().getParentView();
		IPageCache pageCache = parentView.getPageCache();
		// The parent page cache holds a JSON object of string pairs; the "pageId" and "taskId"
		// entries are read from it below.
		String createApproveBillParams = pageCache.get("createApproveBillParams");
		Map<String, String> operationParams = JSON.parseObject(createApproveBillParams, new TypeReference<Map<String, String>>() {},
				new Feature[0]);
		// With no parameters there is nothing to look up, so the dialog stays open and no list is
		// shown.
		if (operationParams == null) {
			return;
		}

		// This app cache is named by the parent's page id rather than the shared payroll-task
		// cache.
		ISWCAppCache appCache = SWCAppCache.get(operationParams.get("pageId"));
		CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString(
				(String)this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
				CalPayRollTaskContext.class);
		List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
		List<String> approveBillNos = new ArrayList<>(validDatas.size());
		// One bill number is added, read under the key taskId + "approveBillNo"; for taskId "7"
		// the key is "7approveBillNo".
		approveBillNos.add(appCache.get(operationParams.get("taskId") + "approveBillNo", String.class));
		// 直接跳转到薪酬审批单列表界面
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("hsas_approvebill");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		parameter.setListFilterParameter(listFilterParameter);
		parameter.setCustomParam("defaultApproveBillNo", approveBillNos);
		// The list opens from the parent view as a new main tab, with the number list passed as
		// "defaultApproveBillNo".
		parentView.showForm(parameter);

		// 关闭当前窗口
		this.getView().sendFormAction(parentView);
		this.getView().close();

		// 清除缓存
		appCache.clear();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The parent receives the context re-serialized from the same custom parameter the dialog
		// was opened with.
		super.beforeClosed(e);
		CalPayRollTaskContext calPayRollTaskContext = SerializationUtils.fromJsonString(
				(String)this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
				CalPayRollTaskContext.class);
		// 返回核算结果信息
		this.getView().returnDataToParent(SerializationUtils.toJsonString(calPayRollTaskContext));
	}

	/**
	 * 构建表格（任务名称、核算人数、核算成功人员数、核算失败人员数）
	 * 
	 * @param calPayRollTaskContext
	 *            核算上下文
	 */
	private void createEntry(CalPayRollTaskContext calPayRollTaskContext) {
		// Shared with buildFailMessage; per-task progress maps are stored here.
		ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
		String traceId = calPayRollTaskContext.getTraceId();

		TableValueSetter tableValueSetter = new TableValueSetter();
		tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME);
		tableValueSetter.addField(CAL_TABLE_COUNT);
		tableValueSetter.addField(SUCCESS_COUNT);
		tableValueSetter.addField(FAIL_COUNT);
		List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
		// Rows are ordered by task number descending, so the highest number comes first in the
		// grid.
		validDatas =
				validDatas.stream().sorted((v1, v2) -> v2.getNumber().compareTo(v1.getNumber())).collect(Collectors.toList());
		int sumCount = 0;
		int sumSuccessCount = 0;
		int sumFailCount = 0;
		// 数据明细表数据
		for (CalPayRollTask calPayRollTask : validDatas) {
			@SuppressWarnings("unchecked")
			HashMap<String, Integer> map =
					appCache.get("process" + traceId + calPayRollTask.getCalPayRollTaskId(), HashMap.class);
			// Tasks with no cached progress map are left out of the grid and of all three totals.
			if (map != null) {
				// The total comes from the task's person count, not from successCount + failCount,
				// so it can differ from their sum.
				sumCount += calPayRollTask.getCountCalPersons();
				// The map must hold both "successCount" and "failCount"; unboxing a missing value
				// throws a NullPointerException.
				sumSuccessCount += map.get("successCount").intValue();
				sumFailCount += map.get("failCount").intValue();
				tableValueSetter.addRow(new Object[] {calPayRollTask.getName(), calPayRollTask.getCountCalPersons(),
						map.get("successCount"), map.get("failCount")});
			}
		}
		// 数据逻辑实体赋值
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		// All collected rows are written to "entryentity" in a single batch.
		model.batchCreateNewEntryRow("entryentity", tableValueSetter);

		// The operation type decides both the message wording and which buttons show.
		CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
		// 构建核算结果信息
		this.buildResultMessage(calPayRollTaskContext, sumCount, sumSuccessCount, sumFailCount,
				calPersonOperationEnum);

		// 根据操作类型、结果设置按钮可见性
		this.setVisible(calPersonOperationEnum, sumSuccessCount);
	}

	/**
	 * 构建核算结果信息
	 * 
	 * @param calPayRollTaskContext
	 *            核算上下文
	 * @param sumCount
	 *            核算数量
	 * @param sumSuccessCount
	 *            成功数量
	 * @param sumFailCount
	 *            失败数量
	 * @param calPersonOperationEnum
	 *            操作类型
	 * 
	 */
	private void buildResultMessage(CalPayRollTaskContext calPayRollTaskContext, int sumCount, int sumSuccessCount,
			int sumFailCount, CalPersonOperationEnum calPersonOperationEnum) {
		// 记录操作日志信息
		// 符合条件、不符合条件的数量
		List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
		// The valid and invalid counts feed the first summary line; for example, 3 valid and 1
		// invalid tasks give a total of 4 with 1 skipped.
		int countValidDatas = validDatas.size();
		List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
		int countInvalidDatas = invalidDatas.size();
		Html calHtml0 = this.getControl(RESULT_HTML0);
		Html calHtml1 = this.getControl(RESULT_HTML1);
		String operationName = calPersonOperationEnum.getOperationName();
		// For approval-bill creation the first line stays empty, so the control is cleared.
		String calHtml0Str = "";
		if (!CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
			// {0} and {7} open and close the span, and {6} is the elapsed time since the context's
			// start time; integer arguments are formatted by MessageFormat with the default
			// locale, so 1234 can show as "1,234".
			calHtml0Str = MessageFormat.format(ResManager.loadKDString("{0}本次{1}任务总数 {2} 个，不符合{3}条件的 {4} 个，已跳过{5}。处理耗时{6}。{7}",
					"CalOperationResultPlugin_2", "swc-hsas-formplugin", new Object[0]),
					new Object[] {"<span style='font-size:14px;color:#666666'>", operationName,
							countValidDatas + countInvalidDatas,
							operationName, countInvalidDatas, operationName,
							SWCDateTimeUtils
									.getConsumeTime(calPayRollTaskContext.getStartTime()),
							"</span>"});
		}

		calHtml0.setConent(calHtml0Str);

		String calHtml1ResultStr;
		if (CalPersonOperationEnum.OP_CREATEAPPROVE == calPersonOperationEnum) {
			// The success and fail counts are joined to their coloured spans before formatting, so
			// they are inserted as plain text without number grouping.
			calHtml1ResultStr = MessageFormat.format(
					ResManager.loadKDString(
							"{0}已处理 {1} 个任务，共 {2} 条核算记录。{3} 条核算记录已成功生成审批单，{4} 条核算记录生成审批单失败。{5}",
							"CalOperationResultPlugin_5", "swc-hsas-formplugin", new Object[0]),
					new Object[] {"<span style='font-size:14px;color:#212121'>", countValidDatas, sumCount,
							"<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>",
							"<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>", "</span>"});
			// The log uses a template without HTML, and its numbers are passed as strings in
			// placeholder order.
			MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge(
					"已处理 {0} 个任务，共 {1} 条核算记录。{2} 条核算记录已成功生成审批单，{3} 条核算记录生成审批单失败。",
					"CalOperationResultPlugin_8", "swc-hsas-formplugin");
			// The log entry is attached to the parent view under the operation's key.
			SWCOpLogServiceHelper.addOpLog(this.getView().getParentView(), calPersonOperationEnum.getOperationKey(), "",
					multiLangEnumBridge,
					new String[] {String.valueOf(countValidDatas), String.valueOf(sumCount),
							String.valueOf(sumSuccessCount), String.valueOf(sumFailCount)});
		} else {
			// The operation name fills {3} and {5}, so the line reads "<name> succeeded ... <name>
			// failed ...".
			calHtml1ResultStr =
					MessageFormat
							.format(ResManager.loadKDString(
									"{0}已处理 {1} 个任务，共 {2} 条核算记录。{3}成功 {4} 条，{5}失败 {6} 条。{7}",
									"CalOperationResultPlugin_6", "swc-hsas-formplugin", new Object[0]),
									new Object[] {"<span style='font-size:14px;color:#212121'>", countValidDatas,
											sumCount, operationName,
											"<span style='font-size:14px;color:#276FF5'>" + sumSuccessCount + ' ' + "</span>", operationName,
											"<span style='font-size:14px;color:#FB2230'>" + sumFailCount + ' ' + "</span>",
											"</span>"});
			// Same log template idea as above, but here the operation name is passed twice among
			// the arguments.
			MultiLangEnumBridge multiLangEnumBridge = new MultiLangEnumBridge(
					"已处理 {0} 个任务，共 {1} 条核算记录。{2}成功 {3} 条，{4}失败 {5} 条。",
					"CalOperationResultPlugin_7", "swc-hsas-formplugin");
			SWCOpLogServiceHelper.addOpLog(this.getView().getParentView(), calPersonOperationEnum.getOperationKey(), "",
					multiLangEnumBridge,
					new String[] {String.valueOf(countValidDatas), String.valueOf(sumCount), operationName,
							String.valueOf(sumSuccessCount), operationName, String.valueOf(sumFailCount)});
		}
		// The second line is always set, whichever branch built it.
		calHtml1.setConent(calHtml1ResultStr);

		
	}

	/**
	 * 根据操作类型、结果设置按钮可见性
	 * 
	 * @param calPersonOperationEnum
	 *            操作类型
	 * @param sumSuccessCount
	 *            成功数量
	 * 
	 */
	private void setVisible(CalPersonOperationEnum calPersonOperationEnum, int sumSuccessCount) {
		// For pay and approval creation, a total of zero or less shows only the alternative
		// button; otherwise close shows, and the approval button shows only for approval creation.
		// Any other operation just hides close and the approval button, leaving the alternative
		// button as the form sets it.
		if (CalPersonOperationEnum.OP_CREATEPAY.equals(calPersonOperationEnum)) {
			if (sumSuccessCount <= 0) {
				// 无成功数据时只展示buttonap按钮
				this.getView().setVisible(Boolean.TRUE, new String[] {BUTTON_AP});
				this.getView().setVisible(Boolean.FALSE, new String[] {CLOSE, SHOW_APPROVAL});

			} else {
				// 有成功数据时只展示关闭按钮
				this.getView().setVisible(Boolean.TRUE, new String[] {CLOSE});
				this.getView().setVisible(Boolean.FALSE, new String[] {SHOW_APPROVAL, BUTTON_AP});
			}
		} else if (CalPersonOperationEnum.OP_CREATEAPPROVE.equals(calPersonOperationEnum)) {
			if (sumSuccessCount <= 0) {
				this.getView().setVisible(Boolean.TRUE, new String[] {BUTTON_AP});
				// 查看已生成薪酬审批单按钮和关闭按钮隐藏
				this.getView().setVisible(Boolean.FALSE, new String[] {CLOSE, SHOW_APPROVAL});
			}else {
				// Successful approval creation is the only case where the approval-list button
				// becomes visible.
				this.getView().setVisible(Boolean.TRUE, new String[] {CLOSE, SHOW_APPROVAL});
				this.getView().setVisible(Boolean.FALSE, new String[] {BUTTON_AP});
			}
		} else {
			// 查看已生成薪酬审批单按钮和关闭按钮隐藏
			this.getView().setVisible(Boolean.FALSE, new String[] {CLOSE, SHOW_APPROVAL});
		}
		
	}

	/**
	 * 构建失败原因说明文本
	 * 
	 * @param calPayRollTaskContext
	 *            核算上下文
	 * @param traceId
	 *            追踪号
	 */
	private void buildFailMessage(CalPayRollTaskContext calPayRollTaskContext,String traceId) {
		// Same cache that createEntry reads progress maps from.
		ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
		// 从缓存获取失败信息
		HashSet<String> errorInfoSum = new HashSet<String>(16);

		// Messages are merged across all valid tasks, and the set drops text repeated by several
		// tasks.
		for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
			@SuppressWarnings("unchecked")
			HashSet<String> errorInfos = appCache.get(traceId + '_' + validData.getCalPayRollTaskId() + "opfail",
					HashSet.class);
			if(errorInfos!=null)
				errorInfoSum.addAll(errorInfos);
		}

		Html validateFailHtml = this.getControl(FAIL_HTML);
		StringBuilder desc = new StringBuilder();

		// A heading is added only when at least one cached failure message exists.
		if (errorInfoSum.size() > 0) {
			String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px'>";
			String endDiv = "</span></div>";
			desc.append(startDiv).append(ResManager.loadKDString("失败原因：", "CalOperationResultPlugin_0",
					"swc-hsas-formplugin", new Object[0])).append(endDiv);
			String uiStyle = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;color:#666666'>";
			int i = 1;
			// Numbering follows the set's iteration order, which need not match the order the
			// tasks were read.
			for (String errorInfo : errorInfoSum) {
				// The counter is formatted with the root locale, giving "（1）", "（2）" and so on
				// before each message.
				desc.append(uiStyle).append(String.format(Locale.ROOT, "（%s）", i++)).append(errorInfo).append(endDiv);
			}
		}
		// The context's skip reasons must be non-null; they form a second, separately numbered
		// section.
		Set<String> validateCauseOfFailure = calPayRollTaskContext.getValidateCauseOfFailure();
		if (validateCauseOfFailure.size() > 0) {
			String startDiv = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px'>";
			String endDiv = "</span></div>";
			desc.append(startDiv).append(ResManager.loadKDString("跳过原因：", "CalOperationResultPlugin_1",
					"swc-hsas-formplugin", new Object[0])).append(endDiv);
			String uiStyle = "<div style='margin-left:15px;margin-bottom:10px;'><span style='font-size:14px;color:#666666'>";
			int i = 1;
			for (String validateMessage : validateCauseOfFailure) {
				desc.append(uiStyle).append(String.format(Locale.ROOT, "（%s）", i++)).append(validateMessage).append(endDiv);
			}
		}
		// The failure control is only written when some text was built; otherwise it keeps its
		// current content.
		if (SWCStringUtils.isNotEmpty(desc.toString()))
			validateFailHtml.setConent(desc.toString());
	}
}
