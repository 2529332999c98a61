/*
 * Per-person list of calculation detail rows for one calculation record. It hides unrelated
 * toolbar buttons, sorts rows by salary file number and shows or hides a view-detail operation
 * column based on each person's calculation status. buildFilterList feeds both setFilter and the
 * status lookup, so the status map covers the same rows the list shows. beforeBindData fills
 * calPersonRelationMap and packageData reads it for each row. The donothing_viewcalresultform
 * operation checks the user's permission, then opens the result form for the focused row's
 * calculation person.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.CalDetailViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬核算-计算结果（核算明细-单人）列表插件
 * 
 */
public class CalDetailListViewPlugin extends AbstractListPlugin implements FilterContainerInitListener {
    /**
     * Toolbar item keys passed together to setVisible(false) in afterBindData, so adding a key
     * here hides that button on every bind.
     */
    private static final String[] HIDE_BTN =
        {"tblreturn", "tblnew", "baritemap", "tbexport", "tbldel", "tblrefresh"};
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String VIEW_DETAIL_LABEL = "viewdetail";
    
    /**
     * Maps a calculation person id to its calstatus code. It is filled by
     * buildCalPersonIdAndStatusRelation and read for each row in packageData. It is assigned only
     * when both queries return rows, and packageData treats a null or empty map as a reason to
     * hide every view-detail link.
     */
    private Map<Long, String> calPersonRelationMap;

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = getControl("filtercontainerap");
        // Registers this plugin as the filter container's init listener; the filterContainerInit
        // callback below has an empty body.
        filterContainer.addFilterContainerInitListener(this);
        // Registers the bill list as a custom control; viewCalResultForm later fetches the same
        // key through getControl.
        getView().addCustomControls(new String[] {KEY_BILL_LIST_AP});
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {}

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Builds the status map before binding so it is in place when packageData formats each
        // row's view-detail column.
        buildCalPersonIdAndStatusRelation();
    }

    @Override
    public void afterBindData(EventObject e) {
        // 隐藏无关按钮
        this.getView().setVisible(Boolean.FALSE, HIDE_BTN);
    }

    /**
     * 用于特殊处理行上的列超链功能
     *
     * @param packageDataEvent 列表数据包实体
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        if (packageDataEvent.getSource() instanceof ListOperationColumnDesc) {
            ListOperationColumnDesc listOperationColumnDesc = (ListOperationColumnDesc) packageDataEvent.getSource();
            String listKey = listOperationColumnDesc.getKey();
            //查看详情
            if (SWCStringUtils.equals(VIEW_DETAIL_LABEL, listKey)) {
                // For an operation column the format value is its list of link items; hiding the
                // items here affects only the row being packaged.
                List<OperationColItem> operationColItems = (List<OperationColItem>) packageDataEvent.getFormatValue();
                Long calPersonId = packageDataEvent.getRowData().getLong("calpersonid");
                if (calPersonRelationMap == null || calPersonRelationMap.size() == 0) {
                    //未查询到对应信息，隐藏查看详情按钮
                    operationColItems.forEach(operationColItem -> {
                        operationColItem.setVisible(false);
                    });
                } else {
                    // Status is looked up by the row's calpersonid, and a person missing from the
                    // map gets null and loses the link. For example, UNCAL, CALING or PRECAL_ERROR
                    // hide the link, while any other code leaves it visible.
                    String calStatus = calPersonRelationMap.get(calPersonId);
                    if (SWCStringUtils.isEmpty(calStatus)) {
                        //未查询对应信息，隐藏查看详情按钮
                        operationColItems.forEach(operationColItem -> {
                            operationColItem.setVisible(false);
                        });
                        return;
                    }
                    //未核算、核算中、预处理失败：隐藏“查看详情”
                    if (SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calStatus)
                            || SWCStringUtils.equals(CalStateEnum.CALING.getCode(), calStatus)
                            || SWCStringUtils.equals(CalStateEnum.PRECAL_ERROR.getCode(), calStatus)) {
                        operationColItems.forEach(operationColItem -> {
                            operationColItem.setVisible(false);
                        });
                    }
                }
            }
        }
    }

    /**
     * 构建薪酬核算人员与核算状态之间的关系<br/>
     * 1.查询核算人员<br/>
     * 2.构建核算人员与核算状态之间的关系
     */
    private void buildCalPersonIdAndStatusRelation() {
        // Uses the same filters as setFilter, so the persons queried are the ones the list
        // displays.
        List<QFilter> filterList = buildFilterList();
        CalDetailViewHelper calDetailViewHelper = new CalDetailViewHelper();
        //查询核算人员
        DynamicObject[] calPersonArray = calDetailViewHelper.getCalPersonIds(filterList);
        // With no persons found, the map is not assigned, which leads packageData to hide the link
        // on every row.
        if (calPersonArray == null || calPersonArray.length == 0) {
            return;
        }
        List<Long> calPersonIdList = new ArrayList<>(10);
        //遍历查询到的数据，收集核算人员id
        for (DynamicObject dataObj : calPersonArray) {
            Long calPersonId = dataObj.getLong("calpersonid");
            calPersonIdList.add(calPersonId);
        }
        // Collected ids are matched against the id field of the status query; a repeated id only
        // repeats a value in the in clause.
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] relationArray = calDetailViewHelper.getCalPersonAndStatusRelations(filter);
        if (relationArray == null || relationArray.length == 0) {
            return;
        }
        //构建核算人员与核算状态之间的关系
        Map<Long, String> relationMap = new HashMap<>(16);
        // If the same id appears twice, the later status read overwrites the earlier one.
        for (DynamicObject dataObj : relationArray) {
            Long calPersonId = dataObj.getLong("id");
            String calStatus = dataObj.getString("calstatus");
            relationMap.put(calPersonId, calStatus);
        }
        // Replaces any earlier map as a whole once every relation has been read.
        this.calPersonRelationMap = relationMap;
    }

    /**
     * 构建查询的过滤器
     */
    private List<QFilter> buildFilterList() {
        List<QFilter> filterList = new ArrayList<>(10);
        // recordId comes from the opener's custom params; a missing value becomes 0, so the
        // record.id filter is still added and matches id 0.
        Long recordId = (Long) this.getView().getFormShowParameter().getCustomParam("recordId");
        if (recordId == null) {
            recordId = 0L;
        }
        //核算记录ID过滤
        QFilter qFilter = new QFilter("record.id", "=", recordId);
        filterList.add(qFilter);
        //从核算首页跳过来的页面打开方式
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // pageType narrows the rows: success or fail adds a calstatus filter with that enum code,
        // viewPerson adds optional failure filters, and any other value, including null, keeps
        // only the record filter.
        if (SWCStringUtils.equals(pageType, "success")) {
            QFilter statusFilter =
                new QFilter("calstatus", "=", CalStatusEnum.SUCCESS.getCode());
            filterList.add(statusFilter);
        } else if (SWCStringUtils.equals(pageType, "fail")) {
            QFilter statusFilter =
                new QFilter("calstatus", "=", CalStatusEnum.FAIL.getCode());
            filterList.add(statusFilter);
        } else if (SWCStringUtils.equals(pageType, "viewPerson")) {
            // failType and errorElement are added only when non-empty, but failReason is added
            // whenever it is non-null, so an empty string still filters on failmsg equal to empty.
            String failType = (String) this.getView().getFormShowParameter().getCustomParam("failType");
            if (SWCStringUtils.isNotEmpty(failType)) {
                QFilter failTypeFilter = new QFilter("failtype", "=", failType);
                filterList.add(failTypeFilter);
            }
            String errorElement =
                (String) this.getView().getFormShowParameter().getCustomParam("errorElement");
            if (SWCStringUtils.isNotEmpty(errorElement)) {
                QFilter errorElementFilter =
                    new QFilter("errorelement", "=", errorElement);
                filterList.add(errorElementFilter);
            }
            String failReason = (String) this.getView().getFormShowParameter().getCustomParam("failReason");
            if (failReason != null) {
                QFilter failReasonFilter = new QFilter("failmsg", "=", failReason);
                filterList.add(failReasonFilter);
            }
        }
        return filterList;
    }

    /**
     * 设置过滤器
     *
     * @param setFilterEvent 列表过滤器事件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Appends to the filters the event already carries instead of replacing them.
        List<QFilter> filterList = buildFilterList();
        setFilterEvent.getQFilters().addAll(filterList);
    }

    /**
     * 列表按薪资档案编号升序排序
     *
     * @param args 展示列表参数
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        // The sort is set on the list control before its columns are created: salary file number
        // ascending.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.setOrderBy("salaryfile.number asc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Only donothing_viewcalresultform is handled; any other operation key passes through with
        // no extra action.
        switch (opKey) {
            case "donothing_viewcalresultform":
                // 点击“详细信息与结果查看”按钮时，进入“计算结果（核算明细-表）”单据页面
                long userId = RequestContext.get().getCurrUserId();
                // Checks the current user's permission on the hsas_caltabledetailresult form;
                // without it an error notification is shown and nothing opens.
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
                        "hsas_caltabledetailresult", "47150e89000000ac");
                if (!permFlag) {
                    this.getView().showErrorNotification(
                            SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("详细信息与结果查看",
                                    "CalPersonListViewPlugin_2", "swc-hsas-formplugin")));
                    return;
                }
                viewCalResultForm();
                break;
            default:
                break;
        }
    }

    /**
     * 查看对应核算人员的核算结果信息，打开子页面
     */
    private void viewCalResultForm() {
        BillList billList = this.getControl(KEY_BILL_LIST_AP);
        // The focused row, not a checkbox selection, decides which record opens; with no focused
        // row only a tip is shown.
        Object focusPkId = billList.getFocusRowPkId();
        if (focusPkId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "CalDetailListViewPlugin_0", "swc-hsas-formplugin"));
            return;
        }
        // The cast assumes a Long primary key.
        long pkid = (long) focusPkId;
        Long recordId = (Long) this.getView().getFormShowParameter().getCustomParam("recordId");
        CalDetailViewHelper calDetailViewHelper = new CalDetailViewHelper();
        // Fetches the detail row by its pk within the record from the show parameters; if none is
        // found the method returns without a message.
        DynamicObject calDetailObj = calDetailViewHelper.getCalReportInfoById(pkid, recordId);
        if (calDetailObj == null) {
            return;
        }
        //获取核算记录中的核算人员信息(核算人员ID)
        Long calPersonId = calDetailObj.getLong("calpersonid");
        // The target form receives the row's calpersonid as the string custom param pkId and opens
        // read-only in a new main tab.
        FormShowParameter parameter = new FormShowParameter();
        //设置打开的子页面标识
        parameter.setFormId("hsas_caltabledetailresult");
        //将核算人员id传入到子页面
        parameter.setCustomParam("pkId", String.valueOf(calPersonId));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}
