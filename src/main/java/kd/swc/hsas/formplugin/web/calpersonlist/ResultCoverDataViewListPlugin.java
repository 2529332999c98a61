/*
 * Shows the result-cover data of one payroll calculation task in two tabs: summary cover data and
 * proration cover data, each opened as a child list form inside its own container. The task id,
 * rule version, selected persons and page type come from the show parameters. Salary-item and
 * person data are cached in a per-task app cache, under keys that also carry this page's id.
 * Delete and modify take a task operation lock through checkLock; it is released on their early
 * exits, after the delete confirm, when the cover dialog closes and when the page is released.
 * Cover type "2" is the summary tab, where a row id is a person id; "1" is proration, where a row
 * id starts with the person id followed by "#".
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * 核算结果-->结果覆盖-->覆盖数据
 */


public class ResultCoverDataViewListPlugin extends AbstractFormPlugin implements SearchEnterListener, TabSelectListener {

    /**
     * Used only by getSelectedIds to log the values behind its row-index arithmetic.
     */
    private static final Log logger = LogFactory.getLog(ResultCoverDataViewListPlugin.class);
    /**
     * Container keys that host the embedded child lists; initialize registers both as custom
     * controls.
     */
    private static final String KEY_SUMENTITY = "sumentity";
    private static final String KEY_PRORATIONENTITY = "prorationentity";
    /**
     * KEY_SEARCH is shown on the summary tab and KEY_SEARCH1 on the proration tab, as decided by
     * setSearchVisible.
     */
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_SEARCH1 = "searchap1";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_EXPORT = "export";
    private static final String KEY_DELETE = "delete";
    private static final String KEY_MODIFY = "modify";
    private static final String KEY_TABSUM = "tabsum";
    private static final String KEY_TABPRORATION = "tabproration";
    /**
     * Form ids of the child lists opened into the containers: summary with cover type "2",
     * proration with "1".
     */
    private static final String KEY_SUMCOVERDATALIST = "hsas_sumcoverdatalist";
    private static final String KEY_PRORATIONCOVERLIST = "hsas_prorationcoverlist";
    /**
     * Callback ids that confirmCallBack switches on to tell the export confirm from the delete
     * confirm.
     */
    private static final String CONFIRM_EXPORT_CALLBACK = "confirm_export_callback";
    private static final String CONFIRM_DELETE_CALLBACK = "confirm_delete_callback";
    /**
     * Page-cache key for the person ids that passed the status check in deleteCoverData, read back
     * in confirmCallBack.
     */
    private static final String VALID_DELETE_PERSON_CACHE_KEY = "valid_delete_person";

    /**
     * Chooses the starting tab. A tab remembered in the page cache is used, unless pageType forces
     * one. For example, "prorationResultDetailPage" selects tabproration and hides tabsum. With
     * neither, the summary tab is used, and the matching search box is shown.
     */
    @Override
    public void initialize() {
        // 初始化子页面
        getView().addCustomControls(KEY_SUMENTITY, KEY_PRORATIONENTITY);
        // 初始化默认tab
        String tabKey = getPageCache().get("currenttab");
        // The pageType checks run after the cache read, so a forced page type always wins over a
        // remembered tab.
        String pageType = (String)getView().getFormShowParameter().getCustomParam("pageType");
        if (SWCStringUtils.equals("salaryDetailResultPage", pageType)) {
            tabKey = "tabsum";
            getView().setVisible(Boolean.FALSE, new String[] {"tabproration"});
        }
        if (SWCStringUtils.equals("prorationResultDetailPage", pageType)) {
            tabKey = "tabproration";
            getView().setVisible(Boolean.FALSE, new String[] {"tabsum"});
        }
        if (SWCStringUtils.isEmpty(tabKey)) {
            tabKey = "tabsum";
        }
        // The chosen tab is stored back so that getCoverType, refreshEntity and deleteCoverData
        // all read the same value later.
        getPageCache().put("currenttab", tabKey);
        setSearchVisible(tabKey);
    }

    /**
     * Both search boxes feed search(), tab switches feed tabSelected and toolbar buttons feed
     * itemClick.
     */
    @Override
    public void registerListener(EventObject event) {
        // Both casts assume these controls exist on the form; a missing key would make the
        // listener calls fail.
        super.registerListener(event);
        Search search = (Search) getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
        Search search1 = (Search) getView().getControl(KEY_SEARCH1);
        search1.addEnterListener(this);
        Tab tab = (Tab) getView().getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Search text is not applied here. It is stored through the helper under the task id and this
     * page id, and the child list is then told to reload, so the child is expected to read the
     * cached text itself.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());

        // 查询关键字
        String searchText = evt.getText();
        String pageId = this.getPersonPageId();

