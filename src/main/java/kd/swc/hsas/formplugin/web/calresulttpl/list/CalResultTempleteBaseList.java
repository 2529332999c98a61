/*
 * Narrows the salary template list's filters by the current user's organisation permission. The
 * framework calls filterContainerInit once to set up the filter panel. It then calls
 * filterColumnSetFilter when a filter is applied and filterContainerBeforeF7Select before a lookup
 * opens. Both later hooks route the two payroll group fields into setOrgAuthorFilter, which
 * appends an org "in" condition to the framework's own filter list.
 */
package kd.swc.hsas.formplugin.web.calresulttpl.list;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 算薪模板列表
 */
public class CalResultTempleteBaseList extends SWCDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(CalResultTempleteBaseList.class);

    public static final String CLOSE_CALL_BACK_ID = "closecaldetailpage";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the first common filter column is inspected, and it is cast to a base data column,
        // so any other column type in that position throws ClassCastException.
        if (commonFilterColumns != null && !commonFilterColumns.isEmpty()) {
            CommonBaseDataFilterColumn filterColumn = (CommonBaseDataFilterColumn) commonFilterColumns.get(0);
            // When that column is the payroll group's organisation name, its default is blanked so
            // the panel opens without a preset organisation.
            if (filterColumn.getFieldName().equals("payrollgroup.org.name")) {
                // 修改过滤器控件默认值
                filterColumn.setDefaultValue("");
            }
        }
    }

    /**
     * 重写了列表上基础资料类型过滤字段的setFilter事件-保证过滤面板上过滤控件的group级别有权限的
     *
     * @param args args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // The id and name variants of the payroll group field both get the same permission filter;
        // all other fields keep only what the parent class added.
        switch (fieldName) {
            case "payrollgroups.fbasedataid.id":
            case "payrollgroups.fbasedataid.name":
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    /**
     * 重写了列表上基础资料类型过滤字段的beforeF7Select事件-保证基础资料F7编辑控件的group级别有权限的
     *
     * @param args args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "payrollgroups.fbasedataid.id":
            case "payrollgroups.fbasedataid.name":
                setOrgAuthorFilter(filters);
                break;
            default:
                break;
        }
    }

    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_calresulttpl", "47150e89000000ac");
        // A null result, or permission over all organisations, adds nothing and leaves the list
        // unrestricted by organisation. Otherwise the condition is appended in place to the
        // caller's list, so it takes effect through the event's own filter collection.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            LOGGER.info("CalResultTempleteBaseList.setOrgAuthorFilter: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
            // 当前登录人所拥有组织权限的算薪表“任职组织”
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilters.add(permFilter);
        }
    }
}
