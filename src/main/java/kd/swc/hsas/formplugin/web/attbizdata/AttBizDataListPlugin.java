/*
 * List plugin for attendance business data. It checks and rewrites filter conditions, presets
 * filters when the list is opened with parameters, and opens usage-detail popups from hyperlink
 * columns. On search it rejects a monthandyearoption range longer than one year and caches the
 * custom filter values in Base64 under filterValues. setFilter replaces usagecountoption and
 * monthandyearoption conditions with filters built by AttBizDataListHelper and caches the final
 * list under allFilterList. These are the two keys the detail and summary list plugins read for
 * historical attendance. When the list is opened with attBizDataIds, startDate and endDate,
 * filterContainerInit presets the date range and identify-number filters and then clears those
 * parameters.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * hbss hsas hsas_attbizdata 考勤业务数据-列表插件
 */
public class AttBizDataListPlugin extends SWCDataBaseList {

	private static final Log logger = LogFactory.getLog(AttBizDataListPlugin.class);

	/**
	 * The range check runs before anything else, so a thrown KDBizException leaves the cache
	 * unchanged and the base search is never reached.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		// With no common filter the method returns before the base class handler is called.
		if (currentCommonFilter == null) {
			return;
		}

		// Only the first common filter field is checked; its Value list holds the start and end
		// dates as strings parsed with ISO_DATE.
		List<Object> fieldName = currentCommonFilter.get("FieldName");

		if ("monthandyearoption".equals(fieldName.get(0))) {
			List<Object> values = currentCommonFilter.get("Value");
			if (values.size() > 1) {
				String startDate = (String) values.get(0);
				String endDate = (String) values.get(1);
				DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE;
				LocalDate lcalStartDate = LocalDate.parse(startDate, formatter);
				LocalDate lcalEndDate = LocalDate.parse(endDate, formatter);

				// 比较时间返回时间差
				Period period = Period.between(lcalStartDate, lcalEndDate);
				int years = period.getYears();

				// Example: a span of exactly one year gives years 1, months 0, days 0 and passes.
				// One year and one day gives days 1 and is rejected, as is any span of two years
				// or more.
				if (years > 1 || (years == 1 && (period.getMonths() > 0 || period.getDays() > 0))) {
					throw new KDBizException(ResManager.loadKDString("为保证查询性能，开始日期和结束日期的跨度不允许超过1年。",
							"AttBizDataListPlugin_1", "swc-hsas-formplugin", new Object[0]));
				}
			}
		}

		// 记录过滤器的值
		IPageCache pageCache = this.getView().getPageCache();
		// Stored so the view-history-attendance operation can pass on the current custom filter
		// values; each search overwrites the previous entry.
		List<Map<String, List<Object>>> customFilter = (List<Map<String, List<Object>>>) args.getFilterValues()
				.get("customfilter");
		pageCache.put("filterValues", SerializationUtils.serializeToBase64(customFilter));

		super.filterContainerSearchClick(args);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// 带入业务数据和日期参数时，设置日期和识别号筛选默认值
		String attBizDataIds = (String) this.getView().getFormShowParameter().getCustomParam("attBizDataIds");
		String startData = (String) this.getView().getFormShowParameter().getCustomParam("startDate");
		String endDate = (String) this.getView().getFormShowParameter().getCustomParam("endDate");
		// All three parameters must be present. They are Base64-serialized values: the ids are a
		// Set of Long and the dates are Date objects.
		if (SWCStringUtils.isNotEmpty(attBizDataIds) && SWCStringUtils.isNotEmpty(startData)
				&& SWCStringUtils.isNotEmpty(endDate)) {
			Date bsStartDate = (Date) SerializationUtils.deSerializeFromBase64(startData);
			Date bsEndDate = (Date) SerializationUtils.deSerializeFromBase64(endDate);
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			setCommonFilterDefaultValue(commonFilterColumns, bsStartDate, bsEndDate);
			List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
			setFastFilterDefautValue(fastFilterColumns, attBizDataIds, bsStartDate, bsEndDate);

		}

		// 用后清空传入参数
		this.getView().getFormShowParameter().setCustomParam("attBizDataIds", null);
		this.getView().getFormShowParameter().setCustomParam("startDate", null);
		this.getView().getFormShowParameter().setCustomParam("endDate", null);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQfilters();
		switch (fieldName) {
		case "attbizitem.id":
			AttBizDataListHelper attBizDataListHelper = new AttBizDataListHelper();
			String entityName = ((IListView) getView()).getBillFormId();
			// Narrows the item picker with a filter the helper builds from this list's form id and
			// the fixed key.
			filters.add(attBizDataListHelper.getAttBizDataBizItemFilter(entityName, "47150e89000000ac"));
			break;
		default:
		}

	}

	/**
	 * 转换使用次数和月份期间筛选条件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// An empty list returns early, leaving allFilterList holding whatever was cached last.
		List<QFilter> qFilters = e.getQFilters();
		if (CollectionUtils.isEmpty(qFilters)) {
			return;
		}
		QFilter newFilter = null;
		AttBizDataListHelper helper = new AttBizDataListHelper();
		// Conditions are removed through the iterator during the loop and their replacements are
		// appended only afterwards, which avoids a ConcurrentModificationException.
		List<QFilter> newQFilterList = new ArrayList<>(2);
		Iterator<QFilter> iterator = qFilters.iterator();
		while (iterator.hasNext()) {
			QFilter filter = iterator.next();
			if (filter == null) {
				continue;
			}
			String propertyName = filter.getProperty();
			// A usagecountoption condition is rebuilt from its value alone, while a
			// monthandyearoption condition is handed over whole. The original is removed in both
			// cases, even if the helper returns null.
			if (SWCStringUtils.equals("usagecountoption", propertyName)) {
				newFilter = helper.buildUsageCountOptionFilter(filter.getValue());
				iterator.remove();
			} else if (SWCStringUtils.equals("monthandyearoption", propertyName)) {
				newFilter = helper.getMonthAndYearFilter(filter);
				iterator.remove();
			}
			if (newFilter != null) {
				newQFilterList.add(newFilter);
				// Reset so each replacement is added once and is not carried over to the next,
				// unrelated condition.
				newFilter = null;
			}
		}

		if (!CollectionUtils.isEmpty(newQFilterList)) {
			qFilters.addAll(newQFilterList);
		}

		// 保存当前的筛选条件
		IPageCache pageCache = this.getView().getPageCache();
		// Serialized after the conversions, so the cached list holds the rebuilt filters rather
		// than the raw option conditions.
		pageCache.put("allFilterList", SerializationUtils.serializeToBase64(qFilters));

	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		String entityName = ((IListView) this.getView()).getBillFormId();
		switch (fieldName) {
		case "usagecount":
			// 使用次数
			args.setCancel(true);
			// The focused row's key is cast to Long and becomes the attbizdataid filter of the
			// popup.
			Long focusRowPkId = (Long) this.getFocusRowPkId();
			openCalTaskAndCalPeriodRel(focusRowPkId, entityName);
			break;
		case "nocounttimes":
			// 未计次数
			args.setCancel(true);
			Long pkId = (Long) this.getFocusRowPkId();
			openNoCountCalTaskAndCalPeriodRel(pkId, entityName);
			break;
		default:
		}
	}

	/**
	 * Chooses hsas_calattnocntrel for the two summary entities and hsas_calattdetnocntrel for any
	 * other list.
	 */
	private void openNoCountCalTaskAndCalPeriodRel(Long pkId, String entityName) {
		// 根据列表实体区分汇总和明细，打开不同的关系列表
		if (SWCStringUtils.equals(entityName, "hsas_attbizdatasummary")
				|| SWCStringUtils.equals(entityName, "hsas_attbssumresult")) {
			openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattnocntrel");
		} else {
			openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattdetnocntrel");
		}
	}

