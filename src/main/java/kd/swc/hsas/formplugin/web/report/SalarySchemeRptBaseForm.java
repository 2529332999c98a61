/*
 * Drives the filter panel and queries of a salary report. The mode comes from the "openway" custom
 * parameter: "1" means the report was opened directly and "2" means it was opened from another
 * page. In mode "1" the filter panels are shown, each query is checked field by field and display
 * and total settings from SalaryRptService are added to it. For any other mode, validation is left
 * to the subclass's citeVerifyQuery. The "period" value "A", "B" or "C" chooses which controls are
 * editable and which checks apply: a date range, a year-month range, or a period type plus a
 * period. On-screen cells and exported rows show the payroll date and start-pay date as year and
 * month, and the filter summary is rewritten to show year-months and is cut short after a few
 * period entries.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资报表表单基类
 */
public abstract class SalarySchemeRptBaseForm extends SalaryRptAbstractForm {

    private static Log LOGGER = LogFactory.getLog(SalarySchemeRptBaseForm.class);

    /**
     * Pattern for the payroll date and start-pay date columns, keeping only the four-digit year
     * and two-digit month.
     */
    private static String yearMonStr = "yyyy-MM";

    @Override
    public void initialize()
    {
        // When openway is missing it is set to "1" before anything else, so the later handlers
        // that call equals on it find a value; only this direct mode turns on the filter and flex
        // panels.
        super.initialize();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String)showParam.getCustomParam("openway");
        if(openWay == null)
        {
            showParam.setCustomParam("openway", "1");
            this.getView().setVisible(Boolean.TRUE, new String[] { "reportfilterap" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap" });
        }
        else if(openWay.equals("2"))
        {
            // In mode "2" this page's id is stored in the parent view's page cache under "pageId";
            // when there is no parent view nothing is stored.
            IFormView parentView = this.getView().getParentView();
            if(parentView != null)
            {
                SWCPageCache pageCache = new SWCPageCache(parentView);
                pageCache.put("pageId", this.getView().getPageId());
            }
        }
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // periodtype is used without a null check, whereas calperiod gets the listener only when
        // the form has that control.
        BasedataEdit periodType = this.getControl("periodtype");
        periodType.addBeforeF7SelectListener(this);
        BasedataEdit calPeriod = this.getControl("calperiod");
        if (calPeriod!=null) {
            calPeriod.addBeforeF7SelectListener(this);
        }
    }
    
    /**
     *  界面新建时，如果是引用则直接调用过滤器功能，以供界面显示报表
     *  	afterCreate:目前是先完成创建然后直接生成报表
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        //获取openway
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        // Only mode "2" refreshes the view here; in mode "1" the form stays as it was created.
        if (openWay.equals("2"))
        {
        	this.getView().refresh();
        }
    }
    
    
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // Sets up the date controls for the period value that is already bound, because
        // propertyChanged reacts only to later edits.
        this.setDateIsVisible((String)this.getModel().getValue("period"));
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent args)
    {
        super.beforeF7Select(args);
        ListShowParameter formShowParameter = (ListShowParameter)args.getFormShowParameter();
        // The permission entity of the current report type decides which org permissions apply to
        // the period type lookup.
        String permEntity = this.getRptTypeVo().getPermEntityNum();
        switch(args.getProperty().getName())
        {
            case "periodtype":
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", permEntity, "47150e89000000ac");
                // Only a user without permission on all orgs gets the period type list narrowed to
                // hsbs_calperiodtype base data of the permitted orgs; full permission or a null
                // result leaves the list unfiltered.
                if(permOrgs != null && !permOrgs.hasAllOrgPerm())
                {
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_calperiodtype", permOrgs.getHasPermOrgs(), true);
                    formShowParameter.getListFilterParameter().setFilter(baseDataFilter);
                }
                break;
            case "calperiod":
            	filterPeriodF7(args);
            	break;
            default:
                break;
        }
    }
    /**
     * 期间过滤条件
     * @param args
     */
    protected void filterPeriodF7(final BeforeF7SelectEvent args)
    {
        // Shows only periods whose periodtypeid matches the period type currently on the form, and
        // caches that type's name in the page cache under "periodtypename".
        ListShowParameter formShowParameter = (ListShowParameter)args.getFormShowParameter();
        //获取当前界面的期间类型
        DynamicObject data = this.getModel().getDataEntity();
        QFilter calPeriodFilter = new QFilter("periodtypeid", "=", data.getLong("periodtype.id"));
        formShowParameter.getListFilterParameter().setFilter(calPeriodFilter);
        getView().getPageCache().put("periodtypename", data.getString("periodtype.name"));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam)
    {
       
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String)showParam.getCustomParam("openway");
        // Only "1" runs the field checks in originalVerifyQuery; any other value, including "2",
        // returns whatever the subclass's citeVerifyQuery decides.
        if(openWay.equals("1"))
        {
            return this.originalVerifyQuery(queryParam, showParam);
        }
        return this.citeVerifyQuery(queryParam, showParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam)
    {
        super.beforeQuery(queryParam);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String openWay = (String)showParameter.getCustomParam("openway");
        // Display and total settings are added only in direct mode; otherwise the query parameters
        // stay as the superclass prepared them.
        if(openWay.equals("1"))
        {
            this.originaBeforeQuery(queryParam);
        }
    }

    public void packageData(PackageDataEvent packageDataEvent)
    {
        // Only the payroll date and start-pay date cells get a new display value, the year-month
        // text from formatDateField; every other column keeps its default display.
        ReportColumn source = (ReportColumn)packageDataEvent.getSource();
        String fieldKey = source.getFieldKey();
        DynamicObject rowData = packageDataEvent.getRowData();
        //发薪日期处理
        if(fieldKey.equals("hsas_calpayrolltask.payrolldate"))
        {
            packageDataEvent.setFormatValue(this.formatDateField(rowData, "hsas_calpayrolltask.payrolldate", yearMonStr));
        }
        //起薪日期
        else if(fieldKey.equals("hsas_salaryfile.startpaydate"))
        {
            packageDataEvent.setFormatValue(this.formatDateField(rowData, "hsas_salaryfile.startpaydate", yearMonStr));
        }
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        // The property names of the row type are collected once, so each row is touched only for
        // the date columns it actually has; if it has neither, the data is returned unchanged.
        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        Set<String> fields = Sets.newHashSetWithExpectedSize(properties.size());
        properties.forEach(obj -> fields.add(obj.getName()));
        boolean containPayrollDate = fields.contains("hsas_calpayrolltask.payrolldate");
        boolean containStartPayDate = fields.contains("hsas_salaryfile.startpaydate");
        if(!containPayrollDate && !containStartPayDate){
            return;
        }
        for(DynamicObject rowData : data){
            if (containPayrollDate) {
                // The year-month text is written back into the same field, so exported cells match
                // what packageData shows on screen.
                rowData.set("hsas_calpayrolltask.payrolldate", this.formatDateField(rowData, "hsas_calpayrolltask.payrolldate", yearMonStr));
            }
            if (containStartPayDate){
                rowData.set("hsas_salaryfile.startpaydate", this.formatDateField(rowData, "hsas_salaryfile.startpaydate", yearMonStr));
            }
        }
        
    }

    private String formatDateField(DynamicObject rowData, String fieldCode, String formatStr)
    {
        // When StringUtils reports the field text as empty, that text is returned as is; otherwise
        // the field is read as a Date and formatted with formatStr, and a null Date gives a null
        // result.
        String valueStr = rowData.getString(fieldCode);
        if(StringUtils.isEmpty(valueStr))
        {
            return valueStr;
        }
        String result = null;
        Date date = rowData.getDate(fieldCode);
        if(date != null)
        {
            result = SWCDateTimeUtils.format(date, formatStr);
        }
        return result;
    }

    public void propertyChanged(PropertyChangedArgs e)
    {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, and it is used solely as the new value
        // of period.
        Object value = e.getChangeSet()[0].getNewValue();
        DynamicObject data = this.getModel().getDataEntity();
        switch(propertyName)
        {
            case "period":
                this.setDateIsVisible((String)value);
                break;
            case  "belongstartdate":
            case "belongenddate":
                // Both bounds are read from the model rather than the change set, so the
                // comparison also sees the bound that did not change; nothing is checked until
                // both are filled.
                Date belongstartdate = data.getDate("belongstartdate");
                Date belongenddate = data.getDate("belongenddate");
                if(belongstartdate != null && belongenddate != null)
                {
                    compareDate(propertyName, belongstartdate, belongenddate);
                }
				break;
            case "startperiod":
            case "endperiod":
                Date startPeriod = data.getDate("startperiod");
                Date endPeriod = data.getDate("endperiod");
                if(startPeriod != null && endPeriod != null)
                {
                    // Both year-months are moved to the first day of their month, so two days in
                    // the same month never count as reversed, for example an end on day 5 and a
                    // start on day 20.
                    startPeriod = getMonthFirstDay(startPeriod, 0);
                    endPeriod = getMonthFirstDay(endPeriod, 0);
                    // A reversed range only shows a tip; the new value stays in the model, and the
                    // query check in validPeriod rejects it later.
                    compareDate(propertyName, startPeriod, endPeriod);
                }
                break;
            case "periodtype":
                // Changing the period type clears the chosen period, because filterPeriodF7 lists
                // periods by period type.
                this.setValue("calperiod", null);
                break;
            default:
                break;
        }
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt)
    {
        // Splits the summary on ";", replaces the start and end year-month entries with yyyy/MM
        // text built from the filter's startperiod and endperiod dates, and joins the entries
        // again with "; ".
        String[] formatFilterStr = evt.getFormatedFilterString().split(";");
        int len = formatFilterStr.length;
        FilterInfo filterInfo = evt.getFilter();
        // These localized labels are matched by contains against each summary entry to find the
        // entries that need rewriting or counting.
        String startPeroidStr = ResManager.loadKDString("薪资起始年月", "SalarySumFormRpt_7", "swc-hsas-formplugin");
        String endPeroidStr = ResManager.loadKDString("薪资截止年月", "SalarySumFormRpt_8", "swc-hsas-formplugin");
        String calPeroidStr = ResManager.loadKDString("期间", "SalarySumFormRpt_34", "swc-hsas-formplugin").concat("：");
        StringBuilder formatStringBuilder = new StringBuilder();
        // A new SimpleDateFormat is created on every call and shared only within this loop.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
        int calPeroidCount = 0;
        boolean isCount = false;

        for(int i = 0; i < len; ++i)
        {
            String filterStr = formatFilterStr[i];
            if(filterStr.contains(startPeroidStr))
            {
                Date startPeroid = filterInfo.getDate("startperiod");
                filterStr = startPeroidStr + " : " + format.format(startPeroid);
            }
            else if(filterStr.contains(endPeroidStr))
            {
                Date startPeroid = filterInfo.getDate("endperiod");
                filterStr = endPeroidStr + " : " + format.format(startPeroid);
            }
            else if(filterStr.contains(calPeroidStr))
            {
                isCount = true;
            }

            // From the first entry that contains the period label onward, every entry is counted.
            // At the fourth counted entry the trailing "; " is removed, " ... " is appended and
            // the loop stops. With six entries and the period label in the second, the first four
            // entries are kept, followed by " ... ". When the loop ends normally, the text ends
            // with "; ".
            if(isCount && ++calPeroidCount > 3)
            {
                formatStringBuilder = formatStringBuilder.delete(formatStringBuilder.lastIndexOf("; "), formatStringBuilder.length()).append(" ... ");
                break;
            }
            formatStringBuilder = formatStringBuilder.append(filterStr).append("; ");
        }
        evt.setFormatedFilterString(formatStringBuilder.toString());
    }

    protected void originaBeforeQuery(ReportQueryParam queryParam)
    {
        // The display settings for this report type's code are loaded once and the same map goes
        // to addTotalSet and then to addDisplaySet.
        Map<String, Object> displaySetMap = SalaryRptService.getDisplaySetting(this.getView(), this.getSalaryRptTypeEnum().getCode());
        this.addTotalSet(queryParam, displaySetMap);
        this.addDisplaySet(queryParam, displaySetMap);
    }

    /**
     * Its result is what verifyQuery returns for every openway value other than "1".
     */
    protected abstract boolean citeVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam);

