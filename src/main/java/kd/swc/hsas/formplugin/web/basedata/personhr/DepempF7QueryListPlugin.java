/*
 * Sets the filters for a list shown with an administrative organization tree. The constructor
 * passes the parent class an OrgTreeModel built from the administrative structure and main entity
 * definitions. setFilter appends one combined filter that requires iscurrentversion and datastatus
 * to equal "1", and adds an otclassify condition only for the hsas_depempf7querylist bill form. A
 * static block loads two sets of labor relation status ids, one for each period code. getMaxDate
 * is a standalone check of whether a date sits at the system maximum date or the day before it.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeNewList;

/**
 * 部门用工关系F7列表插件
 */
public class DepempF7QueryListPlugin extends SWCAdminOrgTreeNewList implements ItemClickListener {
    private static final Log LOGGER = LogFactory.getLog(DepempF7QueryListPlugin.class);

    private static final String HRPI_PERSONF7QUERYLIST = "hrpi_personf7querylist";
    private static final String HRPI_EMPLOYEEF7QUERYLIST = "hrpi_employeef7querylist";
    // 部门用工关系F7列表
    private static final String HSAS_DEPEMPF7QUERYLIST = "hsas_depempf7querylist";
    private static final String HRPI_DEPPROMEMBERF7LIST = "hrpi_deppromemberf7list";
    private static final String HRPI_EMPLOYEEQUITF7LIST = "hrpi_employeequitf7list";
    private static final String HRPI_EMPLOYEELIST = "hrpi_employeelist";
    private static final String HRPI_LATESTEMPLOYEELIST = "hrpi_latestemployeelist";
    /**
     * Filled once when the class loads, and stays empty if no enabled status matches period code
     * 1010.
     */
    private static final Set<Long> LABORREL_STATUS = new HashSet<>();
    private static final Set<Long> LABORREL_STATUS_STP;

    static {
        // Both lookups share the enable filter, so only enabled statuses are collected by id, and
        // each set stays empty when its lookup returns nothing.
        QFilter qFilter = new QFilter("labrelstatusprd", "=", 1010L);
        // 过滤有效的
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> entityCfMap =
                BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus",
                        "id", new QFilter[] {qFilter, enableFilter});
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            entityCfMap.values().forEach(labrel -> LABORREL_STATUS.add(labrel.getLong("id")));
        }
        //准备业务状态查询可以查询离职与退休员工
        LABORREL_STATUS_STP = new HashSet<>();
        QFilter sFilter = new QFilter("labrelstatusprd", "=", 1020L);
        Map<Object, DynamicObject> stpMap =
                BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus",
                        "id", new QFilter[] {sFilter, enableFilter});
        if (!CollectionUtils.isEmpty(stpMap)) {
            stpMap.values().forEach(labrel -> LABORREL_STATUS_STP.add(labrel.getLong("id")));
        }
    }

    private static final String SEARCH = "search";
    private static final String LIST_MODEL = "listmodel";
    private static final String QUERY_LAST_ONBRD = "querylastonbrd";

    public DepempF7QueryListPlugin() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE,
                Boolean.FALSE.booleanValue()));

    }

    /**
     * Returns true when endDate, after a round trip through format and parse, equals or follows
     * either the system maximum date or the day before it. For a maximum date D, dates D and D-1
     * give true. A null date returns false, and so does any exception, which is logged first.
     */
    public static boolean getMaxDate(Date endDate) {
        if (endDate == null) {
            return false;
        } else {
            try {
                endDate = HRDateTimeUtils.parseDate(HRDateTimeUtils.format(endDate));
                return HRDateTimeUtils.dayAfter(endDate, HRDateTimeUtils.getSysMaxDate())
                        || HRDateTimeUtils.dayAfter(endDate, HRDateTimeUtils.addDay(HRDateTimeUtils.getSysMaxDate(), -1L))
                        || HRDateTimeUtils.dayEquals(endDate, HRDateTimeUtils.getSysMaxDate())
                        || HRDateTimeUtils.dayEquals(endDate, HRDateTimeUtils.addDay(HRDateTimeUtils.getSysMaxDate(), -1L));
            } catch (Exception esc) {
                LOGGER.error("listGetMaxDateError", esc);
                return false;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String listModel = (String)formShowParameter.getCustomParam(LIST_MODEL);
        IListView view = (IListView)this.getView();
        view.getBillFormId();
        //获取上页面传的参数
        String queryLastOnBrd = (String)formShowParameter.getCustomParam(QUERY_LAST_ONBRD);
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)dataEvent.getSource();
        columnDesc.getFieldKey();
    }

    /*
     * 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The custom filter is appended to whatever filters the parent class set, so it narrows
        // those filters rather than replacing them.
        super.setFilter(setFilterEvent);
        QFilter filter = getCustomFilter();
        setFilterEvent.getQFilters().add(filter);
    }

    // 获取自定义过滤条件
    private QFilter getCustomFilter() {
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        // Conditions are chained onto currentFilter, so the method hands back one filter instead
        // of several separate ones.
        currentFilter.and(dataStatusFilter);

        IListView view = (IListView)this.getView();
        String billFormId = view.getBillFormId();
        // Only the hsas_depempf7querylist form gets the otclassify = 1010 condition, and every
        // other bill form keeps just the version and data status checks.
        if (HRStringUtils.equals(HSAS_DEPEMPF7QUERYLIST, billFormId)) {
            Long OTCLASSIFY_1010 = 1010L;
            QFilter otclassifyFilter = new QFilter("otclassify", "=", OTCLASSIFY_1010);
            currentFilter.and(otclassifyFilter);
        }
        return currentFilter;
    }
}
