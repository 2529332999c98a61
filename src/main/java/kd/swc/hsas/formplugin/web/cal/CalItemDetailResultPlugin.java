/*
 * Builds a read-only view of one calculated payroll person's results, grouped by item kind, and
 * opens related detail pages from its rows. beforeBindData loads the hsas_calperson row named by
 * the pkId show parameter and stores the task, person and salary file ids and the post-calculation
 * scheme flags in the page cache. It then fills the header, the message grid and four result
 * grids, each through a factory that turns the stored result table into DTO rows. afterBindData
 * hides operation columns the user has no right to, and afterDoOperation reads the cached ids back
 * to open budget result, business data or attendance pages, so those cache entries must be written
 * before any operation runs.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.itemresult.AccDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BcDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BsItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SlItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SpItemResultFactory;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
* @Description:核算结果——按项目查看
*/
public class CalItemDetailResultPlugin extends SWCCoreBaseBillEdit {

    /**
     * Key of the message-record grid, which buildMessageEntry refills with calmessage ids and
     * hideMessageEntry hides through its panel.
     */
    private static final String CALMESSAGEENTRY = "calmessageentry";
    private static Log log = LogFactory.getLog(CalItemDetailResultPlugin.class);

    /**
     * 薪酬核算结果——薪酬项目
     */
    private final static  String HSAS_CALTABLEENTRY = "hsas_caltableentry";

    /**
     * 薪酬核算结果——预算项目  hsas_calaccentry
     */
    private final static  String HSAS_CALACCENTRY = "hsas_calaccentry";
    /**
     * 薪酬核算结果——业务数据  hsas_calbsentry
     */
    private final static  String HSAS_CALBSENTRY = "hsas_calbsentry";
    /**
     * 薪酬核算结果-薪资项目(基础项目C&S)和福利项目P
     */
    private final static  String HSAS_CALOHTERENTRY = "hsas_calohterentry";

    /**
     * States that make initBaseInfo show the in-progress status label; a state in neither set
     * shows the plain status label.
     */
    private final static Set<String> CALING_STATUS = new HashSet<>(4);

    /**
     * States that make initBaseInfo show the failure status label; this set is tested before
     * CALING_STATUS, so a code in both would show as failed.
     */
    private final static Set<String> FAIL_STATUS = new HashSet<>(6);