	/**
	 * Chooses hsas_calattbizdatarel for the two summary entities and hsas_calattbsdetailrel for
	 * any other list, detail lists included.
	 */
	private void openCalTaskAndCalPeriodRel(Long pkId, String entityName) {
		// 根据列表实体区分汇总和明细，打开不同的关系列表
		if (SWCStringUtils.equals(entityName, "hsas_attbizdatasummary")
				|| SWCStringUtils.equals(entityName, "hsas_attbssumresult")) {
			openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattbizdatarel");
		} else {
			openCalTaskAndCalPeriodRelPop(pkId, "hsas_calattbsdetailrel");
		}

	}

	/**
	 * Opens the relation form inside the bos_listf7 shell as a modal, single-select lookup list of
	 * 960 by 580 pixels with no title. It shows only rows whose attbizdataid equals the given key
	 * and attaches AttBizCalTaskCalPeriodRel as a plugin.
	 */
	private void openCalTaskAndCalPeriodRelPop(Long primaryKeyValue, String entityName) {
		QFilter filter = new QFilter("attbizdataid", "=", primaryKeyValue);
		List<QFilter> filters = new ArrayList<>();
		filters.add(filter);
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId(entityName);
		showParameter.setHasRight(true);
		showParameter.setFormId("bos_listf7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("使用详情", "AttBizDataListPlugin_0", "swc-hsas-formplugin",
				new Object[0]));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.setLookUp(true);
		showParameter.setMultiSelect(false);
		showParameter.setShowTitle(false);
		showParameter.addCustPlugin(AttBizCalTaskCalPeriodRel.class.getName());
		this.getView().showForm(showParameter);
	}

	/**
	 * 设置通用筛选初始值
	 */
	private void setCommonFilterDefaultValue(List<FilterColumn> commonFilterColumns, Date bsStartDate, Date bsEndDate) {
		// Does nothing without common filter columns; otherwise each column named
		// monthandyearoption receives the two dates as its defaults.
		if (commonFilterColumns == null || commonFilterColumns.isEmpty()) {
			return;
		}
		List<Object> dateList = new ArrayList<>(2);
		// Formatted as yyyy-MM-dd, the same shape the search check later parses with ISO_DATE.
		dateList.add(SWCDateTimeUtils.format(bsStartDate, "yyyy-MM-dd"));
		dateList.add(SWCDateTimeUtils.format(bsEndDate, "yyyy-MM-dd"));
		for (FilterColumn filterColumn : commonFilterColumns) {
			// 设置开始日期/结束日期筛选条件默认值
			if (filterColumn.getFieldName().equals("monthandyearoption")) {
				filterColumn.setDefaultValues(dateList);
			}

		}

	}

	/**
	 * 设置快速过滤项
	 */
	private void setFastFilterDefautValue(List<FilterColumn> fastFilterColumns, String attBizDataIds, Date bsStartDate,
			Date bsEndDate) {
		@SuppressWarnings("unchecked")
		Set<Long> idSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(attBizDataIds);
		// 获取考勤业务数据
		String formId = (String) getView().getFormShowParameter().getCustomParam("formId");
		SWCDataServiceHelper dataHelper = new SWCDataServiceHelper(formId);
		// Keeps only records whose start and end dates both fall inside the range, bounds
		// included. A record that starts before the range or ends after it is dropped.
		QFilter filter = new QFilter("id", "in", idSet);
		filter.and("attstartdate", ">=", bsStartDate);
		filter.and("attstartdate", "<=", bsEndDate);
		filter.and("attenddate", ">=", bsStartDate);
		filter.and("attenddate", "<=", bsEndDate);

		DynamicObjectCollection bizDataColl = dataHelper
				.queryOriginalCollection("id,identifynumber", new QFilter[] { filter });
		// Collected into a set, so records that share an identify number give one default value.
		Set<String> identifyNumSet = bizDataColl.stream().map(obj -> obj.getString("identifynumber"))
				.collect(Collectors.toSet());
		for (FilterColumn filterColumn : fastFilterColumns) {
			// 设置识别号快速过滤默认值
			if ("identifynumber".equals(filterColumn.getFieldName())) {
				// Every identifynumber fast-filter column gets the same values; if no record
				// matched, the array is empty.
				filterColumn.setDefaultValues(identifyNumSet.toArray());
			}
		}
	}
}