        CalResultCoverHelper.cacheSearchText(searchText, getTaskId(), pageId);
        // The child page id was stored under this page's id by openCoverDataEntry, so a search
        // works only after a child list has been opened.
        String subPageId = pageCache.get(pageId, String.class);
        IFormView childView = this.getView().getView(subPageId);
        // Running a no-op refresh on the child view and sending its form action pushes the child's
        // reloaded rows to the client in the same response.
        childView.invokeOperation("donothing_refresh");
        getView().sendFormAction(childView);

    }

    /**
     * A tab switch records the new tab and swaps the visible search box. Both boxes are emptied
     * and the cached search text is cleared, so the newly opened list starts unfiltered.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        getPageCache().put("currenttab", tabSelectEvent.getTabKey());
        setSearchVisible(tabSelectEvent.getTabKey());
        Search search = (Search) getView().getControl(KEY_SEARCH);
        Search search1 = (Search) getView().getControl(KEY_SEARCH1);
        search.setSearchKey("");
        search1.setSearchKey("");
        CalResultCoverHelper.cleanCacheSearchText(getTaskId(), getPersonPageId());
        // 刷新数据
        refreshEntity();
    }

    /**
     * Each toolbar key maps to one action; unknown keys do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case KEY_DELETE:
                // 删除
                deleteCoverData();
                break;
            case KEY_MODIFY:
                // 修改
                modifyCoverData();
                break;
            case KEY_REFRESH:
                // 刷新
                refreshEntity();
                break;
            case KEY_EXPORT:
                // 导出
                doExportData();
                break;
            default:
                break;

        }
    }

    /**
     * 将单个子页面执行 数据新增 操作的事件通知至容器
     */
    public void createNewData(BizDataEventArgs e) {
        // The "enter" flag in the page cache makes this one-time setup run only for the first data
        // event of the page. Later events leave the tabs, header and cached data untouched.
        IPageCache pageCache = getView().getPageCache();
        String enter = pageCache.get("enter");
        // 默认新增
        if (SWCStringUtils.isEmpty(enter)) {
            // The flag is set before the work below, so a failure in the setup still keeps it from
            // running a second time.
            pageCache.put("enter", "1");
            // 初始化默认tab
            String tabKey = pageCache.get("currenttab");
            if (SWCStringUtils.isEmpty(tabKey)) {
                tabKey = "tabsum";
                pageCache.put("currenttab", tabKey);
            }
            setSearchVisible(tabKey);

            // Header labels and the task context must be in place before the child list opens,
            // because the list form is opened with this page as its parent.
            initTaskInfo();

            initCalPayRollTaskContext();

            // 缓存当前核算任务下的薪资项目相关数据
            cachePersonIdAndSalaryItemData(getTaskId(), getPersonPageId());

            // Same tab-to-form choice as refreshEntity: summary opens with cover type "2",
            // anything else with proration "1".
            if (SWCStringUtils.equals("tabsum", tabKey)) {
                openCoverDataEntry(KEY_SUMENTITY, KEY_SUMCOVERDATALIST, "2");
            } else {
                openCoverDataEntry(KEY_PRORATIONENTITY, KEY_PRORATIONCOVERLIST, "1");
            }
        }
    }

    /**
     * Handles the two confirms shown by doExportData and deleteCoverData; only a Yes result
     * triggers the work.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        switch (callBackId) {
            case CONFIRM_EXPORT_CALLBACK:
                // 是否导出
                if (MessageBoxResult.Yes.equals(result)) {
                    // This is the no-selection export. It passes an empty id list and true. The
                    // selected-row export in doExportData passes the ids and false instead.
                    CalResultCoverImportService service = new CalResultCoverImportService();
                    service.exportResultCoverData(taskId, personPageId, this.getView(), new ArrayList<>(0),
                        getCoverType(), true);
                }
                break;
            case CONFIRM_DELETE_CALLBACK:
                // 是否删除
                if (MessageBoxResult.Yes.equals(result)) {
                    // Delete permission is checked again at confirm time, using the same codes as
                    // deleteCoverData.
                    if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP")) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有覆盖数据“删除”的操作权限，请联系管理员。", "ResultCoverDataViewListPlugin_11", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    String tabKey = getPageCache().get("currenttab");
                    // The cover type is worked out again from the current tab, using the same rule
                    // as getCoverType.
                    String coverType = SWCStringUtils.equals(KEY_TABPRORATION, tabKey) ? "1" : "2";
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    // The valid person ids come from the list cached by deleteCoverData just
                    // before it showed this confirm. The selection is read again from the child
                    // grid.
                    List<Long> validIdList = pageCache.get(VALID_DELETE_PERSON_CACHE_KEY, List.class);
                    List<String> idList = getSelectedIds();
                    List<String> validIdStrList = new ArrayList<>(10);
                    // Keeps only rows whose person passed the status check. In proration, "7#a"
                    // and "8#b" with valid ids [7] keep only "7#a". In summary the row id itself
                    // is the person id.
                    for (String idstr : idList) {
                        if (SWCStringUtils.equals("2", coverType)) {
                            if (validIdList.contains(Long.parseLong(idstr))) {
                                validIdStrList.add(idstr);
                            }
                        } else {
                            String[] split = idstr.split("#");
                            if (validIdList.contains(Long.parseLong(split[0]))) {
                                validIdStrList.add(idstr);
                            }
                        }
                    }
                    // After the delete, or on any non-Yes answer, the lock that deleteCoverData
                    // took in checkLock is released right below.
                    deleteSelectedCoverData(tabKey, validIdStrList, coverType);
                }

                // 释放锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
                    CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                break;
            default:
                break;
        }
    }

    /**
     * The modal cover dialog opened by openCaLResultCoverView returns here under its form id. The
     * list is reloaded and the lock taken by modifyCoverData is released.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "hsas_calresultcoverlist":
                // 刷新数据
                refreshEntity();
                // 释放锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
                    CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                break;
            default:
                break;
        }
    }

    /**
     * Removes every per-page entry this view left in the task's app cache and clears the cached
     * search text. It then releases the result-cover lock, in case the page closes while an
     * operation still holds it.
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        Long taskId = getTaskId();
        String pageId = getPersonPageId();
        // The cache region is per task, and each key inside it ends with the task id and this page
        // id. Other pages open on the same task keep their own entries.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));

        // 清缓存
        // 核算结果查看相关
        String cachePersonDataKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, pageId);
        String cacheProrationDataKey =
            String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, pageId);
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, pageId);
        String cacheKey1 = String.format(Locale.ROOT, "viewprorationcoverdata_%d_%s", taskId, pageId);
        String cacheKey2 = String.format(Locale.ROOT, "viewsumcoverdata_%d_%s", taskId, pageId);
        String cacheKey3 = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId,
            pageId);
        String cacheKey4 = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, pageId);
        String cacheKey5 = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, pageId);
        // These key formats must match the ones used when the entries were written, such as in
        // cacheSumCoverData and cachePersonIdAndSalaryItemData; a mismatch would leave stale data
        // in the cache.
        appCache.remove(cachePersonDataKey);
        appCache.remove(cacheProrationDataKey);
        appCache.remove(cacheKey);
        appCache.remove(cacheKey1);
        appCache.remove(cacheKey2);
        appCache.remove(cacheKey3);
        appCache.remove(cacheKey4);
        appCache.remove(cacheKey5);
        CalResultCoverHelper.cleanCacheSearchText(taskId, pageId);

        // 释放锁
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
            CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
    }

    /**
     * Exactly one search box is visible at a time: searchap for the summary tab, searchap1 for any
     * other tab.
     */
    private void setSearchVisible(String tabKey) {
        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            getView().setVisible(Boolean.FALSE, KEY_SEARCH1);
            getView().setVisible(Boolean.TRUE, KEY_SEARCH);
        } else {
            getView().setVisible(Boolean.TRUE, KEY_SEARCH1);
            getView().setVisible(Boolean.FALSE, KEY_SEARCH);
        }
    }

    /**
     * Export has two paths. With no selection, it counts the filtered data, shows a tip when the
     * count is 0, or otherwise asks for confirmation with that count. With a selection, rows
     * outside the export data rule are dropped, and the rest are exported at once without a
     * confirm.
     */
    private void doExportData() {

        // A failed permission check returns silently here; no message is shown to the user.
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000004ae")) {
            return;
        }

        if (!checkDataAuth()) {
            return;
        }

        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        List<String> idStrList = getSelectedIds();
        String coverType = getCoverType();
        if (SWCListUtils.isEmpty(idStrList)) {
            int dataSize = getDataSize(taskId, personPageId, coverType);
            if (dataSize == 0) {
                String noDataMsg = ResManager.loadKDString("暂无数据可以导出。", "ResultCoverDataViewListPlugin_9",
                    "swc-hsas-formplugin", new Object[0]);
                getView().showTipNotification(noDataMsg);
            } else {
                String msg = MessageFormat.format(
                    ResManager.loadKDString("当前操作将导出{0}张覆盖数据，是否导出？",
                        "ResultCoverDataViewListPlugin_3", "swc-hsas-formplugin", new Object[0]),
                    dataSize);
                getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CONFIRM_EXPORT_CALLBACK, this));
            }
        } else {
            // 导出数据权限校验
            boolean dataAuth = checkHasDataAuth(idStrList, coverType, taskId);
            if (!dataAuth) {
                String noDataMsg = ResManager.loadKDString("很抱歉，您没有[导出][核算名单]的数据规则权限，请联系管理员。", "ResultCoverDataViewListPlugin_13", "swc-hsas-formplugin", new Object[0]);
                getView().showErrorNotification(noDataMsg);

            } else{
                CalResultCoverImportService service = new CalResultCoverImportService();
                service.exportResultCoverData(taskId, personPageId, this.getView(), idStrList, coverType, false);

            }
        }
    }

    /**
     * Filters idStrList in place through its iterator, so the list must be mutable; getSelectedIds
     * supplies an ArrayList. Returns true when at least one row remains. A proration row is
     * matched on the person id before "#".
     */
    private boolean checkHasDataAuth(List<String> idStrList, String coverType, Long taskId) {
        List<Long> personIds = CalResultCoverHelper.getResultCoverDataPersonIdList(taskId,
            "4730fc9f000004ae", coverType);
        for (Iterator<String> iterator = idStrList.iterator(); iterator.hasNext();) {
            String personIdStr = iterator.next();
            Long personId;
            if (SWCStringUtils.equals("2", coverType)) {
                personId = Long.valueOf(personIdStr);
            } else {
                String[] split = personIdStr.split("#");
                personId = Long.valueOf(split[0]);
            }
            if (!personIds.contains(personId)) {
                iterator.remove();
            }
        }

        if (SWCListUtils.isEmpty(idStrList)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Looks up the parent page's show parameter in the current session. When the parent's data
     * rights were cancelled, this page is marked cancelled as well, and an OK-only confirm is
     * shown under callback id "1000200". confirmCallBack lets that id fall through to its default
     * case.
     */
    private boolean checkDataAuth() {
        FormShowParameter parentViewParameter =
            SessionManager.getCurrent().getFormShowParameter(this.getView().getFormShowParameter().getParentPageId());
        // A missing parent parameter counts as unchanged rights, so the operation goes on.
        if (parentViewParameter != null && parentViewParameter.isCancelDataRight()) {

            getView().getFormShowParameter().setCancelDataRight(true);
            String msg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
                "ResultCoverDataViewListPlugin_10", "swc-hsas-formplugin", new Object[0]);

            this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener("1000200"));
            return false;
        }
        return true;
    }

    /**
     * Counts what an export without a selection would cover. Summary counts calculation persons
     * within the permitted person ids and the cached search text; proration counts cover rows
     * matching the search text.
     */
    private int getDataSize(Long taskId, String personPageId, String coverType) {
        String searchText = CalResultCoverHelper.getCacheSearchText(taskId, personPageId);
        int dataSize;
        if (SWCStringUtils.equals("2", coverType)) {
            List<Long> personIds = CalResultCoverHelper.getResultCoverDataPersonIdList(taskId,
                "4730fc9f000004ae", coverType);
            dataSize = CalResultCoverHelper.getCalPersonDyObjCount(personIds, taskId, searchText);
        } else {
            dataSize = CalResultCoverHelper.getProrationCoverDataCount(taskId, searchText);
        }
        return dataSize;
    }

    /**
     * Only the proration tab gives "1"; the summary tab, or no stored tab, gives "2".
     */
    private String getCoverType() {
        String tabKey = getPageCache().get("currenttab");
        return SWCStringUtils.equals(KEY_TABPRORATION, tabKey) ? "1" : "2";
    }

    /**
     * Re-caches the salary items and selected persons, then opens a fresh child list for the
     * current tab, falling back to the summary tab if none is stored.
     */
    private void refreshEntity() {
        // 缓存当前核算任务下的薪资项目相关数据
        cachePersonIdAndSalaryItemData(getTaskId(), getPersonPageId());
        String tabKey = getPageCache().get("currenttab");
        if (SWCStringUtils.isEmpty(tabKey)) {
            tabKey = "tabsum";
            getPageCache().put("currenttab", tabKey);
        }
        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            openCoverDataEntry(KEY_SUMENTITY, KEY_SUMCOVERDATALIST, "2");
        } else {
            openCoverDataEntry(KEY_PRORATIONENTITY, KEY_PRORATIONCOVERLIST, "1");
        }
    }

    /**
     * 缓存所选的按比例覆盖数据 key：taskId+pageId
     */
    @SuppressWarnings("unchecked")
    private void cacheProrationCoverData(List<String> selectedIdList, Long taskId, String curPageId) {
        // The helper builds one map per selected proration row. The result is stored under
        // prorationCoverData_<task>_<page>, which pageRelease removes.
        List<Map<String, String>> prorationItemCoverDataList =
            CalResultCoverHelper.assembleSelectedProrationCoverDataList(taskId, selectedIdList, false);

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey =
            String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, prorationItemCoverDataList);
    }

    /**
     * 缓存薪资项目相关数据及选中人员id
     */
    private void cachePersonIdAndSalaryItemData(Long taskId, String curPageId) {
        // The cover salary items come from the calculation rule version passed in by the caller.
        // When there are none, this returns early, and entries cached earlier for this page stay
        // as they were.
        Map<String, Object> itemMap =
            CalResultCoverHelper.assembleCoverSalaryItemMap(getCalRuleVid());
        if (itemMap.size() == 0) {
            return;
        }
        // Items are re-keyed by their numeric id, and insertion order is kept. For example,
        // "1001"→"Base" becomes 1001 → {itemid:"1001", itemname:"Base"}, and the helper then fills
        // more fields into those same maps.
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(itemMap.size());
        for (Map.Entry<String, Object> obj : itemMap.entrySet()) {
            Map<String, String> map =
                salaryItemMap.computeIfAbsent(Long.parseLong(obj.getKey()), single -> new HashMap<>(2));
            map.put("itemid", obj.getKey());
            map.put("itemname", obj.getValue().toString());
        }
        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, curPageId);
        String personIdCacheKey =
            String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, salaryItemMap);
        // The person list is taken as passed in the show parameters, which may be absent; it is
        // stored under viewpersonidlist for this page.
        appCache.put(personIdCacheKey, getSelectedPersonList());
    }

    /**
     * 缓存工资汇总覆盖中薪资项目及所选核算人员相关数据
     */
    private void cacheSumCoverData(List<String> selectedIdList, Long taskId, String curPageId, boolean isView) {
        // 取出覆盖薪资项目
        Map<String, Object> itemMap =
            CalResultCoverHelper.assembleCoverSalaryItemMap(getCalRuleVid());
        if (itemMap.size() == 0) {
            return;
        }
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(itemMap.size());
        for (Map.Entry<String, Object> obj : itemMap.entrySet()) {
            Map<String, String> map =
                salaryItemMap.computeIfAbsent(Long.parseLong(obj.getKey()), single -> new HashMap<>(2));
            map.put("itemid", obj.getKey());
            map.put("itemname", obj.getValue().toString());
        }
        // 对提取所有薪资项目数据信息进行组装
        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);
        // Summary row ids are plain person ids. A non-numeric id would throw NumberFormatException
        // here.
        List<Long> idList = selectedIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        // 获取所选核算人员数据
        DynamicObject[] calPersons =
            CalResultCoverHelper.getCalPersonData(idList, taskId, isView, "2DXPU453B4ZK");

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, salaryItemMap);
        // When no calculation persons come back, only the salary items are cached. The person-data
        // entry from an earlier call is left in place.
        if (calPersons != null && calPersons.length > 0) {
            assembleAndCacheCalPersonData(Arrays.asList(calPersons), taskId);
            String personSimpleDataCacheKey =
                String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, curPageId);
            Map<Long, Map<String, String>> personSimpleDataMap =
                (Map<Long, Map<String, String>>)appCache.get(personSimpleDataCacheKey, Map.class);
            appCache.put(personSimpleDataCacheKey, personSimpleDataMap);
        }
    }

    private Map<String, Map<String, String>> assembleAndCacheCalPersonData(List<DynamicObject> validCalPersonList,
        Long taskId) {
        // The cache key is built from getPersonPageId, which is the same page id that the callers
        // pass as curPageId. The caller ignores the returned map and relies only on the cached
        // entry.
        Map<String, Map<String, String>> calPersonSimpleDataMap =
            CalResultCoverHelper.assembleCalPersonSimpleDataMap(validCalPersonList, taskId, true);

        String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, getPersonPageId());
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // 缓存数据
        appCache.put(cacheKey, calPersonSimpleDataMap);
        return calPersonSimpleDataMap;
    }

    private void openCoverDataEntry(String targetKey, String formId, String coverType) {
        // Stored user settings for both child list forms are cleared for the current user on every
        // open, whichever tab is being shown.
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(),
            "hsas_sumcoverdatalist");
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(),
            "hsas_prorationcoverlist");
        FormShowParameter formShow = new FormShowParameter();
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        // 获取核算任务相关信息：精度、币别
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        // Opens the list inside the container named by targetKey, with this page as its parent.
        // isView "1" is always passed from this view.
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey(targetKey);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId(formId);
        formShow.setParentPageId(personPageId);
        formShow.setCustomParam("taskId", taskId);
        // Concatenating with "" turns whatever type the map holds into text before parsing. A
        // missing precision or currency id becomes "null" and throws NumberFormatException.
        formShow.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        formShow.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        formShow.setCustomParam("personPageId", personPageId);
        formShow.setCustomParam("coverType", coverType);
        formShow.setCustomParam("isView", "1");
        this.getView().showForm(formShow);

        // The new child page id is recorded under this page's id, replacing the previous one.
        // search and getSelectedIds use it to reach the list now on screen.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("personPageId", personPageId);
        pageCache.put(personPageId, formShow.getPageId());
    }

    /**
     * Order matters: permission, then lock, then selection and status checks. Each exit after
     * checkLock succeeds releases the lock. On success the lock stays held while the modal cover
     * dialog is open, and closedCallBack releases it when the dialog closes.
     */
    private void modifyCoverData() {
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP")) {
            return;
        }

        String coverType = getCoverType();
        Long taskId = getTaskId();
        // A true result means the lock was not obtained for this page, so the code returns without
        // releasing it.
        if (checkLock(taskId)) {
            return;
        }

        String pageId = getPersonPageId();

        List<String> idStrList = getSelectedIds();
        if (SWCListUtils.isEmpty(idStrList)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "ResultCoverDataViewListPlugin_0", "swc-hsas-formplugin", new Object[0]));
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
                CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }

        // The helper returns the selected ids whose persons pass the status and data checks for
        // this cover type; only those rows are cached for editing.
        List<String> validIdStrList =
            CalResultCoverHelper.checkPersonStatus(taskId, idStrList, coverType, "2DXPSF5JTISP");

        if (SWCListUtils.isEmpty(validIdStrList)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("所选数据的核算状态均不允许修改覆盖数据，或无数据权限，请检查后重新操作。",
                    "ResultCoverDataViewListPlugin_6", "swc-hsas-formplugin", new Object[0]));
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
                CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }

        // Proration rows are cached as row maps; summary rows are cached as salary items plus
        // person data, with isView set to false.
        if (SWCStringUtils.equals("1", coverType)) {
            // 缓存所选的按比例覆盖数据
            cacheProrationCoverData(validIdStrList, taskId, pageId);
        } else {
            cacheSumCoverData(validIdStrList, taskId, pageId, false);
        }

        // 跳转到核算结果覆盖页面
        openCaLResultCoverView(coverType);
    }

    /**
     * Validates the selection and counts the rows that can be deleted. It then stores the valid
     * person ids and asks for confirmation; the real delete happens in confirmCallBack. The lock
     * taken by checkLock is held across the confirm.
     */
    private void deleteCoverData() {
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP")) {
            return;
        }

        if (!checkDataAuth()) {
            return;
        }

        Long taskId = getTaskId();
        if (checkLock(taskId)) {
            return;
        }

        String tabKey = getPageCache().get("currenttab");
        List<String> idList = getSelectedIds();
        if (idList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "ResultCoverDataViewListPlugin_0", "swc-hsas-formplugin", new Object[0]));
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
                CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        String coverType = SWCStringUtils.equals(KEY_TABPRORATION, tabKey) ? "1" : "2";
        // 选中数据对应的人员数据
        List<Long> personIdList = assemblePersonIdList(idList, coverType);
        DynamicObjectCollection calPersonData =
            CalResultCoverHelper.getCalPersonData(personIdList, "2DXPSF5JTISP");
        // 校验人员核算状态
        Map<String, List<Long>> personCheckMap = checkPersonCalStatus(calPersonData, taskId);
        List<Long> validList = personCheckMap.get("validList");
        List<Long> unValidList = personCheckMap.get("unValidList");

        if (validList.size() == 0) {
            String errMsg = ResManager.loadKDString("所选数据的核算状态均不允许删除覆盖数据，或无数据权限，请检查后重新操作。",
                "ResultCoverDataViewListPlugin_4", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errMsg);
            // 释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()),
                CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }

        // For summary, each row is one person, so the invalid count is the size of the invalid
        // list. For proration, rows are counted. With rows "1#a", "1#b", "2#c" and person 1
        // invalid, totalCnt is 3 and unValidCnt is 2, although unValidList holds only one id.
        int totalCnt = idList.size();
        int unValidCnt = 0;
        if (SWCStringUtils.equals("2", coverType)) {
            unValidCnt = unValidList.size();
        } else {
            for (String idstr : idList) {
                String[] split = idstr.split("#");
                String personId = split[0];
                // A row id starting with "#" has an empty person part and is not counted as
                // invalid.
                if (SWCStringUtils.isNotEmpty(personId)) {
                    if (unValidList.contains(Long.parseLong(personId))) {
                        unValidCnt++;
                    }
                }
            }
        }
        String msg;
        // The message lists the blocked count only when some person failed. Otherwise it asks for
        // a plain confirmation of the total.
        if (unValidList.size() > 0) {
            msg = MessageFormat.format(ResManager.loadKDString(
                "共选中{0}条数据，其中{1}条数据因核算状态不符，不能进行删除操作，请问是否继续删除剩余数据？",
                "ResultCoverDataViewListPlugin_5", "swc-hsas-formplugin", new Object[0]), totalCnt, unValidCnt);
        } else {
            msg = MessageFormat.format(
                    ResManager.loadKDString("共选中{0}条数据，删除后数据无法恢复，请问是否继续删除？",
                            "ResultCoverDataViewListPlugin_7", "swc-hsas-formplugin", new Object[0]),
                    totalCnt);
        }

        // 缓存可删除的人员id
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put(VALID_DELETE_PERSON_CACHE_KEY, validList);
        getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_DELETE_CALLBACK, this));
    }

    /**
     * Returns true when the operation must stop. That happens when the task has rows being
     * calculated or rolled back, or when tryLock returns a mutex, whose operation name is put into
     * the message. A null from tryLock lets the caller go on, and the caller later releases this
     * operation key.
     */
    private boolean checkLock(Long taskId) {
        // 判断核算任务是否有计算中或计算回滚中的数据
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            getView().showTipNotification(
                ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。",
                    "CalPersonResultCoverOperateList_25", "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        // Task info is fetched before the lock attempt because the task number is needed in the
        // blocked message.
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
        String taskNumber = taskInfo.get("taskNumber");

        // 操作锁控制
        CalPayRollTaskMutex lock = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId),
            CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());

        // 当前任务是否可操作
        if (lock != null) {
            String msg = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法计算结果覆盖。",
                "ResultCoverDataViewListPlugin_12", "swc-hsas-formplugin",
                    new Object[] {taskNumber, lock.getCalPersonOperationEnum().getOperationName()});
            getView().showTipNotification(msg);
            return true;
        }

        return false;
    }

    /**
     * 删除选中的覆盖数据
     */
    private void deleteSelectedCoverData(String tabKey, List<String> idList, String coverType) {
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        // 记录操作日志
        ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
        resultCoverService.saveOpLogData(idList, taskId, personPageId);
        // 删除数据
        if (SWCStringUtils.equals(KEY_TABPRORATION, tabKey)) {
            CalResultCoverHelper.deleteProrationCoverDataByKeys(idList);
        } else {
            CalResultCoverHelper.deleteSumCoverDataByIds(idList);
        }
        // 回滚计算结果
        Map<String, List<Long>> personIdListCalblockMap =
            CalResultCoverHelper.assembleNeedCalBackPersonId(taskId, idList, coverType);
        // The helper groups the persons to roll back. All groups are merged into one list for a
        // single doCalBack call; an empty map skips the rollback.
        if (personIdListCalblockMap.size() > 0) {
            List<Long> allIdList = new ArrayList<>(10);
            personIdListCalblockMap.values().forEach(allIdList::addAll);
            CalResultCoverHelper.doCalBack(taskId, allIdList);
        }
        String successMsg = ResManager.loadKDString("操作成功。", "ResultCoverDataViewListPlugin_1", "swc-hsas-formplugin", new Object[0]);
        getView().showSuccessNotification(successMsg);
        // 记录操作日志
        MultiLangEnumBridge opDescBridge =
            new MultiLangEnumBridge("操作成功。", "ResultCoverDataViewListPlugin_1", "swc-hsas-formplugin");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除结果覆盖数据",
            "ResultCoverDataViewListPlugin_2", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_DELETE, opNameBridge, null, opDescBridge, null);
        // 清除覆盖数据条数缓存
        CalResultCoverHelper.removeResultCoverDataCountCache(taskId, personPageId);
        // 删除后，需要重新缓存所有数据
        refreshEntity();
    }

    /**
     * 根据申报状态和核算状态校验人员是否允许操作
     */
    private Map<String, List<Long>> checkPersonCalStatus(DynamicObjectCollection calPersonData, Long taskId) {
        // Sorts each queried person into validList or unValidList. A declare status of "1" makes a
        // person invalid at once. Otherwise the calculation status must be in the allowed list for
        // the task's tax setting.
        Map<String, List<Long>> checkMap = new HashMap<>(16);
        List<Long> validList = new ArrayList<>(10);
        List<Long> unValidList = new ArrayList<>(10);
        // 是否开启个税计算
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(getTaskId());
        // 个税计算开启时允许操作的核算状态: 待核算|部分核算|已核算|预处理异常|发送个税异常|同步个税异常|获取个税异常|后处理异常|取消核算异常
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
            CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
                CalStateEnum.CANCELCAL_ERROR.getCode());
        // 个税计算未开启时允许操作的核算状态: 待核算|部分核算|已核算|预处理异常|后处理异常|取消核算异常
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
            CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
                CalStateEnum.CANCELCAL_ERROR.getCode());

        // 已申报状态的人员不允许被删除
        List<Long> personIdList = calPersonData.stream()
            .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Persons with no entry in the declare-status map get null here and go on to the status
        // check.
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);

        for (DynamicObject personObj : calPersonData) {
            long personId = personObj.getLong("id");
            String calStatus = personObj.getString("calstatus");
            String declareStatus = declareStatusMap.get(personId);
            if (SWCStringUtils.equals("1", declareStatus)) {
                // 已申报状态的人员不允许被删除
                unValidList.add(personId);
                continue;
            }

            if (taxCalEnable) {
                if (taxOnValidCalStatus.contains(calStatus)) {
                    validList.add(personId);
                } else {
                    unValidList.add(personId);
                }
            } else {
                if (taxOffValidCalStatus.contains(calStatus)) {
                    validList.add(personId);
                } else {
                    unValidList.add(personId);
                }
            }
        }
        checkMap.put("validList", validList);
        checkMap.put("unValidList", unValidList);
        return checkMap;
    }

    /**
     * 组装选中人员的id集合
     */
    private List<Long> assemblePersonIdList(List<String> idList, String coverType) {
        // Removes duplicate person ids; the order of the returned list follows the HashSet and is
        // not the grid order. Proration "5#a", "5#b", "6#c" gives 5 and 6.
        Set<Long> personIdSet = new HashSet<>(16);
        // 按比例覆盖的按人员去重,工资汇总覆盖按人员去重
        if (SWCStringUtils.equals("1", coverType)) {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                personIdSet.add(Long.valueOf(split[0]));
            }
        } else {
            personIdSet = idList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toSet());
        }
        return new ArrayList<>(personIdSet);
    }

    /**
     * Reads the selected rows of the child grid currently on screen and returns their "idstr"
     * values, or an empty mutable list when nothing is selected.
     */
    private List<String> getSelectedIds() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String subPageId = pageCache.get(this.getPersonPageId(), String.class);
        EntryGrid entryGrid = (EntryGrid)this.getView().getView(subPageId).getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> idList = new ArrayList<>(10);
        if (selectRows == null || selectRows.length == 0) {
            return idList;
        }
        // The selected row numbers count across all pages, while the entry data holds only the
        // current page. With 20 rows per page on page 3, the start index is 40, so selected row 45
        // reads dataEntitys[5].
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        int pageRows = entryGrid.getPageRow();
        Integer pageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        int startRowIndex = (pageIndex - 1) * pageRows;
        logger.info("startRowIndex:{},pageRows:{},dataEntitys.length:{},selectRows:{}", startRowIndex, pageRows,
            dataEntitys.length, selectRows);
        for (int row : selectRows) {
            int index = row - startRowIndex;
            idList.add(dataEntitys[index].getString("idstr"));
        }
        return idList;
    }

    /**
     * Opens the result-cover editor as a modal dialog. The close-callback id equals the form id,
     * so closedCallBack can recognise the dialog and release the lock. Source "2" and the task
     * details are passed along as custom parameters.
     */
    private void openCaLResultCoverView(String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calresultcoverlist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calresultcoverlist"));
        Long taskId = getTaskId();
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
        String pageId = getPersonPageId();

        // 获取核算任务相关信息：精度、币别
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        showParameter.setCustomParam("taskId", taskId);
        showParameter.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("coverType", type);
        showParameter.setCustomParam("taskName", taskInfo.get("taskName"));
        showParameter.setCustomParam("periodName", taskInfo.get("payrollDate"));
        showParameter.setCustomParam("source", "2");
        this.getView().showForm(showParameter);
    }

    /**
     * The cast requires the taskId parameter to have been passed as a Long; a missing parameter
     * yields null.
     */
    private Long getTaskId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long)formShowParameter.getCustomParam("taskId");
    }

    private Long getCalRuleVid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long)formShowParameter.getCustomParam("calRuleVid");
    }

    /**
     * The page id of this container acts as the per-page suffix in every cache key and as the
     * parent page id of the child lists.
     */
    private String getPersonPageId() {
        return getView().getPageId();
    }

    /**
     * Returns null when the opener passed no selectedPersonList.
     */
    @SuppressWarnings("unchecked")
    private List<Long> getSelectedPersonList() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (List<Long>)formShowParameter.getCustomParam("selectedPersonList");
    }

    /**
     * Fills the header labels from the task info and adds the task name to the tab title.
     */
    private void initTaskInfo() {
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(getTaskId());
        Label taskName = getView().getControl("caltasknamevalue");
        taskName.setText(taskInfo.get("taskName"));

        UpdateTabNameHelper.updateTabNameBySuffixValue(getView(), taskInfo.get("taskName"));

        Label taskType = getView().getControl("caltasktypevalue");
        taskType.setText(getTaskTypeName(taskInfo.get("taskType")));

        Label groupName = getView().getControl("payrollgroupvalue");
        groupName.setText(taskInfo.get("payrollGroupName"));

        Label payrollScene = getView().getControl("calscenevalue");
        payrollScene.setText(taskInfo.get("payrollScene"));

        Label payrollDate = getView().getControl("calperiodvalue");
        // “第{0}次”
        String msg = ResManager.loadKDString("第{0}次", "CalResultCoverListViewPlugin_0",
            "swc-hsas-formplugin", new Object[0]);

        // The period label joins the payroll date with the calculation count. A date "P" and a
        // count "2" give "P  第2次".
        payrollDate.setText(taskInfo.get("payrollDate") + "  " + MessageFormat.format(msg, taskInfo.get("calCount")));
    }

    /**
     * Builds a context holding one task, which has an empty operation-parameter map and the
     * current task id. It is stored as JSON in the page cache under "calPayRollTaskContext".
     */
    private void initCalPayRollTaskContext() {
        CalPayRollTaskContext context = new CalPayRollTaskContext();
        List<CalPayRollTask> taskList = new ArrayList<CalPayRollTask>(1);
        CalPayRollTask task = new CalPayRollTask();
        task.setOperationParam(new HashMap<String, Object>(5));
        task.setCalPayRollTaskId(getTaskId());
        taskList.add(task);
        context.setValidDatas(taskList);
        getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(context));
    }

    /**
     * Only type "0" maps to regular payroll calculation; any other value, null included, maps to
     * additional calculation.
     */
    private String getTaskTypeName(String type) {
        String taskTypeName;
        if (SWCStringUtils.equals("0", type)) {
            // 常规薪资核算
            taskTypeName = ResManager.loadKDString("常规薪资核算",
                "CalPersonResultCoverOperateList_14", "swc-hsas-formplugin", new Object[0]);
        } else {
            // 追加薪资核算
            taskTypeName = ResManager.loadKDString("追加薪资核算",
                "CalPersonResultCoverOperateList_15", "swc-hsas-formplugin", new Object[0]);
        }
        return taskTypeName;
    }

}
