/*
 * Drives the filter panel of a monthly salary summary report grouped by payroll organization.
 * After binding data, the plugin restores the period lock state, defaults the count structure to
 * "1" and rebuilds the last-level combo from the selected organization. Property changes keep the
 * start and end months, the organization choice and the last-level field consistent. Before a
 * query runs, verifyQuery checks the filters in a fixed order, and beforeQuery then adds total and
 * subtotal settings. formatDisplayFilterField rewrites the period entries of the shown filter text
 * in year/month form.
 */
package kd.swc.hsas.formplugin.web.report;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 算发薪组织工资月汇总  报表列表
 */
public class SalaryDptMonthSumFormRpt extends SalaryRptAbstractForm {

    /** 日志定义 */
    private static final Log LOGGER = LogFactory.getLog(SalaryDptMonthSumFormRpt.class);
    //区域
    private static final String KEY_TYPES = "types";
    /**
     * Period option values read by setPeriodValue and setPeriodStyle: "A" leaves the start and end
     * months for the user to edit, "B" fixes both to the current month and "C" fixes both to the
     * previous month.
     */
    private static final String KEY_CUSTOM = "A";
    private static final String KEY_CURRENT = "B";
    private static final String KEY_LAST = "C";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 页面数据绑定之后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The period value must be non-null here, because setPeriodStyle switches on the string.
        setPeriodStyle((String) getModel().getValue("period"));
        Object countStructure =  getModel().getValue("countstructure");
        // Defaulting to "1" gives the switch below and resetAdminOrgControl a value, and it also
        // makes the administrative organization the active field.
        if (countStructure == null) {
            countStructure = "1";
            getModel().setValue("countstructure", countStructure);
        }
        Object  value = getModel().getValue("adminorg");
        // The assignment just above is always overwritten: "2" reads the attached administrative
        // organization and any other value reads the administrative organization.
        switch ((String)countStructure) {
            case "2":
                value = getModel().getValue("attachadminorg");
                break;
            case "1":
            default:
                value = getModel().getValue("adminorg");
        }
        // Only the combo items are rebuilt here; the start level that setLevel returns is ignored,
        // so a saved last-level value stays as it was.
        if (value instanceof DynamicObject) {
            setLevel((DynamicObject) value);
        }

