/*
 * Drives a view of salary result check outcomes for one calculation task, whose id arrives as the
 * calTaskId custom parameter. Before binding, it gathers check records, the item order from their
 * schemes and per-person index details through SalaryResultCheckHelper. It then fills the
 * basic-item grid with one row per item that has index statistics, showing the count of distinct
 * calculated persons behind that item. Row operations can mark all those persons, cancel such a
 * mark, or hide an item for the current user, and each of these is followed by a refresh. Clicking
 * the person count, or returning person ids from the index-distribution dialog, stores ids in the
 * parent page cache and closes this view.
 */
package kd.swc.hsas.formplugin.web.salaryresultcheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsas.business.salaryresultcheck.helper.SalaryResultCheckHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.ResultCheckIndexEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 薪酬结果核对结果查看插件
 */
public class SalaryResultCheckViewPlugin extends SWCDataBaseEdit implements HyperLinkClickListener {

    /**
     * Logger used only to record exceptions caught inside the mark and cancel-mark transactions.
     */
    public final Log log = LogFactory.getLog(SalaryResultCheckViewPlugin.class);
    /**
     * 
     * @基础项表格entityKey
     */
    private final static String BASIC_ENTRY = "basicentryentity";
    
    /**
     * 
     * @基础项表格字段列
     */
    private final static String BASIC_ITEM_NAME = "basicitemname";
    /**
     * Row field holding the salary item id. Every row action and the hyperlink handler read the
     * selected item from it, and mark visibility compares it with stored markid values.
     */
    private final static String BASIC_ITEM_ID = "basicitemid";
    /**
     * Receives the item type taken from the scheme value entry.
     */
    private final static String BASIC_ITEM_CATEGORY = "basiccategory";
    /**
     * Count of distinct calculated persons linked to the item; clicks on this field are routed to
     * basicCalPersonNumClick.
     */
    private final static String BASIC_CAL_PERSON_NUM = "basiccalpersonnum";
    
    /**
     * 
     * @查看按钮绑定标识
     */
    private final static String BASIC_VIEW_POINT_OUT = "viewbasicpointout";
    
    
    /**
     * 
     * @指标分布的明细子页面标识
     */
    private final static String BASIC_SALARY_IDX = "hsas_saldtlbasicindex";
    
    /**
     * 
     * @基础项标记及取消标记按钮绑定标识
     */
    private final static String BASIC_ALL_MARK = "basicallmark";
    /**
     * Operation key of the cancel-mark row button, visible only on rows whose item has a stored
     * basic-item mark.
     */
    private final static String BASIC_CANCEL_MARK = "basiccancelmark";
    
    /**
     * Operation key of the do-not-prompt-again action handled by basicPrompt.
     */
    private final static String BASIC_DONT_PROMPT = "basicprompt";
    
    /**
     * checktype value written on a mark record by basicMarkAll; loadBasicMarkOprion counts only
     * records with this value as basic-item marks.
     */
    private final static String BASIC_MARK_ENUM = "1";
    
    /**
     * Key of the grid operation column whose mark and cancel-mark items are shown or hidden per
     * row.
     */
    private final static String BASIC_OPERATIONCOLUMN = "basicoperationcolumnap";
    