    static {
        // Both sets are filled once at class load and are only read afterwards in this class.
        CALING_STATUS.add(CalStateEnum.PRECAL_CALED.getCode());
        CALING_STATUS.add(CalStateEnum.TAX_CALED.getCode());
        CALING_STATUS.add(CalStateEnum.APPROVALING.getCode());
        CALING_STATUS.add(CalStateEnum.WAIT_APPROVALED.getCode());

        FAIL_STATUS.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.PULLTAX_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.CANCELCAL_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.TAXCAL_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.APPROVALED_NOT_PASS.getCode());
    }
    /**
     * Value of the bizitem attitemtype field that selects the summary relation entities and the
     * summary result form in openAttBizDataList; any other value takes the detail path.
     */
    public final static String ATTITEMTYPE_SUMMARY = "1";  // 汇总项目
    public final static String ATTITEMTYPE_DETAIL = "0";  /*明细项目*/


    /**
     * When the person row is gone, this shows an error on the parent view, pushes that action to
     * the parent and closes the page without writing any cache entry. Otherwise the order matters:
     * the cache entries are written first because later handlers read them, and initBaseInfo must
     * run before initEntry because it returns the calculation rule that initEntry hands to the
     * factories.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 数据
        DynamicObject calPerson = initData();

        // null here means the pkId parameter matches no hsas_calperson row.
        if (Objects.isNull(calPerson)) {
            IFormView parentView = this.getView().getParentView();
            if (Objects.nonNull(parentView)) {
                parentView.showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1",
                        "swc-hsas-formplugin", new Object[0]));
                // The notification was raised on the parent view, so its action has to be sent to
                // that view explicitly for the client to show it.
                this.getView().sendFormAction(parentView);
            }
            // 关闭当前页面
            this.getView().close();
            return;
        }

        // 获取核算后方案是否计算业务数据
        Long senceId = calPerson.getLong("caltask.payrollscenev.id");

        // A missing scene or scheme leaves both isNoCount entries out of the cache, which later
        // makes the business data and attendance links report that the data no longer exists.
        DynamicObject schemeAfterCalObj = getSceneSchemeAfterCalObj(senceId);

        // The flags are stored as "1" or "0" because the page cache holds strings; getBsCalRelData
        // and openAttBizDataList compare them against "1".
        if (Objects.nonNull(schemeAfterCalObj)) {
            // 核算后方案
            this.getView().getPageCache().put("isNoCountBizData",
                    schemeAfterCalObj.getBoolean("nocountbizdata") ? "1" : "0");
            this.getView().getPageCache().put("isNoCountAtt",
                    schemeAfterCalObj.getBoolean("nocountatt") ? "1" : "0");
        }
        // These ids are read back with Long.valueOf when detail pages open, so they are stored as
        // plain numeric strings.
        long taskId = calPerson.getLong("caltask.id");
        this.getView().getPageCache().put("calTaskId", String.valueOf(taskId));
        this.getView().getPageCache().put("calPersonId", String.valueOf(calPerson.getLong("id")));
        this.getView().getPageCache().put("salaryFileId", String.valueOf(calPerson.getLong("salaryfile.id")));
        // An isCalResult of "0" makes setOperationColumnByPerm hide both link columns without any
        // permission check.
        this.getView().getPageCache().put("isCalResult", calPerson.getBoolean("iscalresult") ? "1" : "0");
        // 核算结果
        DynamicObject calTable = initCalTable(calPerson);
        // 薪资组
        DynamicObject payrollgrpv = initPayrollgrpv(calPerson);

        // 初始化tab页
        initTab(calPerson);

        // 核算规则
        DynamicObject calRule = initBaseInfo(calPerson, calTable, payrollgrpv);

        /**
         * 消息记录
         */
        initOutputMessageEntry(calPerson);

        // 结果分录
        initEntry(calPerson, calTable, payrollgrpv, calRule);
    }

    // 初始化消息记录分录
    private void initOutputMessageEntry(DynamicObject calPerson) {
        // Finds the messages of the most recent type-1 calculation record for this person in three
        // queries: the task's records, then their details for this person newest first, then the
        // messages of that detail's record in index order. An empty result at any step hides the
        // message panel instead of filling the grid.
        Long calPersonId = calPerson.getLong("id");
        Long calTaskId = calPerson.getLong("caltask.id");
        // 查分类型为1的核算记录
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        QFilter filter = new QFilter("caltask.id","=",calTaskId);
        filter.and("optype","=","1");

        // Only ids are read because they feed the record filter of the next query.
        DynamicObjectCollection calRecordList = helper.queryOriginalCollection("id",new QFilter[]{filter});
        if(calRecordList.size() == 0){
            hideMessageEntry();
            return;
        }

        Set<Long> calRecordIdSet = calRecordList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // 查出所有核算记录关联的核算明细，根据修改时间倒序排
        helper.setEntityName("hsas_caldetail");
        filter = new QFilter("record.id","in",calRecordIdSet);
        filter.and("calpersonid","=",calPersonId);

        // Ordering by modifytime descending puts the most recently changed detail at position 0;
        // its record id alone selects the messages.
        DynamicObjectCollection calDetailList = helper.queryOriginalCollection("id,record.id",new QFilter[]{filter},"modifytime desc");

        if(calDetailList.size() == 0){
            hideMessageEntry();
            return;
        }

        // 取出最新的那一个核算记录的核算明细
        DynamicObject newDetail = calDetailList.get(0);

        // 根据核算记录ID和核算人员ID查出获取消息记录
        helper.setEntityName("hsas_calmessage");
        filter = new QFilter("record.id","=",newDetail.getLong("record.id"));
        filter.and("calpersonid","=",calPersonId);

        // index ascending keeps the messages in the order they were written for that record.
        DynamicObjectCollection messageList = helper.queryOriginalCollection("id",new QFilter[]{filter},"index asc");

        if(messageList.size() == 0){
            hideMessageEntry();
            return;
        }

        // 构造消息记录分录数据
        buildMessageEntry(messageList);

    }

    /**
     * Replaces the message grid with one row per message id, in the order given. beginInit and
     * endInit wrap the delete and the batch create so the rows load as initial data, and
     * updateView sends them to the client; every grid writer below follows the same pattern.
     */
    private void buildMessageEntry(DynamicObjectCollection messageList) {
        TableValueSetter setter = new TableValueSetter();
        setter.addField("calmessage");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (DynamicObject message : messageList) {
            setter.addRow(new Object[]{message.getLong("id")});
        }
        model.deleteEntryData(CALMESSAGEENTRY);
        model.batchCreateNewEntryRow(CALMESSAGEENTRY, setter);
        model.endInit();
        this.getView().updateView(CALMESSAGEENTRY);
    }

    private void hideMessageEntry() {
        // flexpanelap2 contains the message grid, so hiding it removes the whole message section
        // when there is nothing to show.
        this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap2"});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Runs after binding because it walks the business data grid rows that initEntry created
        // in beforeBindData.
        setOperationColumnByPerm();
    }

    /**
     * 按照业务数据、预算项目的权限，隐藏核算结果上的操作列
     */
    private void setOperationColumnByPerm() {
        // When the person has no calculation result, both link columns are hidden and no
        // permission is checked.
        String isCalResult = this.getView().getPageCache().get("isCalResult");
        if (SWCStringUtils.equals(isCalResult, "0")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"accoperation"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bizdataoperation"});
            return;
        }

        long userId = RequestContext.get().getCurrUserId();
        // Each hasPerm call checks the current user against the same two fixed strings for one
        // entity; budget results and the two kinds of business data are checked separately.
        boolean accPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_accresult",
                "47150e89000000ac");
        if (!accPermFlag) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"accoperation"});
        }
        boolean recurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
                "hsas_recurbizdata", "47150e89000000ac");
        boolean nonRecurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
                "hsas_nonrecurbizdata", "47150e89000000ac");
        // With rights to both recurring and non-recurring data every row keeps its view link, so
        // no per-row work is needed.
        if (recurBizDataPermFlag && nonRecurBizDataPermFlag) {
            return;
        }
        // targetCycle is the bizitem cycle the user may still view: "1" for recurring, "0" for
        // non-recurring, matching the cycle test in openBizDataListPage; with neither right the
        // whole column is hidden.
        String targetCycle;
        if (recurBizDataPermFlag) {
            targetCycle = "1";
        } else if (nonRecurBizDataPermFlag) {
            targetCycle = "0";
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bizdataoperation"});
            return;
        }

        EntryGrid bizDataGrid = (EntryGrid) this.getView().getControl(HSAS_CALBSENTRY);

        List<String> operationKeys = new ArrayList<>(1);
        operationKeys.add("viewbizdata");

        // 取业务项目周期，区分循环和不循环业务数据，进行业务数据操作列显示控制
        DynamicObject[] datas = bizDataGrid.getEntryData().getDataEntitys();

        // Hides the link row by row; for example, with only recurring rights a row whose
        // bizitem.cycle is "0" loses its viewbizdata item while rows with "1" keep it.
        for (int index = 0; index < datas.length; index++) {
            DynamicObject data = datas[index];
            // 周期与有权限的业务数据不一致时隐藏查看操作
            if (! SWCStringUtils.equals(targetCycle, data.getString("bizitem.cycle"))) {
                bizDataGrid.hideOperateItems("bizdataoperation", index, operationKeys);
            }
        }
        // The grid is refreshed so the hidden operation items take effect on the client.
        this.getView().updateView(HSAS_CALBSENTRY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Both link operations act on the grid's current row, so the click must have made that row
        // current.
        int index;
        DynamicObject entry = null;
        DynamicObject obj = null;
        switch(args.getOperateKey()) {
            // 查看预算结果详细页
            case "viewaccdetail":
                index = this.getModel().getEntryCurrentRowIndex(HSAS_CALACCENTRY);
                entry = this.getModel().getEntryRowEntity(HSAS_CALACCENTRY, index);
                // A row without a budget item does nothing when clicked.
                obj = entry.getDynamicObject("accdata");
                if (!Objects.isNull(obj)) {
                    openAccResultDetailPage(obj.getLong("id"));
                }
                break;
            // 查看业务数据列表页或考勤结果
            case "viewbizdata":
                index = this.getModel().getEntryCurrentRowIndex(HSAS_CALBSENTRY);
                entry = this.getModel().getEntryRowEntity(HSAS_CALBSENTRY, index);

                obj = entry.getDynamicObject("bizitem");
                // bizitemtype tells openBizDataListPage whether the row is an hsbs_bizitem or an
                // attendance item, and the row's start and end dates are passed on as the period
                // to show.
                String bizItemType = entry.getString("bizitemtype");
                Date startDate = entry.getDate("bsstartdate");
                Date endDate = entry.getDate("bsenddate");
                if (!Objects.isNull(obj)){
                    openBizDataListPage(obj.getLong("id"),bizItemType, startDate, endDate);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the budget result for this task, person and budget item in two queries: the
     * person's hsas_accdetails rows give candidate accresult ids, and hsas_accresult narrows them
     * to the one whose acc matches accId. With no match it shows the data-no-longer-exists error
     * instead of opening a page.
     */
    private void openAccResultDetailPage(long accId) {
        // 从核算个人的预算核算详情查询预算核算结果ID
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter accDetailFilter = new QFilter("caltask.id", "=",
                Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        accDetailFilter
                .and(new QFilter("calPersonId", "=", Long.valueOf(this.getView().getPageCache().get("calPersonId"))));
        DynamicObjectCollection accDetails = helper.queryOriginalCollection("caltask.id,calpersonid,accresult.id",
                new QFilter[] {accDetailFilter});
        List<Long> accResultIdList = accDetails.stream().map(accDetail -> accDetail.getLong("accresult.id"))
                .collect(Collectors.toList());

        // 预算核算结果中查询对应的核算结果数据
        helper.setEntityName("hsas_accresult");
        // An empty candidate list simply finds no row here, which leads to the error branch below.
        QFilter accResultFilter = new QFilter("id", "in", accResultIdList);
        accResultFilter.and(new QFilter("acc.id", "=", Long.valueOf(accId)));
        DynamicObject accResult = helper.queryOriginalOne("id", new QFilter[] {accResultFilter});

        if (accResult == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 打开预算结果详细页
        FormShowParameter showParameter = new FormShowParameter();
        // The detail form opens in a new main tab in view mode, keyed only by the resolved result
        // id.
        showParameter.setFormId("hsas_accresultdetailinfo");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("accResultId", accResult.getLong("id"));
        showParameter.setCustomParam("pageType", "view");
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the data behind a business data row. The item's cycle and attitemtype are reloaded
     * from hsbs_bizitem; items of type hsbs_bizitem go to recurring or non-recurring data lists,
     * any other type to the attendance path. Non-recurring data tied to data records opens the
     * record list form instead of the bill list.
     */
    private void openBizDataListPage(long bizItemId,String bizItemType, Date startDate, Date endDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObject bizItem = helper.queryOriginalOne("cycle, attitemtype",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(bizItemId))});
        if (bizItem == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 查看业务数据或查看考勤结果
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // bos_list with a bill form id set in each branch shows a list of that entity, and
        // filterIdList restricts it to the ids found.
        showParameter.setFormId("bos_list");

        if ("hsbs_bizitem".equals(bizItemType)) {

            // 核算个人关联的业务数据
            // 按核算后方案是否计算业务数据查询关联数据
            DynamicObjectCollection allBizDataRels = getBsCalRelData(bizItemId,bizItem,showParameter);
            // null means the isNoCountBizData flag was never cached, which is reported the same
            // way as missing data.
            if (allBizDataRels == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // 从核算结果中查询对应的业务数据
            List<Long> allBizDataIdList = allBizDataRels.stream()
                    .map(allBizDataRel -> allBizDataRel.getLong("bizdataid")).collect(Collectors.toList());
            // The relation rows are not filtered by item, so the bizitem condition here keeps only
            // this item's data.
            QFilter bizDataFilter = new QFilter("id", "in", allBizDataIdList);
            bizDataFilter.and(new QFilter("bizitem.id", "=", Long.valueOf(bizItemId)));
            // Cycle "1" selects recurring data, opened directly as a filtered list.
            if (SWCStringUtils.equals(bizItem.getString("cycle"), "1")) {
                // 循环
                SWCDataServiceHelper bsDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
                showParameter.setBillFormId("hsas_recurbizdata");
                DynamicObjectCollection bizDatas = bsDataHelper.queryOriginalCollection("id,bizitem.id",
                        new QFilter[] {bizDataFilter});
                if (CollectionUtils.isEmpty(bizDatas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的前端业务数据。", "CalItemDetailResultPlugin_3", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                List<Long> bizDataIdList = bizDatas.stream().map(bizData -> bizData.getLong("id"))
                        .collect(Collectors.toList());

                // 打开业务数据列表
                showParameter.setCustomParam("filterIdList", bizDataIdList);
                this.getView().showForm(showParameter);
            } else {
                // 不循环
                SWCDataServiceHelper nonRecurBsDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
                showParameter.setBillFormId("hsas_nonrecurbizdata");
                // bizdatarecord is read as well to choose between the plain list and the record
                // list.
                DynamicObjectCollection bizDatas = nonRecurBsDataHelper.queryOriginalCollection("id,bizitem.id,bizdatarecord",
                        new QFilter[] {bizDataFilter});

                if (CollectionUtils.isEmpty(bizDatas)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的前端业务数据。", "CalItemDetailResultPlugin_3", "swc-hsas-formplugin", new Object[0]));
                    return;
                }

                // Only positive record ids count; null or 0 means the data row has no record.
                Set<Long> bizDataRecordIdSet = new HashSet<Long>(16);
                for (DynamicObject bizDataObj : bizDatas) {
                    Long bizDataRecordId = bizDataObj.getLong("bizdatarecord");
                    if (bizDataRecordId != null && bizDataRecordId > 0) {
                        bizDataRecordIdSet.add(bizDataRecordId);
                    }
                }
                log.info("calItemDetailResultPlugin bizDataRecordIdSet is:{}", bizDataRecordIdSet);
                // With no record id the non-recurring list opens like the recurring one, plus the
                // row period formatted as yyyy-MM-dd when both dates are present.
                if (bizDataRecordIdSet.size() == 0) {
                    List<Long> bizDataIdList = bizDatas.stream().map(bizData -> bizData.getLong("id"))
                            .collect(Collectors.toList());
                    // 打开业务数据列表
                    showParameter.setCustomParam("filterIdList", bizDataIdList);
                    if(startDate != null && endDate != null){
                        showParameter.setCustomParam("startDate",
                                SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                        showParameter.setCustomParam("endDate",
                                SWCDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                    }
                    this.getView().showForm(showParameter);
                    return;
                }

                // 跳转新的业务数据查看列表
                SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");

                // 薪资档案
                Long salaryFileId = Long.valueOf(this.getView().getPageCache().get("salaryFileId"));
                log.info("calItemDetailResultPlugin new salaryFileId is:{}", salaryFileId);
                // Records are limited to this person's salary file, taken from the salaryFileId
                // cache entry.
                QFilter bizDataRecordFilter = new QFilter("id", "in", bizDataRecordIdSet);
                bizDataRecordFilter.and("salaryfile.id", "=", salaryFileId);
                // 取第一条业务数据记录的业务数据组
                DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("bizdataaccesstpl",
                        new QFilter[] {bizDataRecordFilter});
                // The first matching record's access template id becomes the bizitemgroup
                // parameter; 0 means none was found and the parameter is left out.
                long bizItemGroupId = 0L;
                if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                    bizItemGroupId = bizDataRecordArray[0].getLong("bizdataaccesstpl.id");
                }
                log.info("calItemDetailResultPlugin bizItemGroupId is:{}", bizItemGroupId);
                // 跳转到前端业务数据表
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_bizdatarecordlist");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (bizItemGroupId != 0) {
                    formShowParameter.setCustomParam("bizitemgroup", bizItemGroupId);
                }
                if (salaryFileId != null && salaryFileId != 0) {
                    formShowParameter.setCustomParam("salaryFileId", salaryFileId);
                }
                // The ids are passed as the Set's toString text, for example "[101, 102]", not as
                // a list object.
                formShowParameter.setCustomParam("bizDataRecordIds", bizDataRecordIdSet.toString());
                this.getView().showForm(formShowParameter);
            }
        } else {
            // 核算个人关联的考勤业务数据
            openAttBizDataList(bizItemId,startDate,endDate,bizItem,showParameter);
        }
    }

    /**
     * 业务数据查询核算项目关联明细数据
     */
    private DynamicObjectCollection getBsCalRelData(long bizItemId, DynamicObject bizItem,
            ListShowParameter showParameter) {
        // Picks one of four relation entities by item cycle and the cached isNoCountBizData flag:
        // recurring uses hsas_calbsnocntrel when the flag is "1", else hsas_calbizdatarel;
        // non-recurring uses hsas_noncalbsnocntrel or hsas_calnonbizdatarel. It returns that
        // entity's rows for the cached task and person, or null when the flag is missing.
        SWCDataServiceHelper bsDataRelHelper = null;
        // 获取核算后方案是否计算业务数据
        showParameter.setCustomParam("bizItemId", bizItemId);
        String isNoCountBizData = this.getView().getPageCache().get("isNoCountBizData");
        if (SWCStringUtils.isEmpty(isNoCountBizData)) {
            return null;
        }
        if (SWCStringUtils.equals(bizItem.getString("cycle"), "1")) {
            // 循环
            if ("1".equals(isNoCountBizData)) {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
            } else {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
            }
        } else {
            // 不循环
            if ("1".equals(isNoCountBizData)) {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
            } else {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
            }
        }
        QFilter calBizRelFilter = new QFilter("caltask.id", "=",
                Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        Long calPersonId = Long.valueOf(this.getView().getPageCache().get("calPersonId"));
        calBizRelFilter.and(new QFilter("calpersonid", "=", calPersonId));

        return bsDataRelHelper.queryOriginalCollection("bizdataid,caltask.id,calpersonid",
                new QFilter[] {calBizRelFilter});
    }

    /**
     * Attendance counterpart of the business data path: attitemtype "1" uses the summary relation
     * entities and the hsas_attbssumresult bill form, any other value the detail ones and
     * hsas_attbsdetailresult; isNoCountAtt "1" picks the no-count variant in each branch. A
     * missing flag shows the data-no-longer-exists error before any query.
     */
    private void openAttBizDataList(long bizItemId,Date startDate, Date endDate, DynamicObject bizItem,ListShowParameter showParameter) {
        String attItemType = bizItem.getString("attitemtype");
        String isNoCountAtt = this.getView().getPageCache().get("isNoCountAtt");
        if (SWCStringUtils.isEmpty(isNoCountAtt)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        SWCDataServiceHelper attBsHelper = null;
        if (ATTITEMTYPE_SUMMARY.equals(attItemType)) {

            if ("1".equals(isNoCountAtt)) {
                attBsHelper = new SWCDataServiceHelper("hsas_calattnocntrel");
            } else {
                attBsHelper = new SWCDataServiceHelper("hsas_calattbizdatarel");
            }
            showParameter.setBillFormId("hsas_attbssumresult");
            showParameter.setCustomParam("formId", "hsas_attbizdatasummary");
        } else {
            // 若为明细项目，处理打开下一级页面
            if ("1".equals(isNoCountAtt)) {
                attBsHelper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
            } else {
                attBsHelper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
            }
            showParameter.setBillFormId("hsas_attbsdetailresult");
            showParameter.setCustomParam("formId", "hsas_attbizdatadetail");
        }
        DynamicObjectCollection allBizDataRels = queryAttCalRelData(bizItemId,attBsHelper);

        // Ids go into a set so one data id linked by several relation rows counts once.
        Set<Long> attBizDataIdSet = allBizDataRels.stream()
                .map(allBizDataRel -> allBizDataRel.getLong("attbizdataid")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(attBizDataIdSet)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的考勤业务数据。", "CalItemDetailResultPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The ids and both dates are passed Base64-serialized, so the opened form reads them back
        // by deserializing.
        showParameter.setCustomParam("attBizDataIds",
                SerializationUtils.serializeToBase64(attBizDataIdSet));

        showParameter.setCustomParam("startDate", SerializationUtils.serializeToBase64(startDate));
        showParameter.setCustomParam("endDate", SerializationUtils.serializeToBase64(endDate));
        this.getView().showForm(showParameter);
    }

    private DynamicObjectCollection queryAttCalRelData(long bizItemId, SWCDataServiceHelper attBsHelper) {
        // Unlike getBsCalRelData this query also filters by attbizitem, so only rows for the
        // clicked item come back.
        QFilter calBizRelFilter = new QFilter("caltask.id", "=",
                Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        Long calPersonId = Long.valueOf(this.getView().getPageCache().get("calPersonId"));
        calBizRelFilter.and("calpersonid", "=", calPersonId);
        calBizRelFilter.and("attbizitem.id", "=", Long.valueOf(bizItemId));

        return attBsHelper.queryOriginalCollection("attbizdataid",
                new QFilter[] {calBizRelFilter});
    }

    /**
     * Follows the payroll scene to its post-calculation scheme and returns the first scheme row
     * with its three no-count flags, or null when either lookup finds nothing. beforeBindData uses
     * the result to fill the isNoCount cache entries.
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "=", sceneId);
        DynamicObject sceneObj = helper.queryOne("schemeaftercal.id", new QFilter[] {filter});

        if (Objects.isNull(sceneObj)) {
            return null;
        }
        long schemeAfterCalId = sceneObj.getLong("schemeaftercal.id");

        // 查询核算后方案是否计算业务数据
        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id", "=", schemeAfterCalId);
        String fields = "nocountbizdata,nocountsinsur,nocountatt";
        // The scheme is read as a plain collection and only its first row is used.
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (SWCListUtils.isEmpty(schemeAfterCalObjs)) {
            return null;
        }
        return schemeAfterCalObjs.get(0);
    }

    /**
     * 从页面参数中获取核算个人ID，并查询核算个人数据
     */
    private DynamicObject initData() {
        // pkId已经转换位calPersonId,查询核算个人数据
        Long calTableId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("pkId"));
        // The pkId custom parameter holds the calperson id as a String; the selected fields
        // include the caltask and salaryfile references that beforeBindData and initBaseInfo read
        // through dotted paths.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String selectField = "id,name,caltask,salaryfile,calresultid,calstatus,iscalresult,isproration,caltask.payrollscenev.id";
        return helper.queryOne(selectField, calTableId);
    }

    /**
     * 查询本次核算结果
     */
    private DynamicObject initCalTable(DynamicObject calPerson) {
        // calresultid on the person points to the hsas_caltable row; a null result makes
        // initBaseInfo skip the salary totals and initEntry return without filling any result
        // grid.
        Long calTableId = calPerson.getLong("calresultid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        return helper.queryOne(
                "salaryitem,datasource,isnull,numvalue,datevalue,textvalue,calamountvalue,resultcover,slprorationindex,slstartdate,slenddate,proportion",
                calTableId);
    }

    private DynamicObject initPayrollgrpv(DynamicObject calPerson) {
        // Loads the payroll group version from the task; its currency gives the amount precision
        // used by initBaseInfo and every factory in initEntry.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        return helper.loadSingle(calPerson.getLong("caltask.payrollgroupv.id"));
    }

    private void initTab(DynamicObject calPerson) {
        // The tab title is the localized prefix, a spaced dash and the person name, replacing the
        // whole tab text.
        String tabPrefix = ResManager.loadKDString("核算结果", "CalItemDetailResultPlugin_2", "swc-hsas-formplugin", new Object[0]);
        String salaryFileName = calPerson.getString("name");
        String showName = tabPrefix + " - " + salaryFileName;
        UpdateTabNameHelper.updateTabNameByWholeValue(this.getView(),showName);
    }

    /**
     * 汇总栏位信息
     */
    private DynamicObject initBaseInfo(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv) {
        // Fills the header fields and the status label, then loads the calculation rule and shows
        // total and net salary from the result table. Returns the rule for initEntry, or null when
        // the payroll group or rule is missing; with no result table it still returns the rule but
        // sets no amounts.
        Long salaryFileId = calPerson.getLong("salaryfile.id");
        String personName = calPerson.getString("name");
        String calState = calPerson.getString("calstatus");
        this.getModel().setValue("salaryfile", salaryFileId);
        this.getModel().setValue("personname", personName);
        this.getModel().setValue("calstatus", calState);
        this.getModel().setValue("filenumber", calPerson.getString("salaryfile.number"));

        Label calStatusLabel;
        // Exactly one of the three status labels stays visible, and the chosen label receives the
        // state text.
        if (FAIL_STATUS.contains(calState)) {
            calStatusLabel = (Label)this.getControl("failstatuslabel");
            this.getView().setVisible(Boolean.FALSE, new String[]{"calingstatuslabel", "calstatuslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"failstatuslabel"});
        } else if (CALING_STATUS.contains(calState)) {
            calStatusLabel = (Label)this.getControl("calingstatuslabel");
            this.getView().setVisible(Boolean.FALSE, new String[]{"failstatuslabel", "calstatuslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"calingstatuslabel"});
        } else {
            calStatusLabel = (Label)this.getControl("calstatuslabel");
            this.getView().setVisible(Boolean.FALSE, new String[]{"calingstatuslabel", "failstatuslabel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"calstatuslabel"});
        }
        // The label text is the CalStateEnum description of the stored state code.
        calStatusLabel.setText(CalStateEnum.getDesc(calState));

        // Read before the payroll group check, but only used once the group is known to exist.
        Long calRuleId = calPerson.getLong("caltask.calrulev.id");
        if (Objects.isNull(payrollgrpv)) {
            return null;
        }
        DynamicObject calCurrency = payrollgrpv.getDynamicObject("currency");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRule = helper
                .queryOne("totalsalary,netsalary,salaryitem.id,datasource,isconvert,customprorationrule.dataprecision.id", calRuleId);
        if (Objects.isNull(calRule)) {
            return null;
        }
        Long totalSalaryId = calRule.getLong("totalsalary.id");
        Long netSalaryId = calRule.getLong("netsalary.id");

        if (calTable == null) {
            return calRule;
        }
        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        for (DynamicObject entry : salaryItemResults) {
            // Only rows with proration index 0 feed the totals, so prorated segment rows do not
            // overwrite the whole-period value.
            if (entry.getInt("slprorationindex") != 0){
                continue;
            }
            Long salaryItemId = entry.getLong("salaryitem.id");
            // One entry can match both the total and the net item; each check sets its own field
            // independently.
            if (totalSalaryId.equals(salaryItemId)) {
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                // The amount is rounded to the currency's amtprecision with the item's rounding
                // mode; for example 1234.565 at precision 2 gives 1234.57 under HALF_UP and
                // 1234.56 under DOWN.
                BigDecimal calAmount = calamountvalue.setScale(calCurrency.getInt("amtprecision"), getRoundingMode(dataroundId));
                this.getModel().setValue("totalsalary", calAmount);
            }

            if (netSalaryId.equals(salaryItemId)) {
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                BigDecimal calAmount = calamountvalue.setScale(calCurrency.getInt("amtprecision"), getRoundingMode(dataroundId));
                this.getModel().setValue("netsalary", calAmount);
            }
        }
        // Only totalsalary is refreshed explicitly here.
        this.getView().updateView("totalsalary");
        return calRule;
    }

    /**
     * Maps the three known rounding ids to HALF_UP, DOWN and UP; any other id, including 0, falls
     * back to HALF_UP.
     */
    public RoundingMode getRoundingMode(long dataRoundId){
        if (dataRoundId == 1010) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030) {
            return RoundingMode.UP;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * 薪酬基础数据&薪酬项目赋值
     */
    private void initEntry(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv,
            DynamicObject calRule) {
        // Fills the four result grids from the result table. The data type and precision maps are
        // built once and shared by the factories; each factory's DTO list goes to its own grid
        // writer, and the basic and welfare item lists are merged into one grid. Without a result
        // table nothing is filled.
        if (calTable == null) {
            return;
        }

        Map<Long, String> dataTypeMap = getDataTypeMap();
        // 数据精度scale
        Map<Long, Integer> dataPrecisionMap = instanceDataPrecisionMap();

        // 核算数据
        Long mainId = calPerson.getLong("id");
        Long calTableId = calTable.getLong("id");

        //是否存在部分核算
        Boolean isProration = calPerson.getBoolean("isproration");
        // The proration columns of three grids and the proportion column show only when the person
        // has partial calculation.
        this.getView().setVisible(isProration,
                new String[]{"prorationindex","bsprorationindex","otherprorationindex","proportion"});

        // 薪资组
        DynamicObject calCurrency = payrollgrpv.getDynamicObject("currency");
        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        Date calTableStartDate = calPerson.getDate("caltask.startdate");
        Date calTableEndDate = calPerson.getDate("caltask.enddate");
        String isCalResult = calPerson.getString("iscalresult");

        // Maps salary item id to the scale of its custom proration rule for rule entries whose
        // isconvert is "2"; for example, an entry for item 10 whose precision id has scale 2 gives
        // {10: 2}. Without proration the map stays empty.
        Map<Long, Integer> proportionScaleMap;
        // 比例数据精度Map
        if (isProration) {
            DynamicObjectCollection calRuleEntrys = calRule.getDynamicObjectCollection("calruleitementry");
            proportionScaleMap = new HashMap<Long, Integer>(calRuleEntrys.size());
            for (DynamicObject entry : calRuleEntrys) {
                if (SWCStringUtils.equals("2", entry.getString("isconvert"))) {
                    // A precision id not in dataPrecisionMap stores null as the scale for that
                    // item.
                    proportionScaleMap.put(entry.getLong("salaryitem.id"), dataPrecisionMap.get(entry.getLong("customprorationrule.dataprecision.id")));
                }
            }
        } else {
            proportionScaleMap = new HashMap<Long, Integer>(0);
        }

        // 初始化薪资项目结果
        SlItemResultFactory slItemResultFactory = new SlItemResultFactory(calTableId, isProration, calCurrency, salaryItemResults, calRule, dataPrecisionMap, calTableStartDate,
                calTableEndDate, proportionScaleMap);
        slItemResultFactory.setIsCalResult(isCalResult);
        // Each factory builds its DTOs with dataTypeMap supplying the show type for each data type
        // id.
        List<BaseItemResultDTO> stItemResultDTOS = slItemResultFactory.createItemResultDTOList(dataTypeMap);
        initSalaryItemResult(mainId, stItemResultDTOS);

        // 权益数据结果
        AccDataResultFactory accDataResultFactory =
                new AccDataResultFactory(calTableId, isProration, calCurrency, mainId, calPerson);
        List<BaseItemResultDTO> accDataResultDTOS = accDataResultFactory.createItemResultDTOList(dataTypeMap);
        // The budget factory also receives the person id and row, unlike the business data and
        // basic item factories.
        initAccDataResult(accDataResultDTOS);

        // 业务数据结果
        BsItemResultFactory bsItemResultFactory = new BsItemResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bsItemResultDTOS = bsItemResultFactory.createItemResultDTOList(dataTypeMap);
        initBsDataResult(bsItemResultDTOS);

        // 基础项目、福利项目结果
        BcDataResultFactory bcDataResultFactory = new BcDataResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bcItemResultDTOS = bcDataResultFactory.createItemResultDTOList(dataTypeMap);

        SpItemResultFactory spItemResultFactory = new SpItemResultFactory(calTableId, isProration, dataPrecisionMap,
                calCurrency, calTableStartDate, calTableEndDate);
        List<BaseItemResultDTO> spItemResultDTOS = spItemResultFactory.createItemResultDTOList(dataTypeMap);
        // Basic and welfare items share one grid, so both lists are written together.
        initOtherItemResult(bcItemResultDTOS, spItemResultDTOS);
    }

    /**
     * 获取数据类型Map，key=id,value=showtype
     */
    private Map<Long, String> getDataTypeMap() {
        // Only enabled data types in status C are mapped.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] query = helper.query("id,showtype", new QFilter[] {filter});

        Map<Long, String> dataMap = new HashMap<Long, String>(16);
        for (DynamicObject data : query) {
            Long id = data.getLong("id");
            String showType = data.getString("showtype");
            dataMap.put(id, showType);
        }
        return dataMap;
    }

    /**
     * 数据精度Map
     */
    private Map<Long, Integer> instanceDataPrecisionMap() {
        // Maps enabled precision ids to their scale; shared by the salary item factory, the
        // welfare factory and the proration scale map.
        Map<Long, Integer> dataprecisionMap = new HashMap<Long, Integer>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject[] objects = helper.query("id,scale", new QFilter[] {filter});
        for (DynamicObject dynamicObject : objects) {
            dataprecisionMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return dataprecisionMap;
    }



    /**
     * 薪资项目结果赋值
     */
    private void initSalaryItemResult(Long mainId, List<BaseItemResultDTO> stItemResultDTOS) {
        // Writes a two-level tree: each parent row has pid 0 and its child rows carry the parent's
        // entry id as pid. Parent and children share the same stseq, so the third parent and all
        // of its children get stseq 3. proportion is null on parent rows and taken from the child
        // DTOs.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("id");
        setter.addField("pid");
        setter.addField("salaryitem");
        setter.addField("stseq");
        setter.addField("stdatatype");
        setter.addField("stresult");
        setter.addField("proportion");
        setter.addField("prorationindex");
        setter.addField("ststartdate");
        setter.addField("stenddate");
        setter.addField("datasource");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Item ids of all parent DTOs select which items have override data in one query.
        List<Long> itemIdList =
                stItemResultDTOS.stream().map(BaseItemResultDTO::getItemId).collect(Collectors.toList());
        List<Long> hasCoverDataItemList = assembleItemCoverDataList(mainId, itemIdList);
        model.beginInit();
        for (int index = 0; index < stItemResultDTOS.size(); index++) {
            StItemResultDTO resultDTO = (StItemResultDTO)stItemResultDTOS.get(index);
            boolean hasCover = hasCoverDataItemList.contains(resultDTO.getItemId());
            // 存在覆盖数据的项目，来源设置为"4"且不展示子项
            String dataSource = hasCover ? "4" : resultDTO.getDataSource();
            setter.addRow(new Object[] {resultDTO.getEntryId(), 0, resultDTO.getItemId(), index + 1, resultDTO.getDataType(),
                    resultDTO.getItemResult(), null,resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(),
                    dataSource});
            // Children are skipped for overridden items, so such an item shows as one row.
            if (!hasCover) {
                List<StItemResultDTO> childItemResultDTOList = resultDTO.getChildItemResultList();
                for (StItemResultDTO childItemResultDTO : childItemResultDTOList) {
                    setter.addRow(new Object[] {childItemResultDTO.getEntryId(), resultDTO.getEntryId(), childItemResultDTO.getItemId(), index + 1,
                            childItemResultDTO.getDataType(), childItemResultDTO.getItemResult(), childItemResultDTO.getProportion(), childItemResultDTO.getProrationIndex(),
                            childItemResultDTO.getStartDate(), childItemResultDTO.getEndDate(), childItemResultDTO.getDataSource()});
                }
            }
        }
        // Existing rows are deleted before the batch so reloading never duplicates entries.
        model.deleteEntryData(HSAS_CALTABLEENTRY);
        model.batchCreateNewEntryRow(HSAS_CALTABLEENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALTABLEENTRY);
    }

    /**
     * Returns the salary item ids that have override rows for this person among the given items,
     * or an empty list when none are found. An item with several override rows appears more than
     * once, which the contains check ignores.
     */
    private List<Long> assembleItemCoverDataList(Long mainId, List<Long> itemIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "=", mainId);
        filter.and("salaryitem", "in", itemIdList);
        DynamicObjectCollection dynamicObjects =
                helper.queryOriginalCollection("salaryitem.id", new QFilter[] {filter});
        if (Objects.isNull(dynamicObjects) || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        return dynamicObjects.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toList());
    }

    /**
     * 权益数据结果赋值
     */
    private void initAccDataResult(List<BaseItemResultDTO> accDataResultDTOS) {
        // One row per budget DTO; accdata holds the item id that viewaccdetail later reads back to
        // find the result.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("accdata");
        setter.addField("accresult");
        setter.addField("acstartdate");
        setter.addField("acenddate");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int index = 0; index < accDataResultDTOS.size(); index++) {
            AccItemResultDTO resultDTO = (AccItemResultDTO)accDataResultDTOS.get(index);
            setter.addRow(new Object[] {resultDTO.getItemId(), resultDTO.getItemResult(), resultDTO.getStartDate(),
                    resultDTO.getEndDate()});
        }
        model.deleteEntryData(HSAS_CALACCENTRY);
        model.batchCreateNewEntryRow(HSAS_CALACCENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALACCENTRY);
    }

    /**
     * 业务数据结果赋值
     */
    private void initBsDataResult(List<BaseItemResultDTO> bsDataResultDTOS) {
        // bizitem and bizitemhide both get the item id; bizitemtype, bsstartdate and bsenddate are
        // the fields viewbizdata reads back from the current row.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("bizitemtype");
        setter.addField("bizitem");
        setter.addField("bizitemhide");
        setter.addField("bsresult");
        setter.addField("bsprorationindex");
        setter.addField("bsstartdate");
        setter.addField("bsenddate");
        setter.addField("bscalblock");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int index = 0; index < bsDataResultDTOS.size(); index++) {
            BsItemResultDTO resultDTO = (BsItemResultDTO)bsDataResultDTOS.get(index);
            setter.addRow(new Object[] {resultDTO.getBizItemType(), resultDTO.getItemId(), resultDTO.getItemId(), resultDTO.getItemResult(),
                    resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
        }
        model.deleteEntryData(HSAS_CALBSENTRY);
        model.batchCreateNewEntryRow(HSAS_CALBSENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALBSENTRY);
    }

    /**
     * 初始化薪资项目（基础项目C&S）和福利项目P
     */
    private void initOtherItemResult(List<BaseItemResultDTO> bcItemResultDTOS,
            List<BaseItemResultDTO> spItemResultDTOS) {
        // Basic item DTOs marked as errors are dropped and trigger a single tip notification
        // however many there are; every welfare item DTO is written. Rows keep input order, basic
        // items first.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("itemtype");
        setter.addField("itemnumber");
        setter.addField("itemname");
        setter.addField("datatype");
        setter.addField("result");
        setter.addField("otherprorationindex");
        setter.addField("startdate");
        setter.addField("enddate");
        setter.addField("othercalblock");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        boolean isHaveError = false;
        for (int index = 0; index < bcItemResultDTOS.size(); index++) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO)bcItemResultDTOS.get(index);
            if (resultDTO.getError()) {
                isHaveError = true;
            } else {
                // itemtype stores the code of the DTO's item enum, which tells the basic and
                // welfare kinds apart in the shared grid.
                setter.addRow(new Object[] {resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(),
                        resultDTO.getDataType(), resultDTO.getItemResult(), resultDTO.getProrationIndex(),
                        resultDTO.getStartDate(), resultDTO.getEndDate(),resultDTO.getCalBlock()});
            }
        }
        if (isHaveError) {
            this.getView().showTipNotification(ResManager.loadKDString("薪酬基础数据已被修改或删除，无法提供详细查询结果。",
                    "CalItemDetailResultPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
        for (int index = 0; index < spItemResultDTOS.size(); index++) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO)spItemResultDTOS.get(index);
            setter.addRow(new Object[] {resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(),
                    resultDTO.getDataType(), resultDTO.getItemResult(), resultDTO.getProrationIndex(),
                    resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
        }
        model.deleteEntryData(HSAS_CALOHTERENTRY);
        model.batchCreateNewEntryRow(HSAS_CALOHTERENTRY, setter);
        model.endInit();
        this.getView().updateView(HSAS_CALOHTERENTRY);
    }

}
