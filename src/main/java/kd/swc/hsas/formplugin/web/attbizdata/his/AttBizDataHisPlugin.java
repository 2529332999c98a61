/*
 * Drives the archived attendance-data query form. The user picks employees, business items, a
 * month option or custom date range, a usage count and an audit status. On search, the values are
 * validated, serialized into the page cache under "allFilterList", and an embedded list is then
 * opened or refreshed. The Base64 "params" custom parameter decides between summary and detail
 * entities for the F7 lookups and for the list form. It may also carry earlier filters that
 * initFilters copies back into the fields after binding. The embedded list's page id is cached as
 * "listHisPageId" so later searches refresh that list, and the clear operation removes the id.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import com.alibaba.nacos.shaded.com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * 功能描述：考勤数据归档列表页
 */

public class AttBizDataHisPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(AttBizDataHisPlugin.class);

	/**
	 * Key of the clear operation: afterDoOperation empties every query field, shows the blank
	 * panel again and forgets the embedded list.
	 */
	public static final String DONOTHING_CLEAR = "donothing_clear";

	/**
	 * Key of the search operation: it is validated and serialized in beforeDoOperation, and the
	 * list is then opened or refreshed in afterDoOperation.
	 */
	public static final String DONOTHING_SEARCH = "donothing_search";

	/**
	 * Codes of the monthandyearoption combo. getAttstartDateAndEndDate turns the first four into
	 * ranges relative to today. CUSTOMIZE means the user-entered attstartdate and attenddate are
	 * used instead, and it is the only code that shows the attdaterang panel.
	 */
	private static final String MONTHANDYEAR_OPTION_PRE = "92";
	private static final String MONTHANDYEAR_OPTION_CUR = "63";
	private static final String MONTHANDYEAR_OPTION_AFTER = "8";
	private static final String MONTHANDYEAR_OPTION_PRE3 = "24";
	private static final String MONTHANDYEAR_OPTION_CUSTOMIZE = "5";

	/**
	 * attitemtype values that limit the business-item lookup to summary or detail items, following
	 * the isSummaryList flag in params.
	 */
	public static final String ATTITEMTYPE_SUMMARY = "1";
	public static final String ATTITEMTYPE_DETAIL = "0";

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {

		String propertyName = e.getProperty().getName();
		// 所属年月 新增日期范围字段，需要动态显示与移除
		switch (propertyName) {
		// Recomputed on every change of the month option, so the date range panel follows the
		// current choice.
		case "monthandyearoption":
			initFieldVisibleStatus();
			break;
		case "employee": {
			// 只能维护100名员工，超过100后提示，并清空员工字段
			Object newValue = e.getChangeSet()[0].getNewValue();
			// Only a List value is counted. Picking 101 employees shows the error and clears the
			// whole field rather than trimming it to 100.
			if (newValue instanceof List) {
				List<Object> employeeList = (List<Object>) newValue;
				if (employeeList.size() > 100) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("单次查询的人员数量上限为100人，请重新选择。", "AttBizDataHisPlugin_02",
									"swc-hsas-formplugin"));
					this.getModel().setValue("employee", null);
				}
			}
			break;
		}
		default:
			break;
		}

	}

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// Both lookups report to beforeF7Select, which narrows their candidate lists.
		BasedataEdit attBizItem = this.getControl("attbizitem");
		attBizItem.addBeforeF7SelectListener(this);
		BasedataEdit employee = this.getControl("employee");
		employee.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Filters are restored first so that a month option carried in params is already set when
		// the date range panel's visibility is decided.
		initFilters();
		// 初始化日期范围字段的可见性
		initFieldVisibleStatus();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String params = (String) parameter.getCustomParam("params");
		// Without params the form cannot tell summary from detail, so neither lookup gets an extra
		// filter.
		if (StringUtils.isBlank(params)) {
			return;
		}
		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
		Boolean isSummaryList = MapUtils.getBoolean(paramMap, "isSummaryList");
		String entityId = "";
		// The entity chosen here feeds both the business-item filter and the permission lookup
		// below.
		if (isSummaryList) {
			entityId = "hsas_attbizdatasummary";
		} else {
			entityId = "hsas_attbizdatadetail";
		}
		switch (fieldKey) {
		case "attbizitem":
			// Items are limited to the matching attitemtype, then ANDed with the helper's filter
			// built from the chosen entity and a fixed identifier.
			QFilter filter = null;
			if (isSummaryList) {
				filter = new QFilter("attitemtype", "in", ATTITEMTYPE_SUMMARY);
			} else {
				filter = new QFilter("attitemtype", "in", ATTITEMTYPE_DETAIL);
			}
			AttBizDataListHelper helper = new AttBizDataListHelper();
			QFilter attBizDataBizItemFilter = helper.getAttBizDataBizItemFilter(entityId,
					"47150e89000000ac");
			filter.and(attBizDataBizItemFilter);
			beforeF7SelectEvent.addCustomQFilter(filter);
			break;
		case "employee":
			// The admin orgs are those the current user may access for the chosen entity. A null
			// result leaves the employee lookup unfiltered.
			Set<Long> adminOrgIdSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
					RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", entityId,
					"47150e89000000ac", "adminorg");
			if (adminOrgIdSet == null) {
				return;
			}
			// 按当前版本及业务状态筛选有权限组织下的任职记录
			QFilter depEmpFilter = new QFilter("iscurrentversion", "=", '1');
			depEmpFilter.and("adminorg", "in", adminOrgIdSet);
			depEmpFilter.and("businessstatus", "in", '1');
			SWCDataServiceHelper depempHelper = new SWCDataServiceHelper("hrpi_depemp");
			// Only the employee id of each position record is kept. Several records of the same
			// employee collapse into one entry in the Set.
			DynamicObjectCollection depEmpCollection = depempHelper.queryOriginalCollection("id, employee.id",
					new QFilter[] { depEmpFilter });
			Set<Long> matchEmployeeIdSet = depEmpCollection.stream()
					.map(depEmp -> depEmp.getLong("employee.id")).collect(Collectors.toSet());
			if (matchEmployeeIdSet == null) {
				return;
			}
			QFilter employeeFilter = new QFilter("id", "in", matchEmployeeIdSet);
			beforeF7SelectEvent.addCustomQFilter(employeeFilter);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
		// A failed check cancels the search. On success the filters are cached here, ahead of
		// afterDoOperation, which opens or refreshes the list.
		case "donothing_search":
			if (checkFilterParams()) {
				args.setCancel(true);
				return;
			}
			buildFilterParam();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		IPageCache pageCache = this.getView().getPageCache();
		switch (operateKey) {
		case AttBizDataHisPlugin.DONOTHING_CLEAR:
			clearAllData();
			// 在清空数据后，一定要显示空白页，不显示列表页
			this.getView().setVisible(true, new String[] { "nullpanelap" });
			this.getView().setVisible(false, new String[] { "listpanelap" });
			// Dropping the cached page id makes the next search open a fresh embedded list instead
			// of refreshing the hidden one.
			pageCache.remove("listHisPageId");
			break;
		case AttBizDataHisPlugin.DONOTHING_SEARCH:
			String listHisPageId = pageCache.get("listHisPageId");
			// No embedded list yet: show the list panel and open the summary or detail archive
			// list into it. Otherwise the existing list is refreshed so it queries again.
			if (StringUtils.isBlank(listHisPageId)) {
				this.getView().setVisible(false, new String[] { "nullpanelap" });
				this.getView().setVisible(true, new String[] { "listpanelap" });
				FormShowParameter parameter = this.getView().getFormShowParameter();
				String params = (String) parameter.getCustomParam("params");
				if (StringUtils.isNotBlank(params)) {
					Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils
							.deSerializeFromBase64(params);
					if (MapUtils.getBoolean(paramMap, "isSummaryList")) {
						openAttBizDataList("hsas_attbsdatasummary_his");
					} else {
						openAttBizDataList("hsas_attbsdatadetail_his");
					}
					break;
				}
				break;
			}
			IListView view = (IListView) this.getView().getView(listHisPageId);
			view.invokeOperation("refresh");
			// Sends the child view's pending actions with this response so the refresh reaches the
			// client.
			this.getView().sendFormAction(view);
			break;
		default:
			break;
		}
	}

	/**
	 * 构建过滤条件
	 */
	private void buildFilterParam() {
		// Keys match field names and are added only when a value is present, so unused conditions
		// are absent from the cached map rather than empty.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection employeeCollection = dataEntity.getDynamicObjectCollection("employee");
		String monthAndYear = dataEntity.getString("monthandyearoption");
		DynamicObjectCollection attItemColl = dataEntity.getDynamicObjectCollection("attbizitem");
		// 使用次数下拉
		String usageCount = dataEntity.getString("usagecountoption");
		// 审核状态，有多个
		String auditStatus = dataEntity.getString("auditstatus");
		// Multi-select base data rows hold the chosen record under fbasedataid, so ids are read
		// through fbasedataid.id.
		Set<Long> employeeIdSet = employeeCollection.stream()
				.map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
		Set<Long> attItemIdSet = attItemColl.stream().map(dy -> dy.getLong("fbasedataid.id"))
				.collect(Collectors.toSet());
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
		// 过滤条件组装
		if (!ObjectUtils.isEmpty(employeeIdSet)) {
			map.put("employee", employeeIdSet);
			QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
			AttBizDataListHelper helper = new AttBizDataListHelper();
			// 拿到任职信息虚拟实体中主键信息
			DynamicObjectCollection depEmpColl = helper.getDepEmp(new QFilter[] { filter });
			Set<Long> depEmpIdSet = depEmpColl.stream().map(dy -> dy.getLong("id"))
					.collect(Collectors.toSet());
			map.put("depemp", depEmpIdSet);
			logger.info("employeeIdSet is :{}", employeeIdSet);
			logger.info("depEmpIdSet is :{}", depEmpIdSet);
		}
		if (!ObjectUtils.isEmpty(attItemIdSet)) {
			map.put("attbizitem", attItemIdSet);
		}
		if (!StringUtils.isEmpty(usageCount)) {
			map.put("usagecountoption", usageCount);
		}
		if (!StringUtils.isEmpty(auditStatus)) {
			map.put("auditstatus", auditStatus);
		}
		if (StringUtils.isNotBlank(monthAndYear)) {
			map.put("monthandyearoption", monthAndYear);
			// 若为自定义则取开始日期与结束日期，其他的判断根据切换之后的开始和结束时间去过滤
			if (MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthAndYear)) {
				Date attStartDate = dataEntity.getDate("attstartdate");
				Date attEndDate = dataEntity.getDate("attenddate");
				// 结束日期加一天
				Date nextDay = new Date(attEndDate.getTime() + 24 * 60 * 60 * 1000);
				map.put("attstartdate", attStartDate);
				map.put("attenddate", nextDay);
			} else {
				// Preset options get their start and end computed from today's date.
				getAttstartDateAndEndDate(monthAndYear, map);
			}
		}
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.put("allFilterList", SerializationUtils.serializeToBase64(map));
	}

	/**
	 * For previous, current and next month, start is the 1st of that month and end is the 1st of
	 * the month after it. On the 17th, the current-month option gives the 1st of this month and
	 * the 1st of next month. The three-month option is not aligned to months: end is now and start
	 * is the same day three months earlier.
	 */
	private void getAttstartDateAndEndDate(String monthAndYear, Map<String, Object> map) {
		Calendar calendar = Calendar.getInstance();
		Date startTime = null;
		Date endTime = null;
		// 上月
		if (MONTHANDYEAR_OPTION_PRE.equals(monthAndYear)) {
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			startTime = calendar.getTime();
			calendar.add(Calendar.MONTH, +1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			endTime = calendar.getTime();
		}
		// 当前月
		else if (MONTHANDYEAR_OPTION_CUR.equals(monthAndYear)) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			startTime = calendar.getTime();
			calendar.add(Calendar.MONTH, +1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			endTime = calendar.getTime();
		}
		// 下月
		else if (MONTHANDYEAR_OPTION_AFTER.equals(monthAndYear)) {
			calendar.add(Calendar.MONTH, +1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			startTime = calendar.getTime();
			calendar.add(Calendar.MONTH, +1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			endTime = calendar.getTime();
		}
		// 上3个月
		else if (MONTHANDYEAR_OPTION_PRE3.equals(monthAndYear)) {
			endTime = calendar.getTime();
			calendar.add(Calendar.MONTH, -3);
			startTime = calendar.getTime();
		}
		// Formatting and then parsing with yyyy-MM-dd keeps only the day, so both bounds fall at
		// midnight.
		String startDateStr = SWCDateTimeUtils.format(startTime);
		String endDateStr = SWCDateTimeUtils.format(endTime);
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
			endDate = SWCDateTimeUtils.parseDate(endDateStr, "yyyy-MM-dd");
			// 放入开始结束日期
			map.put("attstartdate", startDate);
			map.put("attenddate", endDate);
		} catch (ParseException e) {
			logger.error("错误信息为{}", e.getMessage());
		}
	}

	/**
	 * 清空所有过滤条件
	 */
	private void clearAllData() {
		// 清空界面查询条件数据
		IDataModel model = this.getModel();
		// 人员
		model.setValue("employee", null);
		// 所属年月
		model.setValue("monthandyearoption", null);
		// 开始日期
		model.setValue("attstartdate", null);
		// 结束日期
		model.setValue("attenddate", null);
		// 考勤业务项
		model.setValue("attbizitem", null);
		// 使用次数
		model.setValue("usagecountoption", null);
		// 审核状态
		model.setValue("auditstatus", null);
	}

	// 打开考勤列表
	private void openAttBizDataList(String billFormId) {
		IPageCache pageCache = this.getView().getPageCache();
		// Opens the list inside the listpanelap container using the hsas_listtpl template. Its
		// page id is cached so later searches refresh it rather than reopen it.
		String listId = AttBizDataListHelper.openPopPage(billFormId, "hsas_listtpl", "listpanelap", ShowType.InContainer,
				this.getView());
		pageCache.put("listHisPageId", listId);
	}

	// 根据所属年月控制日期范围字段的可见性
	private void initFieldVisibleStatus() {
		IDataModel model = this.getView().getModel();
		String monthandyearoption = (String) model.getValue("monthandyearoption");
		// The panel is visible for the custom option and hidden for any other value, including
		// none.
		if (MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthandyearoption)) {
			this.getView().setVisible(true, new String[] { "attdaterang" });
			return;
		}
		this.getView().setVisible(false, new String[] { "attdaterang" });
	}

	/*
	 * 查询条件验证
	 */
	private boolean checkFilterParams() {
		// Returns true to block the search. Employee and month option are both required, and a
		// combined message is shown when both are missing.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		if (ObjectUtils.isEmpty(dataEntity)) {
			// 维护查询条件：“人员”，“所属年月”。
			this.getView().showErrorNotification(
					(ResManager.loadKDString("维护查询条件：“人员”，“所属年月”。", "AttBizDataHisPlugin_01", "swc-hsas-formplugin")));
			return true;
		}
		DynamicObjectCollection employeeCollection = dataEntity.getDynamicObjectCollection("employee");
		String monthAndYear = dataEntity.getString("monthandyearoption");
		if (ObjectUtils.isEmpty(employeeCollection) && StringUtils.isEmpty(monthAndYear)) {
			// 维护查询条件：“人员”，“所属年月”。
			this.getView().showErrorNotification(
					(ResManager.loadKDString("维护查询条件：“人员”，“所属年月”。", "AttBizDataHisPlugin_01", "swc-hsas-formplugin")));
			return true;
		} else if (ObjectUtils.isEmpty(employeeCollection)) {
			// 维护查询条件：“人员”。
			this.getView().showErrorNotification(
					(ResManager.loadKDString("维护查询条件：“人员”。", "AttBizDataHisPlugin_03", "swc-hsas-formplugin")));
			return true;
		} else if (StringUtils.isEmpty(monthAndYear)) {
			// 维护查询条件：“所属年月”。
			this.getView().showErrorNotification(
					(ResManager.loadKDString("维护查询条件：“所属年月”。", "AttBizDataHisPlugin_04", "swc-hsas-formplugin")));
			return true;
		} else {
			// 判断当所属年月为“自定义”时候，开始日期和结束日期不能为空，且间隔时间要小于1年
			if (MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthAndYear)) {
				Date attStartDate = dataEntity.getDate("attstartdate");
				Date attEndDate = dataEntity.getDate("attenddate");
				if (ObjectUtils.isEmpty(attStartDate) || ObjectUtils.isEmpty(attEndDate)) {
					// 请填写日期范围。
					this.getView().showErrorNotification(
							(ResManager.loadKDString("请填写日期范围。", "AttBizDataHisPlugin_05", "swc-hsas-formplugin")));
					return true;
				}
				// Exactly one year is allowed: start plus one year is the latest accepted end. A
				// start on the 10th of a month accepts an end on the 10th of that month a year
				// later and rejects the 11th.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(attStartDate);
				calendar.add(Calendar.YEAR, 1);
				Date calendarTime = calendar.getTime();
				if (attEndDate.compareTo(calendarTime) > 0) {
					// 为保证查询性能，开始日期和结束日期的跨度不允许超过1年。
					this.getView().showErrorNotification((ResManager.loadKDString("为保证查询性能，开始日期和结束日期的跨度不允许超过1年。",
							"AttBizDataHisPlugin_06", "swc-hsas-formplugin")));
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * 显示数据时，若界面上存在过滤条件则赋值。
	 */
	private void initFilters() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// params may carry two Base64 payloads. filterValues holds raw filter-panel values, of
		// which only usagecountoption and monthandyearoption are kept. filters holds QFilters that
		// are copied into the matching edit fields.
		String params = (String) parameter.getCustomParam("params");
		if (StringUtils.isBlank(params)) {
			return;
		}
		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
		String filterValues = MapUtils.getString(paramMap, "filterValues");
		// 存储已经在“已归档”tab页已有条件
		Map<String, List<Object>> filterValuesMap = null;
		if (StringUtils.isNotBlank(filterValues)) {
			filterValuesMap = new HashMap<String, List<Object>>(2);
			List<Map<String, List<Object>>> filterValuesList = (List<Map<String, List<Object>>>) SerializationUtils
					.deSerializeFromBase64(filterValues);
			for (Map<String, List<Object>> filterMap : filterValuesList) {
				// Each entry keeps its field name as the first element of FieldName and its chosen
				// values under Value.
				String fieldName = (String) filterMap.get("FieldName").get(0);
				List<Object> valueList = filterMap.get("Value");
				if (StringUtils.equals(fieldName, "usagecountoption")
						|| StringUtils.equals(fieldName, "monthandyearoption")) {
					filterValuesMap.put(fieldName, valueList);
				}
			}
		}
		String filters = MapUtils.getString(paramMap, "filters");
		// Without a filters payload nothing is restored, even if filterValues was read.
		if (StringUtils.isBlank(filters)) {
			return;
		}
		List<QFilter> filterList = (List<QFilter>) SerializationUtils.deSerializeFromBase64(filters);
		for (QFilter filter : filterList) {
			String propertyName = filter.getProperty();
			Object value = filter.getValue();
			// 值为空则跳过
			if (ObjectUtils.isEmpty(value)) {
				continue;
			}
			// One selected item arrives as a Long and several as a List. Either way it is set as
			// an array of ids on the multi-select field.
			if (propertyName.equals("attbizitem.id")) {
				if (value instanceof List) {
					Object[] valueArr = ((List) value).toArray();
					this.getModel().setValue("attbizitem", valueArr);
				} else if (value instanceof Long) {
					this.getModel().setValue("attbizitem", new Object[] { value });
				}
				this.getView().updateView("attbizitem");
			}
			if (propertyName.equals("auditstatus")) {
				// Several statuses are joined with a comma before each value, so [A, B] becomes
				// ",A,B".
				if (value instanceof List) {
					List<String> valueList = (List<String>) value;
					StringBuilder strBuilder = new StringBuilder();
					valueList.forEach(str -> {
						strBuilder.append(',');
						strBuilder.append(str);
					});
					this.getModel().setValue("auditstatus", strBuilder.toString());
				} else if (value instanceof String) {
					this.getModel().setValue("auditstatus", value);
				}
				this.getView().updateView("auditstatus");
			}
			// The usagecount and attstartdate filters only trigger the restore. The values set
			// come from the raw panel values in filterValuesMap, not from the QFilter.
			if (MapUtils.isNotEmpty(filterValuesMap)) {
				if (propertyName.equals("usagecount")) {
					List<Object> valueList = filterValuesMap.get("usagecountoption");
					setUsageCountOption(valueList);
				}
				if (propertyName.equals("attstartdate")) {
					List<Object> valueList = filterValuesMap.get("monthandyearoption");
					setMonthAndYearOption(valueList);
				}
			}
		}
	}

	private void setMonthAndYearOption(List<Object> valueList) {
		if (valueList.isEmpty()) {
			return;
		}
		// Two or more values are read as a custom start and end date in yyyy-MM-dd. A single
		// non-blank value is taken as a preset option code.
		if (valueList.size() > 1) {
			try {
				Date startDate = SWCDateTimeUtils.parseDate((String) valueList.get(0),
						"yyyy-MM-dd");
				Date endDate = SWCDateTimeUtils.parseDate((String) valueList.get(1),
						"yyyy-MM-dd");
				// 放入开始结束日期
				this.getModel().setValue("attenddate", endDate);
				this.getModel().setValue("attstartdate", startDate);
			} catch (ParseException e) {
				logger.error("错误信息为{}", e.getMessage());
			}
			// The custom code is set after the try, so it is applied even when date parsing failed
			// and was only logged.
			this.getModel().setValue("monthandyearoption", "5");
			this.getView().updateView("monthandyearoption");
			this.getView().updateView("attstartdate");
			this.getView().updateView("attenddate");
			this.getView().updateView("attdaterang");
		} else if (StringUtils.isNotBlank(valueList.get(0))) {
			this.getModel().setValue("monthandyearoption", valueList.get(0));
			this.getView().updateView("monthandyearoption");
		}
	}

	/**
	 * Blank values are skipped and the rest are joined with a comma before each one, so ["1", "",
	 * "3"] gives ",1,3".
	 */
	private void setUsageCountOption(List<Object> valueList) {
		if (valueList.isEmpty()) {
			return;
		}
		StringBuilder strBuilder = new StringBuilder();
		valueList.forEach(str -> {
			if (StringUtils.isNotBlank(str)) {
				strBuilder.append(',');
				strBuilder.append(str);
			}
		});
		this.getModel().setValue("usagecountoption", strBuilder.toString());
		this.getView().updateView("usagecountoption");
	}
}