    /**
     * Entity of per-index detail marks; basicMarkAll creates them and basicCancelMark deletes them
     * by the ids stored on the parent mark.
     */
    private final static String SALARY_DETAIL_MARK_TABLE = "hsas_salarydtmark";

        
    /**
     * Registers this plugin for hyperlink clicks on the basic grid so that hyperLinkClick receives
     * person-count clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置超链接点击监听
        EntryGrid entryGrid = this.getView().getControl(BASIC_ENTRY);
        entryGrid.addHyperClickListener(this);
    }
    
    /**
     * Builds the grid in stages and returns early, leaving the grid empty, when there are no check
     * records, no item sequence or no index statistics. The calTaskId parameter is cast to Long
     * and unboxed, so it must be present.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        
        SalaryResultCheckHelper helper = new SalaryResultCheckHelper();
        // 根据计算任务id获取薪酬结果核对信息
        DynamicObject[] checkDatas = helper.getSalaryResultCheckInfoByCalTaskId(calTaskId);
        
        if (checkDatas == null || checkDatas.length == 0) {
            return;
        } 
        
        // Several check records can share a scheme, so scheme ids are deduplicated here, while
        // record ids keep one entry per record.
        Set<Long> retCheckSchemeIdSet = new HashSet<>(16);
        List<Long> checkRetstatsIdList = new ArrayList<>(checkDatas.length);
        for (DynamicObject checkRetStatsObj : checkDatas) {
            checkRetstatsIdList.add(checkRetStatsObj.getLong("id"));
            
            DynamicObject checkSchemeObj = checkRetStatsObj.getDynamicObject("checkscheme");
            retCheckSchemeIdSet.add(checkSchemeObj.getLong("id"));
            
        }
        
        // 根据薪酬核对方案id获取薪酬核对项目序列信息
        DynamicObject[] checkSchemeItemSeq = helper.getItemSeqByCheckSchemeId(retCheckSchemeIdSet);
        if (checkSchemeItemSeq == null || checkSchemeItemSeq.length == 0) {
            return;
        } 
        
        // Insertion-ordered so grid rows follow the order of items in the scheme value entries; an
        // item repeated across schemes keeps its first position. Example: schemes listing items
        // 7,3 and 3,9 give 7,3,9.
        Set<Long> itemSeqLinkSet = new LinkedHashSet<>(16);
        
        for (DynamicObject checkSchemeItemSeqObj : checkSchemeItemSeq) {
            DynamicObjectCollection valueEntryColl = checkSchemeItemSeqObj.
                    getDynamicObjectCollection("valueentry");
            for (DynamicObject valueEntryObj : valueEntryColl) {
                long itemId = valueEntryObj.getLong("itemid");
                itemSeqLinkSet.add(itemId);
                
            }
        }
        
        // 根据核对记录id查询核对指标明细
        DynamicObjectCollection checkIndexStatsColl = helper.getCheckIndexStatsByCheckRetStatsIds(
                checkRetstatsIdList);
        
        if (checkIndexStatsColl == null || checkIndexStatsColl.size() == 0) {
            return;
        }
        
        // Only items that appear in the index statistics get a row; items found only in the
        // sequence are skipped later.
        Set<Long> itemIdSet = new HashSet<>(16);
        for (DynamicObject checkIndexStatsCollObj : checkIndexStatsColl) {
            long itemId = checkIndexStatsCollObj.getLong("itemid");
            itemIdSet.add(itemId);
        }
        
        DynamicObjectCollection checkIndexPersonColl = helper.getCheckIndexPersonByCheckRetStatsIds(
                checkRetstatsIdList);
        
        // Items the current user chose not to be prompted about for this task; their rows are left
        // out of the grid.
        DynamicObjectCollection checkNotPromptColl = helper.getCheckNotPromptInfo(calTaskId,
                RequestContext.get().getCurrUserId());
        Set<Long> notPromptSet = new HashSet<>(16);
        for (DynamicObject checkNotPromptObj : checkNotPromptColl) {
            notPromptSet.add(checkNotPromptObj.getLong("itemid"));
        }
        
        this.loadBasicEntryDatas(checkIndexPersonColl, retCheckSchemeIdSet, notPromptSet, itemIdSet,
                itemSeqLinkSet);  
        
        // Mark records fetched with a null item id are handed to loadBasicMarkOprion, which
        // decides per row whether the mark or the cancel-mark button shows.
        DynamicObject[] markInfos = helper.getSalaryCheckMarkInfoByCalTaskId(calTaskId, null);
        this.loadBasicMarkOprion(markInfos);
    }
    
    
    /**
     * Dispatches row operations by key. Viewing opens a dialog and is not followed by a refresh.
     * Marking, cancelling and suppressing each invoke refresh afterwards, even when the method
     * returned early without writing anything.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey, BASIC_VIEW_POINT_OUT)) {
            this.viewBasicPointOut();
        } else if (SWCStringUtils.equals(optKey, BASIC_ALL_MARK)) {
            this.basicMarkAll();
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(optKey, BASIC_CANCEL_MARK)) {
            this.basicCancelMark();
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(optKey, BASIC_DONT_PROMPT)) {
            this.basicPrompt();
            this.getView().invokeOperation("refresh");
        }
    }
    
    /**
     * @下次不再提示
     */
    private void basicPrompt() {
        // Records that the current user no longer wants this item listed for this task. It first
        // queries hsas_salarychecknotprompt for the same task, item and user and returns if a
        // record exists, so a repeated click does not add a second record. Otherwise it saves one
        // new record, which beforeBindData later reads to skip the row.
        int index = this.getModel().getEntryCurrentRowIndex(BASIC_ENTRY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(BASIC_ENTRY, index);
        long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        long itemId = viewObj.getLong(BASIC_ITEM_ID);
        long userId = RequestContext.get().getCurrUserId();
        
        SWCDataServiceHelper helper = new SWCDataServiceHelper(
                "hsas_salarychecknotprompt");
        String field = "id";
        QFilter filter = new QFilter("caltaskid", "=", calTaskId);
        filter.and("itemid", "=", itemId);
        filter.and("userid", "=", userId);
        // Only the id is selected because the query serves purely as an existence check.
        DynamicObjectCollection notPromptColl = helper.queryOriginalCollection(field, new QFilter[] {filter});
        if (notPromptColl != null && notPromptColl.size() > 0) {
            return;
        }
        
        DynamicObject notPromptObj = helper.generateEmptyDynamicObject(); 
        notPromptObj.set("caltaskid", calTaskId);
        notPromptObj.set("itemid", itemId);
        notPromptObj.set("userid", userId);
        helper.saveOne(notPromptObj);
    }
    
    /**
     * 取消标记
     */
    private void basicCancelMark() {
        // Undoes a mark for the selected item. It loads the task's mark records for that item and
        // returns silently when there are none. It deletes every mark record returned, but reads
        // the comma-separated detail mark ids only from the first one and deletes those detail
        // marks.
        int index = this.getModel().getEntryCurrentRowIndex(BASIC_ENTRY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(BASIC_ENTRY, index);
        long itemId = viewObj.getLong(BASIC_ITEM_ID);
        
        SalaryResultCheckHelper helper = new SalaryResultCheckHelper();
        long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        DynamicObject[] markInfos = helper.getSalaryCheckMarkInfoByCalTaskId(calTaskId, itemId);
        if (markInfos == null || markInfos.length == 0) {
            return;
        }
        
        // 获取明细里对应的标记详情id
        DynamicObject markObj = markInfos[0];
        // markIds may be null when no detail ids were stored; the helper result is null-checked
        // before any detail delete.
        Long[] markIds = this.getSalaryRetMarkIds(markObj);

        DynamicObject[] salaryRetMarkInfos = helper.getSalaryRetMarkInfoByIds(markIds);
        
        
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_salarycheckmark");
        // The mark delete and its detail delete run in one new transaction, so a failure in either
        // rolls both back. The catch logs the error and returns, so the success notice below
        // shows only after a committed delete.
        TXHandle txHandle = TX.requiresNew();
        try {
            dataHelper.delete(markInfos);
            // 删除明细里对应的记录
            if (salaryRetMarkInfos != null && salaryRetMarkInfos.length > 0) {
                SWCDataServiceHelper salaryRetMarkHelper = new SWCDataServiceHelper(
                        SALARY_DETAIL_MARK_TABLE);
                salaryRetMarkHelper.delete(salaryRetMarkInfos);
            }
            
        } catch (Exception e) {
            log.error("SalaryResultCheckViewPlugin TXHandle error: ", e);
            txHandle.markRollback();
            return;
        } finally {
            txHandle.close();
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", 
                "SalaryResultCheckViewPlugin_1", "swc-hsas-formplugin",
                new Object[0]));
        
    }
    
    /**
     * 获取标记人员关系明细id
     */
    private Long[] getSalaryRetMarkIds(DynamicObject markObj) {
        // Turns the comma-joined id string that basicMarkAll writes into an array, e.g. "11,12"
        // gives [11, 12]. A null mark or an empty string returns null. A piece that is not a
        // number makes Long.valueOf throw NumberFormatException, which is not caught here.
        if (markObj == null) {
            return null;
        }
        String markIdsStr = markObj.getString("salaryretmarkids");
        if (SWCStringUtils.isEmpty(markIdsStr)) {
            return null;
        }
        
        String[] markIdsArray = markIdsStr.split(",");
        int len = markIdsArray.length;
        Long[] markIds = new Long[len];
        for (int i = 0; i < len; i++) {
            markIds[i] = Long.valueOf(markIdsArray[i]);
        }
        
        return markIds;
    }
    
    
    
    /**
     * @批量标记
     */
    private void basicMarkAll() {
        // Marks every calculated person behind the selected item. It reads the task's calculated
        // persons and check records, fetches the item's index statistics and index-person rows,
        // and groups persons by index code. It then writes one detail mark per index code plus one
        // parent mark that lists the detail ids. Any empty lookup returns before anything is
        // saved, and without a notification.
        int index = this.getModel().getEntryCurrentRowIndex(BASIC_ENTRY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(BASIC_ENTRY, index);
        
        //保存薪酬核对标记信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper(
                "hsas_salarycheckmark");
        // The parent mark is prepared here but saved last, inside the transaction, once the detail
        // ids are known.
        DynamicObject markObj = helper.generateEmptyDynamicObject();
        
        long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        markObj.set("caltaskid", calTaskId);
        
        long itemId = viewObj.getLong(BASIC_ITEM_ID);
        String itemName = viewObj.getString(BASIC_ITEM_NAME);
        markObj.set("markid", itemId);
        markObj.set("checktype", BASIC_MARK_ENUM);
        
        SalaryDetailResultMarkListHelper detailHelper = new SalaryDetailResultMarkListHelper();
        // Persons of this task's calculation; index rows for anyone else are dropped when
        // grouping.
        Set<Long> calPersonIds = detailHelper.getCalPersonIds(calTaskId);
        if (calPersonIds == null || calPersonIds.size() == 0) {
            return;
        }
        
        SalaryResultCheckHelper checkHelper = new SalaryResultCheckHelper();
        // 根据计算任务获取核对记录id
        DynamicObjectCollection checkStatsIdColl = checkHelper.getCheckStatsIdByCalTaskId(
                calTaskId);
        
        
        if (checkStatsIdColl == null || checkStatsIdColl.size() == 0) {
            return;
        }
        
        Set<Long> checkStatsIdSet = new HashSet<>(checkStatsIdColl.size());
        for (DynamicObject checkStatsIdObj : checkStatsIdColl) {
            checkStatsIdSet.add(checkStatsIdObj.getLong("id"));
        }
        
        // Only statistics of the selected item within this task's check records are fetched.
        DynamicObjectCollection checkIndexStatsInfoColl = checkHelper.
                getCheckIndexStatsByItemIdAndCheckStatsId(checkStatsIdSet, itemId);
        
        if (checkIndexStatsInfoColl == null || checkIndexStatsInfoColl.size() == 0) {
            return;
        }
        
        // Each index code maps to its description followed by the stored value, and this text
        // later forms the detail mark reason. When several statistics share a code, the last one
        // wins.
        Set<String> indexCodeSet = new HashSet<>(checkIndexStatsInfoColl.size());
        Map<String, String> checkIndexTransInfoMap = new HashMap<>(
                checkIndexStatsInfoColl.size());
        for (DynamicObject checkIndexStatsInfoObj : checkIndexStatsInfoColl) {
            String indexCode = checkIndexStatsInfoObj.getString("indexcode");
            String indexValue = checkIndexStatsInfoObj.getString("indexvalue");
            checkIndexTransInfoMap.put(indexCode, this.getIndexValStr(indexCode) + indexValue);
            indexCodeSet.add(indexCode);
        }
                
        // Person rows are limited to the same item, the same check records and the index codes
        // just read.
        DynamicObjectCollection checkIndexPersonInfoColl = checkHelper.
                getCheckIndexPersonByItemIdAndCheckStatsId(checkStatsIdSet, itemId, indexCodeSet);
        
        Map<String, Set<Long>> checkIndexPersonInfoMap = new HashMap<>(16);
        
        // Groups persons by index code, keeping only persons of this task's calculation. A code
        // whose persons were all filtered out still gets an empty set, which the save loop skips.
        // Example: rows (A,11),(A,12),(B,99), with 99 not calculated, give A→{11,12} and B→{}.
        for (DynamicObject checkIndexPersonInfoObj : checkIndexPersonInfoColl) {
            String indexCode = checkIndexPersonInfoObj.getString("indexcode");
            long calPersonId = checkIndexPersonInfoObj.getLong("personid");
            
            Set<Long> calPersonIdSet = checkIndexPersonInfoMap.get(indexCode);
            if (calPersonIdSet == null || calPersonIdSet.size() == 0) {
                calPersonIdSet = new HashSet<>(16);
                if (calPersonIds.contains(calPersonId)) {
                    calPersonIdSet.add(calPersonId);
                }
                checkIndexPersonInfoMap.put(indexCode, calPersonIdSet);
            } else {
                if (calPersonIds.contains(calPersonId)) {
                    calPersonIdSet.add(calPersonId);
                }
                checkIndexPersonInfoMap.put(indexCode, calPersonIdSet);
            }
        }
        
        List<DynamicObject> saveList = new ArrayList<>(10);
        SWCDataServiceHelper dataServicehelper = new SWCDataServiceHelper(SALARY_DETAIL_MARK_TABLE);
        Date currentDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // Creates one detail mark per index code: marknum is the person count, markreason is the
        // item name followed by the index text, and each person becomes a calpersonentry row.
        // Because the map is a HashMap, the order of these records is unspecified.
        for (Map.Entry<String, Set<Long>> entry : checkIndexPersonInfoMap.entrySet()) {
            String indexCode = entry.getKey();
            Set<Long> calPersonIdSet = entry.getValue();
            if (calPersonIdSet == null || calPersonIdSet.size() == 0) {
                continue;
            }
            
            DynamicObject salaryDtMarkObj = dataServicehelper.generateEmptyDynamicObject();
            salaryDtMarkObj.set("caltaskid", calTaskId);
            salaryDtMarkObj.set("marknum", calPersonIdSet.size());
            salaryDtMarkObj.set("markreason", itemName + checkIndexTransInfoMap.get(indexCode));
            salaryDtMarkObj.set("createtime", currentDate);
            salaryDtMarkObj.set("modifytime", currentDate);
            salaryDtMarkObj.set("creator", userId);
            salaryDtMarkObj.set("modifier", userId);
            DynamicObjectCollection calPersonColl = salaryDtMarkObj.
                    getDynamicObjectCollection("calpersonentry");
            for (Long calPersonId : calPersonIdSet) {
                DynamicObject calPersonObj = new DynamicObject(calPersonColl.getDynamicObjectType());
                calPersonObj.set("calpersonid", calPersonId);
                calPersonColl.add(calPersonObj);
            }
            salaryDtMarkObj.set("calpersonentry", calPersonColl);
            saveList.add(salaryDtMarkObj);
        }
        
        if (saveList.size() == 0) {
            return;
        }
        
        DynamicObject[] salaryDtMarkArray = new DynamicObject[saveList.size()];
        for (int i = 0; i < saveList.size(); i++) {
            salaryDtMarkArray[i] = saveList.get(i);
        }
        
        // Detail marks and the parent mark are written in one new transaction. A failure in either
        // is logged and rolled back, and the method ends without a notification.
        TXHandle txHandle = TX.requiresNew();
        try {
            dataServicehelper.save(salaryDtMarkArray);
            
            List<Long> salaryRetMarkIds = new ArrayList<>(10);
            for (DynamicObject dataObj: salaryDtMarkArray) {
                // Ids are read back after the save; an id of 0 is left out of the list.
                long salaryRetMarkId = dataObj.getLong("id");
                if (salaryRetMarkId != 0) {
                    salaryRetMarkIds.add(salaryRetMarkId);
                }
            }
            if (salaryRetMarkIds != null && salaryRetMarkIds.size() > 0) {
                int size = salaryRetMarkIds.size();
                // Joins the ids with commas and no spaces, e.g. 11 and 12 give "11,12", the form
                // that getSalaryRetMarkIds splits.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < size; i++) {
                    long salaryRetMarkId = salaryRetMarkIds.get(i);
                    sb.append(String.valueOf(salaryRetMarkId));
                    if (i != (size - 1)) {
                        sb.append(',');
                    }
                }
                markObj.set("salaryretmarkids", sb.toString());
            }
            
            helper.saveOne(markObj);
        } catch (Exception e) {
            log.error("SalaryResultCheckViewPlugin TXHandle error: ", e);
            txHandle.markRollback();
            return;
        } finally {
            txHandle.close();
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("标记成功。", 
                "SalaryResultCheckViewPlugin_0", "swc-hsas-formplugin",
                new Object[0]));
        
        
    }
    
