/*
 * Drives person sync from the employee layout list: toolbar operations open condition, range and
 * progress pages, and closedCallBack and confirmCallBack route what those pages return into a
 * sync. Each sync gets a new monitor number from SyncPersonHelper.newRuleNumber. That number is
 * shown in a tip and passed to saveMonitorDy, so progress is recorded under it. Batches of at most
 * SYNC_PERSON_NUM employees are synced on the calling thread and their counts shown at once.
 * Larger batches, and syncs of all persons, run on the unified thread pool. They carry the current
 * request and operation contexts.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.personhr.SyncPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCUnifiedThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 人员附表信息列表
 */
public class SyncPersonDataList extends SWCDataBaseList {

    private static final Log logger = LogFactory.getLog(SyncPersonDataList.class);

    /**人员附表信息表名*/
    private static final String BILL_FORM_ID = "hsas_employeelayout";
    private static final String BOS_LIST_F7 = "bos_listf7";
    /** 宽度*/
    private static final String WIDTH = "960px";
    /** 高度*/
    private static final String HEIGHT = "580px";

    /**
     * Action ids for CloseCallBack and ConfirmCallBackListener; closedCallBack and confirmCallBack
     * compare the event's id with these, so a dialog only reaches its handler when it is opened
     * with the same string, as "syncallperson" and "syncpersonnew" are below.
     */
    private static final String KEY_ADD_PERSON = "addpersoncall";
    private static final String KEY_AGAIN_SYNC = "againsynccall";
    private static final String KEY_SYNC_MONITOR = "syncmonitor";
    private static final String KEY_SYNC_ALLPERSON = "syncallperson";
    private static final String KEY_SYNC_PERSONNEW = "syncpersonnew";
    private static final String KEY_BTNVIEWSYNCMONITOR = "btn_viewsyncmonitor";
    /**
     * Size limit for the inline path: in dealSelectEmployeeById, 50 employees are synced on the
     * current thread with a result tip, while 51 go to batchSyncPerson on the thread pool.
     */
    private static final int SYNC_PERSON_NUM = 50;

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the empnumber link is handled; when the current form id contains "f7" (a lookup
        // list) the method returns without cancelling, so the default link behaviour stays.
        String key = args.getHyperLinkClickEvent().getFieldName();
        if ("empnumber".equals(key)) {
            if (getView().getFormShowParameter().getFormId().contains("f7")) {
                return;
            }
            HyperLinkClickEvent linkClick = args.getHyperLinkClickEvent();
            BillList billList = (BillList) linkClick.getSource();
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            if (selectedRow != null) {
                //跳转到计算人员
                long empId = Long.parseLong(String.valueOf(selectedRow.getPrimaryKeyValue()));
                SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsas_employee");
                DynamicObject dynamicObject = empHelper.queryOne("id,person",
                    new QFilter[]{new QFilter("id", "=", empId)});
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_personhr_show");
                // The target page reads its person and employee ids from these custom parameters.
                showParameter.setCustomParam("person", dynamicObject.getLong("person.id"));
                showParameter.setCustomParam("employee", dynamicObject.getLong("id"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(String
                    .format(Locale.ROOT, ResManager.loadKDString("计薪人员 - %s", "PersonListPlugin_2", "swc-hsas-formplugin", new Object[0]),
                        dynamicObject.getString("person.name")));
                this.getView().showForm(showParameter);
                // Cancelling stops the list's default hyperlink handling, so only the new tab
                // opens.
                args.setCancel(true);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each "donothing_" operation key only opens a dialog or starts a sync from here; other
        // keys fall to default and leave the operation untouched.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "donothing_syncdata":
                //同步人员
                showSyncPerson();
                break;
            case "donothing_addperson":
                //新增人员范围
                showEmployeeLayoutPagelist(null);
                break;
            case "donothing_syncmonitor":
                //同步监控
                showNewPagelist("hsas_syncpersonmonitor");
                break;
            case "donothing_syncpersonnew":
                //同步新员工
                showSyncPersonNew();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void showSyncPerson() {
        // With no rows selected, the user is asked to confirm a sync of everyone; the Yes answer
        // arrives in confirmCallBack under "syncallperson".
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            confirmAllPersonTip();
            return;
        }
        // One monitor number serves both the tip and the sync, so the batch number the user sees
        // is the one progress is saved under.
        String monitorNumber = SyncPersonHelper.newRuleNumber();
        // The batch tip opens before the sync runs; for 50 or fewer rows dealSelectEmployeeById
        // then opens a second tip with success and failure counts.
        confirmMonitorTip(monitorNumber);
        updatePersonBySelect(selectedRows, monitorNumber);
    }

    private void showSyncPersonNew() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_syncempcondition");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // "syncpersonnew" equals KEY_SYNC_PERSONNEW, so the condition form's return data is
        // handled by dealPersonNewClosedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "syncpersonnew"));
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    // region 弹出窗口方法
    private void showEmployeeLayoutPagelist(List<QFilter> qfilters) {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bos_list");
        StyleCss css = new StyleCss();
        css.setWidth("1260px");
        css.setHeight("554px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setShowTitle(true);
        formShowParameter.setHasRight(true);
        formShowParameter.setBillFormId(BILL_FORM_ID);
        formShowParameter.setLookUp(false);
        formShowParameter.setMultiSelect(true);
        // A null or empty filter list adds nothing, so the list opens unfiltered.
        if(CollectionUtils.isNotEmpty(qfilters)){
            formShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
        formShowParameter.getListFilterParameter().setOrderBy("modifytime desc");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_ADD_PERSON));

        this.getView().showForm(formShowParameter);

        // The opened list's page id is cached app-wide under "employeeLayout_pageId_" plus this
        // view's page id, so it can be found from this page's id.
        ISWCAppCache appCache = SWCAppCache.get("SyncPersonDataList_AppCache");
        appCache.put("employeeLayout_pageId_" + this.getView().getPageId(), formShowParameter.getPageId());
    }

    /**
     * 后台任务同步返回提示信息
     * @param batchNumber 批次号
     */
    private void confirmMonitorTip(String batchNumber) {
        // The {0} placeholder receives the batch number from the argument array.
        String msg = ResManager.loadKDString("正在同步人员（批次号为:{0}），具体请查看同步进度。",
            "SyncPersonDataList_1", "swc-hsas-formplugin", new Object[]{batchNumber});
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setFormId("hsas_personmonitortips");
        parameter.setCustomParam("title",msg);
        // Closing the tip with return data makes closedCallBack open the sync monitor list;
        // closing without data does nothing, because closedCallBack returns on null.
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_BTNVIEWSYNCMONITOR));
        this.getView().showForm(parameter);
    }

    private void confirmAllPersonTip(){
        // "syncallperson" equals KEY_SYNC_ALLPERSON, which confirmCallBack checks before starting
        // a full sync.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncallperson");
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg =
            ResManager.loadKDString("您未选中列表数据，确定同步将同步所有人员且耗时较久，是否继续？",
                "SyncPersonDataList_0", "swc-hsas-formplugin", new Object[0]);
        // 需要参数个数 (message, MessageBoxOptions, ConfirmCallBackListener)
        this.getView().showConfirm(msg, options, confirmCallBacks);
    }

    /**
     * 列表操作成功,列表重新刷新
     */
    private void returnOperateResult() {
        this.getView().updateView();
        this.getView().showSuccessNotification(
            ResManager.loadKDString("操作成功", "HSASCalTableList_27", "swc-hsas-formplugin", new Object[0]));
    }

    /**
     * 打开页面
     * @param entityId 单据标识
     */
    private void showNewPagelist(String entityId) {
        // Opens the list of the given entity in a new main tab; every call here passes the sync
        // monitor entity.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        // 单据标识
        listShowParameter.setBillFormId(entityId);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 更新选中人员
     */
    private void updatePersonBySelect(ListSelectedRowCollection selectedRows,String monitorNumber) {
        // The selected primary keys are taken as hsas_employee ids and synced with way 2.
        Object[] keyLists = selectedRows.getPrimaryKeyValues();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");
        dealSelectEmployeeById(keyLists, helper, 2,monitorNumber);    }
    /**
     * 同步所有人员
     */
    private void syncAllPersons(String monitorNumber,List<QFilter> qfilters) {
        // RequestContext.get() and OperationContext.get() are evaluated on the calling thread as
        // arguments to execute, so the pooled task runs with the user's contexts.
        logger.info("SyncPersonDataList.syncAllPersons...begin...{}",
            monitorNumber);
        SWCUnifiedThreadPoolFactory.SERVICE.execute(() -> {
            List<QFilter> qfilterTotal = new ArrayList<>(10);
            if (qfilters != null) {
                qfilterTotal.addAll(qfilters);
            }
            // The total is counted with the caller's filters only and saved as the monitor total
            // with status "1". A count of 0 becomes -1, so the loop below never starts.
            int totalRows = SyncPersonHelper.queryTotalRows(qfilterTotal);
            if(totalRows == 0){
                totalRows = -1;
            }
            SyncPersonHelper.getInstance().saveMonitorDy(totalRows, null,
                monitorNumber,"1");
            // Pages by id rather than by offset: each pass loads up to 100000 current-version
            // hrpi_employee rows with id greater than maxId, ordered by id. For example, if a page
            // ends at id 123456, the next page asks for id > 123456. totalRows never changes
            // inside the loop, so it ends only on an empty page, which saves status "0". pageIndex
            // is used only in log lines.
            int pageIndex = 0;
            int pagesize = 100000;
            Long maxId = 0L;
            List<Map<Long, Long>> empIds = null;
            while (totalRows >= 1) {
                //关闭引用基础资料缓存
                CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
                logger.info("SyncPersonDataList.syncAllPersons...begin...{}..{}..{}",
                    monitorNumber,pageIndex,pagesize);

                // The filter list is rebuilt for every page so the previous page's id filter does
                // not pile up.
                List<QFilter> qfilterALL = new ArrayList<>(10);
                if (qfilters != null) {
                    qfilterALL.addAll(qfilters);
                }
                //当前版本
                QFilter currFilter = BaseDataHisHelper.getHisCurrFilter();
                QFilter idFilter = new QFilter("id", ">", maxId);
                qfilterALL.add(currFilter);
                qfilterALL.add(idFilter);
                DynamicObject[] empDys = BusinessDataServiceHelper.load("hrpi_employee",
                        "id,person",qfilterALL.toArray(new QFilter[0]),"id",pagesize);
                logger.info("SyncPersonDataList.syncAllPersons...query end...{}..{}..{}",
                    monitorNumber,pageIndex,pagesize);
                if (ArrayUtils.isEmpty(empDys)) {
                    SyncPersonHelper.getInstance().saveMonitorDy(0, null,
                        monitorNumber, "0");
                    break;
                }
                // maxId moves forward before the sync, so a failed page is logged and skipped
                // rather than retried forever.
                maxId = empDys[empDys.length-1].getLong("id");
                empIds = getIdMap(empDys);
                try {
                    //同步人员
                    SyncPersonMultiThreadService service =
                        new SyncPersonMultiThreadService(monitorNumber);
                    service.syncData(2,empIds,monitorNumber);
                } catch (Exception e) {
                    logger.error(
                        "SyncPersonDataList.syncAllPersons...error...{}..{}..{}",
                        monitorNumber,pageIndex,pagesize);
                    logger.error(e);
                } finally {
                    CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
                }
                pageIndex++;
                logger.info("SyncPersonDataList.syncAllPersons...end...{}..{}..{}",
                    monitorNumber,pageIndex,pagesize);
            }
        }, SWCUnifiedTaskTypeEnum.SWC_COMMONASYNCTHREADPOOL.getKey(), RequestContext.get(),
            OperationContext.get());
    }

    /**
     * 手动批量同步人员
     *
     * @param empIds         员工ids
     * @param way            同步方式
     * @param monitorNumber
     * @param isSyncSplitBatch
     */
    private void batchSyncPerson(List<Map<Long, Long>> empIds, int way,
                                 String monitorNumber,boolean isSyncSplitBatch) {
        // The monitor record is saved on the calling thread before the task is queued: total is
        // the list size, counts start at 0, and status is "0" for an empty list and "1" otherwise.
        Map<String, Object> countMap = new ConcurrentHashMap<>();
        countMap.put("failcount",0);
        countMap.put("succcount",0);
        SyncPersonHelper.getInstance().saveMonitorDy(empIds.size(), countMap,
            monitorNumber,empIds.size()==0?"0":"1");
        SWCUnifiedThreadPoolFactory.SERVICE.execute(() -> {
            logger.error("SyncPersonDataList.batchSyncPerson...begin...{}..",
                    monitorNumber);
            try {
                SyncPersonMultiThreadService service =
                        new SyncPersonMultiThreadService(monitorNumber);
                service.syncData(way,empIds,monitorNumber);
                // Status "0" is saved only after syncData returns normally; if it throws, the
                // exception is only logged and this save is skipped.
                SyncPersonHelper.getInstance().saveMonitorDy(0, null,
                        monitorNumber, "0");
            } catch (Exception e) {
                logger.error(
                        "SyncPersonDataList.batchSyncPerson...error...{}..",
                        monitorNumber);
                logger.error(e);
            }
            logger.error("SyncPersonDataList.batchSyncPerson...end...{}..",
                    monitorNumber);
        }, SWCUnifiedTaskTypeEnum.SWC_COMMONASYNCTHREADPOOL.getKey(), RequestContext.get(),
                OperationContext.get());
    }


    private void confirmMonitorDataTip(int totalCount, Map<String, Object> countMap) {
        // The positional %1$s to %3$s slots take the total, successes and failures. The counts are
        // parsed through String.valueOf, so Integer or Long values both work. Example: total 3,
        // succcount 2, failcount 1.
        String msg = String.format(
                ResManager.loadKDString("共%1$s条人员数据，同步成功%2$s条，失败%3$s条，具体请查看同步进度。", "SyncPersonDataList_4", "swc-hsas-formplugin",
                        new Object[0]),
                totalCount, Long.parseLong(String.valueOf(countMap.get("succcount"))),
                Long.parseLong(String.valueOf(countMap.get("failcount"))));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setFormId("hsas_personmonitortips");
        parameter.setCustomParam("title",msg);
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_BTNVIEWSYNCMONITOR));
        this.getView().showForm(parameter);
    }

    private void dealSelectEmployeeById(Object[] keyLists, SWCDataServiceHelper helper, int way, String monitorNumber) {
        // Only hsas_employee queries add datasource = 'C'; when the helper is for hrpi_employee
        // the ids alone select the rows.
        QFilter qFilter = new QFilter("id", "in", keyLists);
        if ("hsas_employee".equals(helper.getEntityName())) {
            qFilter.and("datasource", "=", 'C');
        }
        DynamicObject[] dys = helper.query("id,person", new QFilter[]{qFilter});
        // Each loaded record becomes a one-entry map of employee id to person id, which is the
        // shape every sync call here takes.
        List<Map<Long, Long>> empIds = getIdMap(dys);
        Map<String, Object> countMap = new ConcurrentHashMap<>();
        countMap.put("failcount",0);
        countMap.put("succcount",0);
        // At or below the limit the sync runs on this thread. For example, 30 ids are saved as the
        // monitor total, synced by loopSyncData and reported at once, and 0 ids are saved with
        // status "0". 120 ids go to batchSyncPerson instead.
        if(empIds.size() <= SYNC_PERSON_NUM){
            SyncPersonHelper.getInstance().saveMonitorDy(empIds.size(), countMap,
                    monitorNumber,empIds.size()==0?"0":"1");
            // countMap is replaced by the map loopSyncData returns, so the tip shows its counts
            // while saveMonitorDy got the zeroed map.
            countMap = SyncPersonHelper.getInstance().loopSyncData(way,empIds,monitorNumber,"0");
            confirmMonitorDataTip(empIds.size(), countMap);
            return;
        }
        batchSyncPerson(empIds,way,monitorNumber, false);
    }

    /**
     * Null input gives an empty list; otherwise order and duplicates of the array are kept.
     */
    private List<Map<Long, Long>> getIdMap(DynamicObject[] dys) {
        List<Map<Long, Long>> empIds = new ArrayList<>(16);
        if(dys == null){
            return empIds;
        }
        for (DynamicObject dy : dys) {
            Map<Long, Long>data = new HashMap<>(1);
            data.put(dy.getLong("id"),dy.getLong("person.id"));
            empIds.add(data);
        }
        return empIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The super call runs before the null check. Any page closed without return data stops
        // here.
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actId = e.getActionId();
        if (returnData == null) {
            return;
        }
        if (KEY_ADD_PERSON.equals(actId)) {
            //新增人员范围
            dealAddPersonClosedCallBack((Map<String, Object>)returnData);
        } else if (KEY_BTNVIEWSYNCMONITOR.equals(actId)) {
            //同步进度
            showNewPagelist("hsas_syncpersonmonitor");
        } else if (KEY_SYNC_PERSONNEW.equals(actId)) {
            //同步新员工
            dealPersonNewClosedCallBack((Map<String, Object>)returnData);
        }
    }

    /**
     * A non-empty empIdList is synced by id with way 1. More than 50 ids shows the batch tip
     * first, because the background path reports no counts. 50 or fewer get the count tip from
     * dealSelectEmployeeById instead. An empty or missing list falls back to a full sync with the
     * filters returned by the page.
     */
    private void dealAddPersonClosedCallBack(Map<String, Object> returnData) {
        Map<String, Object> returnDataMap = returnData;
        if(returnDataMap == null){
            return;
        }
        List<Long> empIdList = (List<Long>)returnDataMap.get("empIdList");
        List<QFilter> qfilters = new ArrayList<>(10);
        if(CollectionUtils.isNotEmpty(empIdList)){
            QFilter qfilter = new QFilter("id", "in", empIdList);
            qfilters.add(qfilter);
            String monitorNumber = SyncPersonHelper.newRuleNumber();
            //超过50条时提示查看同步进度
            if(empIdList.size()>SYNC_PERSON_NUM){
                confirmMonitorTip(monitorNumber);
            }
            // The ids are looked up in hrpi_employee, so the datasource filter in
            // dealSelectEmployeeById does not apply.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employee");
            dealSelectEmployeeById(empIdList.toArray(), helper,
                1, monitorNumber);
        }else{
            // qFilters may be absent, in which case syncAllPersons runs with only its own
            // current-version and id filters.
            qfilters = (List<QFilter>)returnData.get("qFilters");
            syncAllPersonsWithTip(qfilters);
        }
    }

    /**
     * Return data without "type" is ignored. "syncdata" starts a sync from the returned conditions
     * and "query" opens the layout list filtered by them.
     */
    private void dealPersonNewClosedCallBack(Map<String, Object> returnData) {
        Map<String, Object> returnDataMap = returnData;
        if(!returnDataMap.containsKey("type")){
            return;
        }
        String type = (String)returnDataMap.get("type");
        if("syncdata".equals(type)){
            List<QFilter> qfilters = SyncPersonHelper.getReturnDataQFilters(returnDataMap);
            // A missing dataCount counts as 0 and takes the small path.
            int dataCount = (Integer) returnDataMap.getOrDefault("dataCount", 0);
            if(dataCount <= SYNC_PERSON_NUM){
                //当前版本
                QFilter currFilter = BaseDataHisHelper.getHisCurrFilter();
                qfilters.add(currFilter);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_employee");
                // The count from the condition form chooses the path. If this query still finds
                // more than 50 ids, dealSelectEmployeeById sends them to the background anyway.
                DynamicObject[] empIdArr = helper.query("id", qfilters.toArray(new QFilter[0]));
                List<Long> empIdList =
                        Arrays.stream(empIdArr).map(oldDy -> oldDy.getLong("id")).collect(
                                Collectors.toList());
                String monitorNumber = SyncPersonHelper.newRuleNumber();
                // No batch tip is shown before this call; the user sees the count tip, or nothing
                // when the ids went to the background.
                dealSelectEmployeeById(empIdList.toArray(), helper, 1,monitorNumber);
            }else{
                syncAllPersonsWithTip(qfilters);
            }
        }else if("query".equals(type)){
            List<QFilter> qfilters = SyncPersonHelper.getReturnDataQFilters(returnDataMap);
            showEmployeeLayoutPagelist(qfilters);
        }
    }
    // endregion

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On againsynccall, the selected rows are read as sync log ids. Logs whose syncstatus is
        // "S" are dropped, and the rest are mapped to their employees. Those are synced with way 3
        // in the background whatever their number. For example, three selected logs with one at
        // "S" resync two employees.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (KEY_AGAIN_SYNC.equals(callBackId)) {
            // 再次同步
            if (MessageBoxResult.Yes.equals(result)) {
                // 同步确认
                ListSelectedRowCollection selectedRows = getSelectedRows();
                Object[] keyLists = selectedRows.getPrimaryKeyValues();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_syncpersonhrlog");
                SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsas_employee");
                DynamicObject[] syncpersonhrlogDys = helper.query(
                    "id,employee,syncstatus,syncdate",
                    new QFilter[]{new QFilter("id", "in", keyLists),
                        new QFilter("syncstatus", "!=", "S")});
                List<Long> empList =
                    Arrays.stream(syncpersonhrlogDys).map(dy -> dy.getLong("employee"))
                        .collect(Collectors.toList());
                DynamicObject[] empDys = empHelper.query("id,person",new QFilter[]{new QFilter("id", "in", empList)});
                List<Map<Long, Long>> empIds = getIdMap(empDys);
                String monitorNumber = SyncPersonHelper.newRuleNumber();
                batchSyncPerson(empIds,3,monitorNumber, false);
            }
        } else if (KEY_SYNC_ALLPERSON.equals(callBackId)) {
            // 同步所有人员
            if (MessageBoxResult.Yes.equals(result)) {
                // Null filters mean every current-version employee is synced.
                syncAllPersonsWithTip(null);
            }
        } else if (KEY_SYNC_MONITOR.equals(callBackId)) {
            // 同步进度
            // 同步确认
            if (MessageBoxResult.Yes.equals(result)) {
                showNewPagelist("hsas_syncpersonmonitor");
            }
        }
    }

    /**
     * A new monitor number is made, the tip shows it, and then the pooled full sync is queued
     * under the same number.
     */
    private void syncAllPersonsWithTip(List<QFilter> qfilters) {
        String monitorNumber = SyncPersonHelper.newRuleNumber();
        confirmMonitorTip(monitorNumber);
        syncAllPersons(monitorNumber,qfilters);
    }

}