    /**
     * Empty here; a subclass overrides it to turn the display settings into query changes.
     */
    protected void addDisplaySet(ReportQueryParam queryParam, Map<String, Object> displaySetMap)
    {
    }

    protected boolean originalVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam)
    {
        // The checks run in a fixed order, org, period, currency, then display scheme, and stop at
        // the first failure, so the user sees one tip at a time. The filter items are added only
        // after all four pass.
        FilterInfo filterInfo = queryParam.getFilter();
        boolean isSuccess = this.validOrg(filterInfo);
        if(!isSuccess)
        {
            return false;
        }
        isSuccess = this.validPeriod(filterInfo);
        if(!isSuccess)
        {
            return false;
        }
        isSuccess = this.validCalCurrency(filterInfo);
        if(!isSuccess)
        {
            return false;
        }
        isSuccess = this.validDisplayScheme(filterInfo);
        if(!isSuccess)
        {
            return false;
        }
        this.addFilterItem(filterInfo, showParam);
        return true;
    }

    protected void addFilterItem(FilterInfo filterInfo, FormShowParameter showParam)
    {
        // Carries the opening mode into the filter and sets both isshowzero and isshownull to TRUE
        // for every query in direct mode.
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        filterInfo.addFilterItem("isshowzero", Boolean.TRUE);
        filterInfo.addFilterItem("isshownull", Boolean.TRUE);
    }

    protected boolean validDisplayScheme(FilterInfo filterInfo)
    {
        // Both failure paths clear the displayscheme field and refresh it on the view, so the
        // invalid choice does not remain on the form.
        if(SWCStringUtils.isEmpty(filterInfo.getString("displayscheme")))
        {
            //未选择显示方案时，清空显示方案
            this.getView().getModel().setValue("displayscheme", null);
            this.getView().updateView("displayscheme");
            this.getView().showTipNotification(ResManager.loadKDString("请选择显示方案。", "SalarySumFormRpt_5", "swc-hsas-formplugin"));
            return false;
        }
        if(!Objects.isNull(filterInfo.getDynamicObject("displayscheme")))
        {
            DynamicObject schemeObj = filterInfo.getDynamicObject("displayscheme");
            // A scheme that is still filled in is looked up by its id; a null lookup result is
            // handled like an empty choice, but with its own tip.
            DynamicObject rptDisplaySchemeObj = SalaryRptService.queryRptDisplaySchemeObj(schemeObj.getLong("id"));
            if(rptDisplaySchemeObj == null)
            {
                //显示方案已被删除时，清空显示方案
                this.getView().getModel().setValue("displayscheme", null);
                this.getView().updateView("displayscheme");
                this.getView().showTipNotification(ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin"));
                return false;
            }
        }
        return true;
    }

    protected boolean validCalCurrency(FilterInfo filterInfo)
    {
        // A currency id of 0 is treated as no currency selected.
        if(filterInfo.getLong("calcurrency") == 0L)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算币种。", "SalarySumFormRpt_56", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 验证期间数据
     * 
     * @param filterInfo
     * @return
     */
    protected boolean validPeriod(FilterInfo filterInfo)
    {
        String period = filterInfo.getString("period");
        if(SWCStringUtils.isEmpty(period))
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择薪资期间。", "SalarySumFormRpt_35", "swc-hsas-formplugin"));
            return false;
        }
        // Each mode checks its own fields: "A" needs both dates with the end not before the start,
        // "B" the same on year-months, and "C" both a period type and a period. Any other
        // non-empty value passes.
        switch(period)
        {
            case "A":
                Date belongStartDate = filterInfo.getDate("belongstartdate");
                Date belongEndDate = filterInfo.getDate("belongenddate");
                if(belongStartDate == null || belongEndDate == null)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资起始日期和薪资截止日期均不能为空。", "SalarySumFormRpt_27", "swc-hsas-formplugin"));
                    return false;
                }
                // Only a strictly earlier end fails, so a start and end on the same day pass.
                if(belongEndDate.before(belongStartDate))
                {
                    // 薪资截止日期不能早于薪资起始日期。
                    this.getView().showTipNotification(ResManager.loadKDString("薪资截止日期不能早于薪资起始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin"));
                    return false;
                }
                break;
			case "B":
                Date starPeriod = filterInfo.getDate("startperiod");
                Date endPeriod = filterInfo.getDate("endperiod");

                if(starPeriod == null || endPeriod == null)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资起始年月和薪资截止年月均不能为空。", "SalarySumFormRpt_2", "swc-hsas-formplugin"));
                    return false;
                }
                //只比较年月,所以该处需要设置为月初
                endPeriod = getMonthFirstDay(endPeriod, 0);
                starPeriod = getMonthFirstDay(starPeriod, 0);
                // After both are moved to the first of their month, any two days in the same month
                // pass, and an end in an earlier month fails.
                if(endPeriod.before(starPeriod))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。", "SalarySumFormRpt_3", "swc-hsas-formplugin"));
                    return false;
                }
                break;
            case "C":
                String periodType = filterInfo.getString("periodtype");
                String calPeriod = filterInfo.getString("calperiod");
                // The filter values are checked as strings, so an unfilled period type or period
                // reads as empty here.
                if(SWCStringUtils.isEmpty(periodType)||SWCStringUtils.isEmpty(calPeriod))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“期间类型”和“期间”。", "SalarySumFormRpt_32", "swc-hsas-formplugin"));
                    return false;
                }
                break;
			default:
                break;       
        }

        return true;
    }

    protected boolean validOrg(FilterInfo filterInfo)
    {
        // The org is checked as a string; an empty value stops the query with a tip.
        if(SWCStringUtils.isEmpty(filterInfo.getString("org")))
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择算发薪管理组织。", "SalarySumFormRpt_1", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }
    
    /**
     * 日期比较
     * @param changedKey
     * @param startDate
     * @param endDate
     * @return
     */
    private boolean compareDate(String changedKey, Date startDate, Date endDate)
    {
        // Only a strictly earlier end date shows a tip, and the wording depends on which bound was
        // just edited; equal dates show nothing. The method returns true in every case.
        if(endDate.before(startDate))
        {
            switch(changedKey)
            {
                case "belongstartdate":
                    this.getView().showTipNotification(ResManager.loadKDString("薪资起始日期不能晚于薪资截止日期。", "SalarySumFormRpt_29", "swc-hsas-formplugin"));
                    break;
                case "belongenddate":
                    this.getView().showTipNotification(ResManager.loadKDString("薪资截止日期不能早于薪资起始日期。", "SalarySumFormRpt_28", "swc-hsas-formplugin"));
                    break;
                case "startperiod":
                    this.getView().showTipNotification(ResManager.loadKDString("薪资起始年月不能晚于薪资截止年月。", "SalarySumFormRpt_9", "swc-hsas-formplugin"));
                    break;
                case "endperiod":
                    this.getView().showTipNotification(ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。", "SalarySumFormRpt_3", "swc-hsas-formplugin"));
                    break;
                default:
                    break;
            }
        }
        return true;
    }
    
    /**
     * 根据薪资期间设置日期类型是否可编辑
     * @param value
     */
    protected void setDateIsVisible(String value)
    {
    	// resetControl gets the controls of the chosen mode in the first array and the rest in the
    	// second. With no period, all six controls go into the second array. A value other than
    	// null, "A", "B" or "C" leaves the controls as they are.
    	if (null==value) {
			this.resetControl(new String[] {  }, new String[] { "belongstartdate", "belongenddate", "startperiod", "endperiod","periodtype","calperiod" });
			return;
		}
        switch(value)
        {
            case "A":
                this.resetControl(new String[] { "belongstartdate", "belongenddate" }, new String[] { "startperiod", "endperiod","periodtype","calperiod" });
                break;
            case "B":
                this.resetControl(new String[] { "startperiod", "endperiod" }, new String[] { "belongstartdate", "belongenddate","periodtype","calperiod" });
                break;
            case "C":
            	this.resetControl(new String[] { "periodtype", "calperiod" }, new String[] { "belongstartdate", "belongenddate", "startperiod", "endperiod" });
            	break;
            default:
                break;
        }
    }
}