    /**
     * Maps an index code to the description of the matching ResultCheckIndexEnum constant among
     * the eleven checked here; any other code yields an empty string.
     */
    private String getIndexValStr(String indexCode) {
        String desc = "";
        if (SWCStringUtils.equals(ResultCheckIndexEnum.VALUE_EQUALS.getCode(), indexCode)) {
            return ResultCheckIndexEnum.VALUE_EQUALS.getDesc();
        } else if (SWCStringUtils.equals(
                ResultCheckIndexEnum.VALUE_LESS.getCode(), indexCode)) {
            return ResultCheckIndexEnum.VALUE_LESS.getDesc();
        } else if (SWCStringUtils.equals(
                ResultCheckIndexEnum.VALUE_BIGGER.getCode(), indexCode)) {
            return ResultCheckIndexEnum.VALUE_BIGGER.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                CHAININCREASE_BIGGER.getCode(), indexCode)) {
            return ResultCheckIndexEnum.CHAININCREASE_BIGGER.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                CHAININCREASE_LESS.getCode(), indexCode)) {
            return ResultCheckIndexEnum.CHAININCREASE_LESS.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                CHAINGROWTH_BIGGER.getCode(), indexCode)) {
            return ResultCheckIndexEnum.CHAINGROWTH_BIGGER.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                CHAINGROWTH_LESS.getCode(), indexCode)) {
            return ResultCheckIndexEnum.CHAINGROWTH_LESS.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                YEARINCREASE_BIGGER.getCode(), indexCode)) {
            return ResultCheckIndexEnum.YEARINCREASE_BIGGER.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                YEARINCREASE_LESS.getCode(), indexCode)) {
            return ResultCheckIndexEnum.YEARINCREASE_LESS.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                YEARGROWTH_BIGGER.getCode(), indexCode)) {
            return ResultCheckIndexEnum.YEARGROWTH_BIGGER.getDesc();
        } else if (SWCStringUtils.equals(ResultCheckIndexEnum.
                YEARGROWTH_LESS.getCode(), indexCode)) {
            return ResultCheckIndexEnum.YEARGROWTH_LESS.getDesc();
        } 
        return desc;
    }
    
    /**
     * Registers a package-data listener on the basic grid that sets, as each row is rendered,
     * which of the mark and cancel-mark items in the operation column are visible.
     */
    private void loadBasicMarkOprion(DynamicObject[] markInfos) {
        if (markInfos == null || markInfos.length == 0) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(BASIC_ENTRY);
            // No marks exist for the task, so every row offers marking and hides cancelling.
            entryGrid.addPackageDataListener(pkEvent -> {
                if (pkEvent.getSource() instanceof OperationColumn) {
                    OperationColumn operationColumn = (OperationColumn) pkEvent
                            .getSource();
                    if (BASIC_OPERATIONCOLUMN.equalsIgnoreCase(operationColumn
                            .getKey())) {
                        List<OperationColItem> operationColItems = (List) pkEvent
                                .getFormatValue();
                        
                        for (OperationColItem operationColItem : operationColItems) {
                            String operationKey = operationColItem.getOperationKey();
                            if (SWCStringUtils.equals(operationKey, BASIC_ALL_MARK)) {
                                operationColItem.setVisible(true);
                            } else if (SWCStringUtils.equals(operationKey, BASIC_CANCEL_MARK)) {
                                operationColItem.setVisible(false);
                            }
                        }
                        
                    }
                }
            });
            
            return;
        }
        
        // Collects item ids of basic-item marks only; records with another checktype do not affect
        // visibility.
        Set<Long> markedSet = new HashSet<>(markInfos.length);
        for (DynamicObject markObj : markInfos) {
            String checkType = markObj.getString("checktype");
            if (SWCStringUtils.equals(checkType, BASIC_MARK_ENUM)) {
                long markId = markObj.getLong("markid");
                markedSet.add(markId);
            }
        }

        
        EntryGrid entryGrid = (EntryGrid) this.getControl(BASIC_ENTRY);
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn) {
                OperationColumn operationColumn = (OperationColumn) pkEvent
                        .getSource();
                if (BASIC_OPERATIONCOLUMN.equalsIgnoreCase(operationColumn
                        .getKey())) {
                    List<OperationColItem> operationColItems = (List) pkEvent
                            .getFormatValue();
                    // The row's item id is compared with the stored markid values: a marked item
                    // shows cancel and hides mark, and an unmarked item does the reverse.
                    long markId = pkEvent.getRowData().getLong(BASIC_ITEM_ID);
                    
                    for (OperationColItem operationColItem : operationColItems) {
                        String operationKey = operationColItem.getOperationKey();
                        if (SWCStringUtils.equals(operationKey, BASIC_ALL_MARK)) {
                            if (markedSet.contains(markId)) {
                                operationColItem.setVisible(false);
                            } else {
                                operationColItem.setVisible(true);
                            }
                        } else if (SWCStringUtils.equals(operationKey, BASIC_CANCEL_MARK)) {
                            if (markedSet.contains(markId)) {
                                operationColItem.setVisible(true);
                            } else {
                                operationColItem.setVisible(false);
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Handles the close of the index-distribution dialog opened by viewBasicPointOut. A non-empty
     * returned string of person ids is cast to String and put into the parent view's page cache
     * under the parent page id plus "_cacheCalPersonIds", and then this view closes. An empty
     * return leaves this view open.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, "basicPointOutCloseBack")) {
            
            String calPersonIds = (String)closedCallBackEvent.getReturnData();
            if (SWCStringUtils.isEmpty(calPersonIds)) {
                return;
            }
            
            // 加载薪酬结果明细人员信息
            IFormView parentView = this.getView().getParentView();
            SWCPageCache pageCache = new SWCPageCache(parentView);
            pageCache.put(parentView.getPageId() + "_cacheCalPersonIds", calPersonIds);

            // 关闭页面
            this.getView().close();
             
        }
    }
    
    /**
     * @查看指标分布
     */
    private void viewBasicPointOut() {
        // Opens the index-distribution form as a modal for the selected row, captioned with the
        // item name and a localized suffix, and passes it the item id and calTaskId. The close
        // callback id must match the one checked in closedCallBack.
        int index = this.getModel().getEntryCurrentRowIndex(BASIC_ENTRY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(BASIC_ENTRY, index);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BASIC_SALARY_IDX);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        long basicItemId = viewObj.getLong(BASIC_ITEM_ID);
        
        String title = ResManager.loadKDString("指标分布", "SalaryResultCheckViewPlugin_5", 
                "swc-hsas-formplugin",
                new Object[0]);
        showParameter.setCaption(viewObj.getString(BASIC_ITEM_NAME) + title);
        showParameter.setCustomParam("basicItemId", basicItemId);
        long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "basicPointOutCloseBack"));
        this.getView().showForm(showParameter);
        
    }
    
    
    /**
     * 根据薪酬项目id获取核对记录详情人员id数据集
     * @param checkIndexPersonColl
     * @param calPersonIds
     * @param itemIdSet
     * @return
     */
    private Map<Long, Set<Long>> getItemIdAndCalPersonIdRelationByItemIdSet(
            DynamicObjectCollection checkIndexPersonColl, Set<Long> calPersonIds, 
            Set<Long> itemIdSet) {
        
        // Builds a map from item id to its set of calculated persons, for the requested items
        // only, scanning the whole person collection once per item. When the collection is null or
        // empty, every item maps to an empty set. Otherwise an item with no matching calculated
        // person is absent from the map. loadBasicEntryDatas treats both cases as a count of zero.
        Map<Long, Set<Long>> cacheItemIdAndCalPersonIdMap = new HashMap<>(16);
        for (Long itemId : itemIdSet) {
            if (checkIndexPersonColl == null || checkIndexPersonColl.size() == 0) {
                cacheItemIdAndCalPersonIdMap.put(itemId, new HashSet<>(16));
                continue;
            }
            
            for (DynamicObject checkIndexPersonObj : checkIndexPersonColl) {
                Object itemIdObj = checkIndexPersonObj.get("itemid");
                // itemid may come back as Integer or Long, so it goes through getLongVal before
                // the values are compared.
                Long checkIndexItemId = getLongVal(itemIdObj);
                // 如果id不相同 则直接跳过
                if (checkIndexItemId.longValue() != itemId.longValue()) {
                    continue;
                }
                
                Long calPersonId = checkIndexPersonObj.getLong("personid");
                if (!calPersonIds.contains(calPersonId)) {
                    continue;
                }
                
                Set<Long> calPersonIdSet = cacheItemIdAndCalPersonIdMap.get(itemId);
                if (calPersonIdSet == null || calPersonIdSet.size() == 0) {
                    calPersonIdSet = new HashSet<>(16);
                    calPersonIdSet.add(calPersonId);
                    cacheItemIdAndCalPersonIdMap.put(itemId, calPersonIdSet);
                    continue;
                }
                    
                calPersonIdSet.add(calPersonId);
                cacheItemIdAndCalPersonIdMap.put(itemId, calPersonIdSet);
                
            }
        }
        
        return cacheItemIdAndCalPersonIdMap;
    }
    
    /**
     * 根据核对记录详情获取薪酬项目id与人员id数据集
     * @param checkIndexPersonColl
     * @param calPersonIds
     * @return
     */
    private Map<Long, Set<Long>> getItemIdAndCalPersonIdRelation(DynamicObjectCollection checkIndexPersonColl, 
            Set<Long> calPersonIds) {
        
        // Single-pass variant with no item filter: every item present in the collection maps to
        // its persons that belong to calPersonIds, which must not be null. Example: rows
        // (5,11),(5,11),(6,12) with both persons calculated give 5→{11} and 6→{12}.
        Map<Long, Set<Long>> cacheItemIdAndCalPersonIdMap = new HashMap<>(16);
        for (DynamicObject checkIndexPersonObj : checkIndexPersonColl) {
            Object itemIdObj = checkIndexPersonObj.get("itemid");
            Long itemId = getLongVal(itemIdObj);
            Long calPersonId = checkIndexPersonObj.getLong("personid");
            
            if (!calPersonIds.contains(calPersonId)) {
                continue;
            }
            
            Set<Long> calPersonIdSet = cacheItemIdAndCalPersonIdMap.get(itemId);
            if (calPersonIdSet == null || calPersonIdSet.size() == 0) {
                calPersonIdSet = new HashSet<>(16);
                calPersonIdSet.add(calPersonId);
                cacheItemIdAndCalPersonIdMap.put(itemId, calPersonIdSet);
                continue;
            }
            
            
            calPersonIdSet.add(calPersonId);
            cacheItemIdAndCalPersonIdMap.put(itemId, calPersonIdSet);
            
        }
        
        return cacheItemIdAndCalPersonIdMap;
    }
    
    
    
    /**
     * 加载基础项表格数据
     */
    private void loadBasicEntryDatas(DynamicObjectCollection checkIndexPersonColl,
            Set<Long> retCheckSchemeIdSet, Set<Long> notPromptSet, Set<Long> itemIdSet, 
            Set<Long> itemSeqLinkSet) {
        
        // Fills the basic grid. It needs the task's calculated persons (none means no rows), the
        // item-to-persons map, and the item type and name taken from the schemes. It then adds one
        // row per item in sequence order.
        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        
        Set<Long> calPersonIds = helper.getCalPersonIds(calTaskId);
        if (calPersonIds == null || calPersonIds.size() == 0) {
            return;
        }
        
        Map<Long, Set<Long>> cacheItemIdAndCalPersonIdMap = this.getItemIdAndCalPersonIdRelationByItemIdSet(
                checkIndexPersonColl, calPersonIds, itemIdSet);
        
        SalaryResultCheckHelper checkHelper = new SalaryResultCheckHelper();
        DynamicObject[] itemInfoArray = checkHelper.
                getItemInfoByItemIdAndSchemeId(retCheckSchemeIdSet, itemIdSet);
        Map<Long, Map<String, String>> cacheItemInfoMap = new HashMap<>(16);
        
        // An item listed in several schemes keeps the type and name from the first value entry
        // seen.
        for (DynamicObject itemInfoObj : itemInfoArray) {
            DynamicObjectCollection itemEntryColl = itemInfoObj.
                    getDynamicObjectCollection("valueentry");
            for (DynamicObject itemEntryObj : itemEntryColl) {
                Object itemIdObj = itemEntryObj.get("itemid");
                Long itemId = getLongVal(itemIdObj);
                if (cacheItemInfoMap.containsKey(itemId)) {
                    continue;
                }
                String itemType = itemEntryObj.getString("itemtype");
                String itemName = itemEntryObj.getString("itemname");
                Map<String, String> itemMap = new HashMap<>(2);
                itemMap.put("itemType", itemType);
                itemMap.put("itemName", itemName);
                cacheItemInfoMap.put(itemId, itemMap);
            }
        }
        
        
        // Rows are added in one batch between beginInit and endInit, and the grid view is updated
        // before endInit.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField(BASIC_ITEM_NAME); // 项目名称
        setter.addField(BASIC_ITEM_ID); // 项目id
        setter.addField(BASIC_ITEM_CATEGORY); // 项目种类
        setter.addField(BASIC_CAL_PERSON_NUM); // 计算人数
        
        
        // A row needs the item to be in the sequence, in the index statistics, not suppressed for
        // this user and known to a scheme. The person count falls back to 0 when no calculated
        // person matched.
        for (Long itemId : itemSeqLinkSet) {
            
            if (!itemIdSet.contains(itemId)) {
                continue;
            }
            
            if (notPromptSet.contains(itemId)) {
                continue;
            }
            
            Set<Long> calPersonIdSet = cacheItemIdAndCalPersonIdMap.get(itemId);
            Map<String, String> itemInfoMap = cacheItemInfoMap.get(itemId);
            if (itemInfoMap == null || itemInfoMap.size() == 0) {
                continue;
            }
            
            String itemType = itemInfoMap.get("itemType");
            String itemName = itemInfoMap.get("itemName");
            
            if (calPersonIdSet == null || calPersonIdSet.size() == 0) {
                setter.addRow(itemName, itemId, itemType, 0);
            } else {
                setter.addRow(itemName, itemId, itemType, calPersonIdSet.size());
            }
        }
        
        model.batchCreateNewEntryRow(BASIC_ENTRY, setter);
        this.getView().updateView(BASIC_ENTRY);
        model.endInit();     
    }
    
    /**
     * Normalises an itemid value to Long. An Integer is converted through its string form, and any
     * other value is cast to Long, so a value of another type throws ClassCastException and null
     * is returned as null.
     */
    private Long getLongVal(Object longObj) {
        Long val = 0L;
        if (longObj instanceof Integer) {
            val = Long.valueOf(String.valueOf(longObj));
        } else {
            val = (Long)longObj;
        }
        return val;
    }


    /**
     * Only clicks on the person-count field are acted on; other hyperlink fields are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int index = event.getRowIndex();
        String fieldName = event.getFieldName();
        if (SWCStringUtils.equals(fieldName, BASIC_CAL_PERSON_NUM)) {
            this.basicCalPersonNumClick(index);
            return;
        }
    }
    
    
    /**
     * Recomputes the persons behind the clicked row's item from the current check data instead of
     * reading the grid count. It stores them in the parent page cache under the same key that
     * closedCallBack uses and closes this view. The set's toString form is stored, e.g. "[11,
     * 12]". Nothing happens when there are no check records, no person details or no persons for
     * that item.
     */
    private void basicCalPersonNumClick(int index) {
        long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("calTaskId");
        
        SalaryResultCheckHelper helper = new SalaryResultCheckHelper();
        // 根据计算任务id获取薪酬结果核对信息
        DynamicObject[] checkDatas = helper.getSalaryResultCheckInfoByCalTaskId(calTaskId);
        
        if (checkDatas == null || checkDatas.length == 0) {
            return;
        } 
        
        List<Long> checkRetstatsIdList = new ArrayList<>(checkDatas.length);
        for (DynamicObject checkRetStatsObj : checkDatas) {
            checkRetstatsIdList.add(checkRetStatsObj.getLong("id"));
        }
        
        // 根据核对记录id查询核对指标人员详情 
        DynamicObjectCollection checkIndexPersonColl = helper.getCheckIndexPersonByCheckRetStatsIds(
                checkRetstatsIdList);
        
        if (checkIndexPersonColl == null || checkIndexPersonColl.size() == 0) {
            return;
        }
        
        SalaryDetailResultMarkListHelper markListhelper = new SalaryDetailResultMarkListHelper();
        Set<Long> calPersonIds = markListhelper.getCalPersonIds(calTaskId);
        
        // 获取点击行对应的薪酬项目id
        DynamicObject row = (DynamicObject)this.getModel().getEntryEntity(BASIC_ENTRY).get(index);
        long basicItemId = row.getLong(BASIC_ITEM_ID);
        
        Map<Long, Set<Long>> cacheItemIdAndCalPersonIdMap = this.getItemIdAndCalPersonIdRelation(
                checkIndexPersonColl, calPersonIds);
        
        Set<Long> calPersonIdSet = cacheItemIdAndCalPersonIdMap.get(basicItemId);
        
        if (calPersonIdSet == null || calPersonIdSet.size() == 0) {
            return;
        }
        
        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        pageCache.put(parentView.getPageId() + "_cacheCalPersonIds", calPersonIdSet.toString());
        this.getView().close();
        
        
    }
}