        // 薪资项目组、发薪核算项目的场景化
        setPayRollGroupAndSalaryItemStyle(value ,"lastlevel");
        resetAdminOrgControl(countStructure);
    }

    /**
     * 值发生改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read, so the new value of a single-field edit drives
        // the switch.
        Object value = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "period":
                setPeriodValue((String) value);
                break;
            case "startperiod":
                // compareDate only shows a tip when the end month is before the start month;
                // neither value is reset.
                compareDate();
                break;
            case "endperiod":
                compareDate();
                break;
            case "adminorg":
            case "attachadminorg":
                // A newly chosen organization rebuilds the level options and preselects its own
                // level, the start of the range. Clearing the organization empties and disables
                // the last-level field.
                if (value instanceof DynamicObject) {
                    getModel().setValue("lastlevel", setLevel((DynamicObject) value));
                    getView().setEnable(Boolean.TRUE,"lastlevel");
                } else if (value == null) {
                    getModel().setValue("lastlevel",null);
                    getView().setEnable(Boolean.FALSE,"lastlevel");
                }
                break;
            case "countstructure":
                resetAdminOrgControl(value);
                break;
            default:
                break;
        }
    }

    private void resetAdminOrgControl(Object value) {
        // With "1" the administrative organization is passed as the first argument to resetControl
        // and the attached organization as the second; "2" reverses them. Other values change
        // nothing.
        switch ((String)value) {
            case "1":
                resetControl(new String[]{"adminorg"},new String[]{"attachadminorg"});
                break;
            case "2":
                resetControl(new String[]{"attachadminorg"},new String[]{"adminorg"});
                break;
            default:
                break;
        }
    }

    /**
     * 根据行政组织ID，获取该组织的层级及其（有权限的）下属组织的最末层级，返回 [起始层级, 最末层级]
     */
    public int[] getOrgLevel(Long id) {
        // The start level comes from the organization's long number. The end level is the deepest
        // level among its sub-organizations. For example, if the organization is at level 3 and
        // its counted sub-organizations are at levels 4 and 5, the method returns [3, 5].
        Map<String,Object> adminOrgDataMap = AdminOrgHelper.getAdminOrgDataMap(id);
        String longNumber = MapUtils.getString(adminOrgDataMap,"longnumber");
        // 当前组织的层级
        int startIndex = AdminOrgHelper.getAdminOrgLevel(longNumber);
        int endIndex = 0;
        Set<Long> adminOrgIds = new HashSet<>(16);
        Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        if (!isSuperUser) {
            // For users who are not super users, only the organizations returned by the permission
            // service for this report's adminorg field are counted.
            adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X",
                "hsas_monthdeptsalsumrptquery", "47150e89000000ac","adminorg");
            LOGGER.info("kd.swc.hsas.formplugin.web.report.SalaryDptMonthSumFormRpt.getOrgLevel:adminOrgIds= {}",JSONObject.toJSONString(adminOrgIds));
        }
        List<Map<String,Object>> list =AdminOrgHelper.getAllSubAdminOrg(id);
        for (Map<String, Object> orgInfo : list) {
            Long orgId = MapUtils.getLong(orgInfo, "orgId");
            // A sub-organization is skipped only for a user who is not a super user and only when
            // the permitted set is non-null. A null set therefore counts every sub-organization.
            if(!isSuperUser && (adminOrgIds!=null && !adminOrgIds.contains(orgId))){
                continue;
            }
            String orglongNumber = MapUtils.getString(orgInfo, "structLongNumber");
            int orgLevel = AdminOrgHelper.getAdminOrgLevel(orglongNumber);
            endIndex = endIndex < orgLevel ? orgLevel : endIndex;
        }
        // If no sub-organization was counted, endIndex is still 0 and is raised to startIndex, so
        // the result is [3, 3] in the example above and the range is never inverted.
        endIndex = endIndex < startIndex ? startIndex : endIndex;
        return new int[] {startIndex, endIndex};
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        String countStructure = filterInfo.getString("countstructure");
        // Checks run in order, and the first failure shows its tip and returns false. The
        // superclass check runs only when all of them pass.
        if(SWCStringUtils.isEmpty(filterInfo.getString("org"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择算发薪管理组织。", "MonthDeptSalarySumFormRpt_4",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // An id of 0 means nothing is selected. Only the organization field that matches the count
        // structure is required.
        if (StringUtils.equals(countStructure,"1") &&filterInfo.getLong("adminorg") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行政组织。", "MonthDeptSalarySumFormRpt_5",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if (StringUtils.equals(countStructure,"2") &&filterInfo.getLong("attachadminorg") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择挂靠行政组织。", "MonthDeptSalarySumFormRpt_10",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // A last level of 0 means it was never chosen, for example because no organization was
        // selected.
        if (filterInfo.getInt("lastlevel") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择最末显示层级。", "MonthDeptSalarySumFormRpt_6",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getLong("calcurrency") == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算币种。", "MonthDeptSalarySumFormRpt_20",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getDate("startperiod") == null || filterInfo.getDate("endperiod") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("薪资起始年月和薪资截止年月均不能为空。", "MonthDeptSalarySumFormRpt_7",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // The check compares full Date values and only runs once the null check above has passed.
        if (filterInfo.getDate("endperiod").before(filterInfo.getDate("startperiod"))) {
            this.getView().showTipNotification(ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。", "MonthDeptSalarySumFormRpt_2",
                    "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if(SWCStringUtils.isEmpty(filterInfo.getString("displayscheme"))){
            // The empty scheme is written back as null and the field is refreshed so that the form
            // matches the filter.
            getView().getModel().setValue("displayscheme", null);
            getView().updateView("displayscheme");
            getView().showTipNotification(ResManager.loadKDString("请选择显示方案。", "SalarySumFormRpt_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        if (!Objects.isNull(filterInfo.getDynamicObject("displayscheme"))) {
            DynamicObject schemeObj = filterInfo.getDynamicObject("displayscheme");
            // A scheme that is still selected but was deleted since then comes back as null from
            // the lookup by id, and it is cleared in the same way.
            DynamicObject rptDisplaySchemeObj = SalaryRptService.queryRptDisplaySchemeObj(schemeObj.getLong("id"));
            if (rptDisplaySchemeObj == null) {
                getView().getModel().setValue("displayscheme",null);
                getView().updateView("displayscheme");
                getView().showTipNotification(ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRpt_6", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * 报表查询之前
     *
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Display settings are looked up by this report type's code after the superclass prepares
        // the query, then turned into total and subtotal settings.
        Map<String, Object> displaySetMap = SalaryRptService.getDisplaySetting(this.getView(), getSalaryRptTypeEnum().getCode());
        addTotalSet(queryParam, displaySetMap);
        addSubTotalSet(queryParam, displaySetMap);
    }


    /**
     * 设置最末显示层级的下拉选择值
     *
     */
    private int setLevel(DynamicObject value) {
        // Fills the last-level combo with every level from start to end inclusive as string items
        // and returns the start level; for example, the range [2, 4] yields "2", "3" and "4". A
        // null value clears the field and the items and returns 0.
        ComboEdit comboEdit = (ComboEdit) getControl("lastlevel");
        if (value == null) {
            getModel().setValue("lastlevel",null);
            comboEdit.setComboItems(null);
            return 0;
        }
        DynamicObject adminOrgValue = (DynamicObject) value;
        // The organization's first property, read as a long, is used as its id.
        int [] index = getOrgLevel(adminOrgValue.getLong(0));
        int startIndexArr = 0;
        int endIndexArr = 1;
        int startIndex = index[startIndexArr];
        int endIndex = index[endIndexArr];
        List<ComboItem> itemList = new ArrayList<>(10);
        for (int curIndex = startIndex; curIndex <= endIndex; curIndex++) {
            String item = curIndex + "";
            itemList.add(new ComboItem(new LocaleString(item), item));
        }
        comboEdit.setComboItems(itemList);
        return startIndex;
    }

    /**
     * 比较日期大小
     */
    private boolean compareDate() {
        Date startPeriod;
        Date endPeriod;
        startPeriod = (Date) getModel().getValue("startperiod");
        endPeriod = (Date) getModel().getValue("endperiod");
        // Returns true when either month is empty and false otherwise; callers ignore the result.
        if (startPeriod == null || endPeriod == null) {
            return true;
        }
        // Both dates are passed through getMonthFirstDay with an offset of 0 before they are
        // compared.
        startPeriod = getMonthFirstDay(startPeriod, 0);
        endPeriod = getMonthFirstDay(endPeriod, 0);
        if(endPeriod.before(startPeriod)){
            this.getView().showTipNotification(ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。","MonthDeptSalarySumFormRpt_2","swc-hsas-formplugin",new Object[0]));
        }
        return false;
    }
    /**
     * 按合计期间类型设置起止年月的值及可编辑状态
     */
    private void setPeriodValue(String period) {
        LocalDate startPeriod = null;
        LocalDate endPeriod = null;
        LocalDate nowDate = LocalDate.now();
        // Subtracting dayOfMonth - 1 days moves to the first of the month: on the 17th, 16 days
        // are subtracted.
        nowDate = nowDate.minusDays(nowDate.getDayOfMonth() - 1);
        switch (period) {
            // Both dates stay null, so the custom option clears the fields for the user to fill
            // in.
            case KEY_CUSTOM:
                break;
            case KEY_CURRENT:
                startPeriod = nowDate;
                endPeriod = nowDate;
                break;
            case KEY_LAST:
                // The first of the previous month is used for both ends, so the range covers
                // exactly one month.
                startPeriod = nowDate.minusMonths(1);
                endPeriod = nowDate.minusMonths(1);
                break;
            default:
                break;
        }
        setPeriodStyle(period);
        // Both values are written between beginInit and endInit, and each field is then refreshed
        // explicitly.
        getModel().beginInit();
        getModel().setValue("startperiod", startPeriod);
        getModel().setValue("endperiod", endPeriod);
        getModel().endInit();
        getView().updateView("endperiod");
        getView().updateView("startperiod");
    }

    /**
     *  薪资项目组、发薪核算项目的场景化
     */
    private void setPayRollGroupAndSalaryItemStyle (Object value , String key) {
        if (value != null) {
            // An empty multi-select collection is treated the same as null.
            if((value instanceof MulBasedataDynamicObjectCollection) && ((MulBasedataDynamicObjectCollection)value).size() == 0) {
                getView().setEnable(Boolean.FALSE,key);
            } else {
                getView().setEnable(Boolean.TRUE,key);
            }
        }
        else {
            getView().setEnable(Boolean.FALSE,key);
        }
    }

    private void setPeriodStyle(String value) {
        switch (value) {
            // The custom option unlocks both month fields. The current and previous options lock
            // them, because setPeriodValue fills them in. Unknown values leave the fields
            // unchanged.
            case KEY_CUSTOM:
                getView().setEnable(Boolean.TRUE, "startperiod");
                getView().setEnable(Boolean.TRUE, "endperiod");
                break;
            case KEY_CURRENT:
                getView().setEnable(Boolean.FALSE, "startperiod");
                getView().setEnable(Boolean.FALSE, "endperiod");
                break;
            case KEY_LAST:
                getView().setEnable(Boolean.FALSE, "startperiod");
                getView().setEnable(Boolean.FALSE, "endperiod");
                break;
            default:
                break;
        }
    }

    /**
     * 过滤条件区域设置，优化时间过滤条件展示形式
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        // 原始的过滤条件，由系统初始化得到
        String[] formatFilterStr = evt.getFormatedFilterString().split(";");
        int len = formatFilterStr.length;
        String startPeroidStr = ResManager.loadKDString("薪资起始年月", "MonthDeptSalarySumFormRpt_18", "swc-hsas-formplugin", new Object[0]);
        String endPeroidStr = ResManager.loadKDString("薪资截止年月", "MonthDeptSalarySumFormRpt_19", "swc-hsas-formplugin", new Object[0]);
        StringBuilder formatStringBuilder = new StringBuilder();
        FilterInfo filterInfo = evt.getFilter();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
        // Entries are split on ";". Any entry that contains the start or end period label is
        // replaced by that label, " : " and the date as yyyy/MM, which drops the day. Every entry
        // is then rejoined with "; ".
        for (int i = 0; i < len; i++) {
            if (formatFilterStr[i].contains(startPeroidStr)) {
                Date startPeroid = filterInfo.getDate("startperiod");
                formatFilterStr[i] = startPeroidStr + " : " + format.format(startPeroid);
            } else if (formatFilterStr[i].contains(endPeroidStr)) {
                Date startPeroid = filterInfo.getDate("endperiod");
                formatFilterStr[i] = endPeroidStr + " : " + format.format(startPeroid);
            }
            formatStringBuilder = formatStringBuilder.append(formatFilterStr[i]).append("; ");
        }
        // 清除末尾的 ; 号
        String formatFilterString = formatStringBuilder.delete(formatStringBuilder.lastIndexOf("; "), formatStringBuilder.length()).toString();
        // The last "; " and everything after it were removed before this point, so the text does
        // not end with a separator.
        evt.setFormatedFilterString(formatFilterString);
    }
}
