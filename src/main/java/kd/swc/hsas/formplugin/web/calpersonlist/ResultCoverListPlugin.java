/*
 * Lets a user edit overrides of payroll calculation results for one task and saves them. Cover
 * type "2" overrides per-person totals. Any other value, as in the "1" branches, overrides per
 * proration segment. The grid and its columns are built at runtime from a salary-item map cached
 * per task and person page, so initialize, getEntityType, loadCustomControlMetas, beforeBindData
 * and onGetControl all rebuild the same field set and must stay in step. Edits are kept in a
 * task-scoped app cache keyed by task id and person page id. Most actions that change the page or
 * its data first write the visible page into that cache with updateModelToChangeData, then reload
 * the grid with CalResultCoverHelper.loadGridData. Saving either stores the overrides only, or
 * asks whether to recalculate, then runs CalHelper.checkCert and the calculation-element version
 * check before recalculating and closing; pageRelease removes the cache entries and releases the
 * task.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCErrorInfoEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 计算结果覆盖列表
 */
public class ResultCoverListPlugin extends AbstractFormPlugin implements SearchEnterListener, EntryGridBindDataListener, EntryGridSetRowDataListener {
    private static final Log logger = LogFactory.getLog(ResultCoverListPlugin.class);
    /**
     * Key of the search box. search() acts only on events whose source has this key.
     */
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_TIPS_OFF = "tipsoff";
    /**
     * Operation keys dispatched in afterDoOperation. BTN_SAVE is also the key under which saves
     * are written to the operation log.
     */
    private static final String BTN_CLEAR = "donothing_clear";
    private static final String BTN_DELETE = "donothing_delete";
    private static final String BTN_SAVE = "donothing_save";
    private static final String BTN_ADD = "donothing_add";
    // 保存确认回调
    private static final String SAVE_CONFIRM_CALLBACK = "save_confirm_callback";
    // 选择是否保存新版本回调处理
    private static final String NEW_CALVERSION_CALLBACK = "new_calversion_callback";
    // 重算版本数据缓存key
    private static final String RECAL_VERSION_DATA_KEY = "recal_version_data_key";
    // 增加人员 回调
    private static final String ADD_PERSON_CALLBACK = "add_person_callback";
    // 继续关闭 回调
    private static final String CONTINUE_CLOSE_CALLBACK = "continue_close";

    /**
     * 初始化，添加自定义控件
     */
    @Override
    public void initialize() {
        super.initialize();
        // Declaring entryentity as a custom control makes the framework ask loadCustomControlMetas
        // and onGetControl for its runtime columns and editors, instead of using only the template
        // grid.
        getView().addCustomControls(new String[]{"entryentity"});
        // 替换模板中原始表格
        createAndReplaceEntryControl();
        // 禁止按编号设置行数据时自动新增行
        getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * 注册监听
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The search box must exist under KEY_SEARCH, since the enter listener is added without a
        // null check.
        Search search = getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
        // Registers for item clicks from the advcontoolbarap toolbar. The donothing_* operations
        // of its buttons are then handled in afterDoOperation.
        addItemClickListeners(new String[]{"advcontoolbarap"});
        // getControl returns the grid built in onGetControl, so both listeners attach to the
        // runtime grid rather than to the template one.
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
    }

    /**
     * 界面根据模型加载数据后触发此事件
     *
     * @param event
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Fills the task and period labels from the opener's custom params, then sets the title
        // from the cover type.
        initTaskInfo();
        initTitle();
        // The isView flag in the page cache is reset to "0" on every bind.
        getView().getPageCache().put("isView", "0");
    }

    /**
     * 查询事件，对列表内容根据人员进行过滤
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Events from any other search control fall through and change nothing.
        if (StringUtils.equals(KEY_SEARCH, search.getKey())) {
            String searchText = evt.getText();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            String currentPageIndex = getCurrentPageIndex();
            // Edits on the visible page go into the change cache before the reload; otherwise the
            // filtered rows would replace them and they would be lost.
            CalResultCoverHelper.updateModelToChangeData(getPageRow(), currentPageIndex, getCoverType(), entryEntity, getTaskId(), getPersonPageId());
            // The search text is cached per task and person page rather than passed to
            // loadGridData, which receives only the page index, the page size and the page cache.
            CalResultCoverHelper.cacheSearchText(searchText, getTaskId(), getPersonPageId());
            // Reloads the same page index under the new filter. The index is parsed from the
            // grid's entry state, as read by getCurrentPageIndex.
            CalResultCoverHelper.loadGridData(getModel(), Integer.parseInt(currentPageIndex), getPageRow(), getView().getPageCache(), "entryentity", getClientService(), false);
            getView().updateView("entryentity");
        }
    }

    /**
     * 加载自定义控件，把控件放到界面上
     *
     * @param metasArgs
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        // The source is the show parameter, so task id, person page id, cover type and precision
        // come from the opener's custom params. Precision must be present as an Integer, because
        // unboxing null to int throws NullPointerException.
        FormShowParameter formShowParam = (FormShowParameter) metasArgs.getSource();
        // 获取参数
        Long taskId = (Long) formShowParam.getCustomParam("taskId");
        String personPageId = (String) formShowParam.getCustomParam("personPageId");
        String coverType = (String) formShowParam.getCustomParam("coverType");
        int precision = (Integer) formShowParam.getCustomParam("precision");
        // Reads the runtime entity metadata of the form being shown. createEntryAp then builds
        // columns for each cached salary item at the given precision, matching the grid built
        // elsewhere in this class.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formShowParam.getFormId(), MetaCategory.Entity), MetaCategory.Entity);
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap, coverType, false);
        // Only the columns part of the generated control meta is used. The map needs id
        // entryentity so the columns apply to that grid.
        Object columns = entryAp.createControl().get("columns");
        // 必须符合如下格式
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", columns);
        metasArgs.getItems().add(mapEntry);
    }

    /**
     * 获取实体类信息事件
     *
     * @param eventArgs
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        // 获取原始的实体类型
        MainEntityType oldMainType = eventArgs.getOriginalEntityType();
        // Properties are registered on a clone rather than on the original type taken from the
        // event.
        MainEntityType newMainType;
        // 获取实体类
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // A clone failure is rethrown as a business exception with an empty error code and the
            // original message.
            throw new KDBizException(e1, new ErrorCode("", e1.getMessage()));
        }
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(getTaskId(), getPersonPageId());
        // Adds one dynamic property for each cached salary item to the entryentity entry type,
        // using the same task, person page and cover type as the grid columns, so bound values
        // have fields to go into.
        CalResultCoverHelper.registerProp((EntryType) newMainType.getAllEntities().get("entryentity"), salaryItemMap, getCoverType(), getTaskId(), false);
        try {
            // The type is cloned once more after registration, and that second copy becomes this
            // page's entity type.
            newMainType = (MainEntityType) newMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1, new ErrorCode("", e1.getMessage()));
        }
        eventArgs.setNewEntityType(newMainType);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // New data starts on page 1 of the cached result set.
        CalResultCoverHelper.loadGridData(getModel(), 1, getPageRow(), getView().getPageCache(), "entryentity", getClientService(), false);
    }

    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // Removes values for rows at or past the end of the current page before the grid sends
        // them. Example: 50 rows per page on page 2 gives maxRowIndex 100, so tuples for row 100
        // and above are dropped and rows below 100 stay.
        Map<String, List<Tuple<Integer, Object>>> values = event.getValues();
        EntryGrid entryGrid = getView().getControl("entryentity");
        Integer pageRows = entryGrid.getEntryState().getPageRows();
        Integer pageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        Integer maxRowIndex = pageRows * pageIndex;
        for (Map.Entry<String, List<Tuple<Integer, Object>>> entry : values.entrySet()) {
            List<Tuple<Integer, Object>> value = entry.getValue();
            Iterator<Tuple<Integer, Object>> iterator = value.iterator();
            while (iterator.hasNext()) {
                Tuple<Integer, Object> next = iterator.next();
                Integer rowIndex = next.item1;
                // Removal goes through the iterator, which is needed to delete from the list while
                // looping over it.
                if (rowIndex >= maxRowIndex) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Rebuilds the editors from the same custom params used in loadCustomControlMetas, but
        // against the hsas_calresultcoverlist metadata. They are added to the grid so each column
        // has a field control bound to this view.
        FormShowParameter formShowParam = getView().getFormShowParameter();
        Long taskId = (Long) formShowParam.getCustomParam("taskId");
        String personPageId = (String) formShowParam.getCustomParam("personPageId");
        String coverType = (String) formShowParam.getCustomParam("coverType");
        int precision = (Integer) formShowParam.getCustomParam("precision");
        // 根据实体获取元数据
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_calresultcoverlist", MetaCategory.Entity), MetaCategory.Entity);
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap, coverType, false);
        EntryGrid entryGrid = getView().getControl("entryentity");
        // buildRuntimeControl returns a container whose items are the field editors. Each one gets
        // this view before it joins the grid.
        List<Control> controlList = ((Container) entryAp.buildRuntimeControl()).getItems();
        // 把控件放到界面上
        for (Control fieldEdit : controlList) {
            fieldEdit.setView(getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // The bind listener is registered again on the grid instance that exists at this point.
        entryGrid.addDataBindListener(this);
    }

    /**
     * 根据key获取控件
     *
     * @param args
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // The grid key gets a freshly built grid. Any other key is treated as a salary-item field
        // whose editor depends on the item's data type.
        if (SWCStringUtils.equals(key, "entryentity")) { // 创建分录控件，替换原模板中控件
            EntryGrid entryGrid = createEntryControl();
            // A new grid needs its own set-row-data listener so the page-end pruning in
            // entryGridSetRowData applies to it.
            entryGrid.addSetRowDataListener(this);

            args.setControl(entryGrid);
        } else { // 创建薪酬项目对应的字段控件
            initItemField(args, key);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only the four donothing operations are acted on, and only after a successful result. Any
        // other key falls through the switch untouched.
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Without an operation result nothing is done, not even hiding the message.
        if (operationResult == null) {
            return;
        }
        // 隐藏操作的消息提示框
        operationResult.setShowMessage(false);
        // The operation's own message is hidden, because each branch shows its own tips and
        // confirmations.
        if (operationResult != null && operationResult.isSuccess()) {
            switch (opKey) {
                case BTN_SAVE: {
                    saveCoverResult();
                    break;
                }
                case BTN_CLEAR: {
                    clearCalResultCover();
                    break;
                }
                case BTN_DELETE: {
                    deleteCalResultCover();
                    break;
                }
                case BTN_ADD: {
                    addCalPerson();
                    break;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Routes closed message boxes by callback id. Task id, person page id and the localized
        // operation name are gathered up front for the save paths.
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        String opName = ResManager.loadKDString("计算结果覆盖", "ResultCoverListPlugin_2", "swc-hsas-formplugin");
        switch (callBackId) {
            case NEW_CALVERSION_CALLBACK: {// 是否生成新版本回调
                // Runs for any button. The version number comes from the cached version data: Yes
                // builds or takes the new version, any other result takes the old one. The cached
                // isCurPage decides which view shows the outcome.
                execSaveAndReCal(getCacheVersionNo(result), opName, getIsCurPage(), taskId);
                break;
            }
            case SAVE_CONFIRM_CALLBACK: { // 保存确认回调
                // Yes means save and recalculate, No means save only, and any other result does
                // nothing.
                if (MessageBoxResult.Yes.equals(result)) {
                    // 判断是否生成新版本
                    getView().getParentView().getPageCache().put("invokeOperation", "true");
                    // checkNewCalVersion returns true when no new version needs confirming, so
                    // recalculation runs at once. Otherwise it has already shown the version
                    // confirm, and recalculation waits for NEW_CALVERSION_CALLBACK.
                    boolean flag = checkNewCalVersion(false);
                    if (flag) {
                        // The result here is Yes, so getCacheVersionNo takes
                        // formula_grade_cachekey, or formula_grade_verion, from the data
                        // checkNewCalVersion just cached.
                        execSaveAndReCal(getCacheVersionNo(result), opName, getIsCurPage(), taskId);
                    }
                } else if (MessageBoxResult.No.equals(result)) { // 仅保存
                    // The parent's invokeOperation flag is set the same way before a plain save.
                    getView().getParentView().getPageCache().put("invokeOperation", "true");
                    onlySaveCoverData(taskId, personPageId, opName);
                }
                break;
            }
            case CONTINUE_CLOSE_CALLBACK: { // 继续关闭回调
                // Yes is the exit-without-saving button. Pending changes and wait-delete ids are
                // dropped, and forceClose makes beforeClosed skip its prompt so the close
                // operation goes through.
                if (MessageBoxResult.Yes.equals(result)) {
                    deleteCacheData();
                    getView().getPageCache().put("forceClose", "1");
                    getView().invokeOperation("close");
                }
                break;
            }
        }
    }

    /**
     * 增加人员回调处理
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Every closed child form lands here. An empty selection reloads page 1 whatever the
        // action id is.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Return data is expected to be the ListSelectedRowCollection that the lookup list opened
        // by addCalPerson returns.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        // Cancelling or selecting nothing still reloads page 1, so the grid reflects the cache
        // that addCalPerson wrote before opening the picker.
        if (SWCListUtils.isEmpty(returnData)) {
            // 刷新当前页数据
            CalResultCoverHelper.loadGridData(getModel(), 1, getPageRow(), getView().getPageCache(), "entryentity", getClientService(), false);
            getView().updateView("entryentity");
            return;
        }
        String coverType = getCoverType();
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        switch (actionId) {
            case ADD_PERSON_CALLBACK: { // 增加人员回调
                // 判断增加后的人员是否大于可编辑的最大条数
                List<Long> personIdList = returnData.stream().map(single -> (Long) single.getPrimaryKeyValue()).collect(Collectors.toList());
                Long taskId = getTaskId();
                String pageId = getPersonPageId();
                int total;
                // Proration cover counts the proration item rows the selected persons produce
                // under the task's calrulev, plus the cached proration rows. Result cover counts
                // the selected persons plus the cached persons. Example: 19,990 cached plus 20
                // selected gives 20,010.
                if (SWCStringUtils.equals("1", coverType)) {
                    List<Map<String, String>> existDataList = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
                    DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
                    DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
                    List<DynamicObject> prorationItemDataList = CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), personIdList, false, taskId);
                    total = prorationItemDataList.size() + existDataList.size();
                } else {
                    Map<String, Map<String, String>> existSumDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false);
                    total = personIdList.size() + existSumDataMap.size();
                }
                String msg = "";
                logger.info("total_addpersonata_size:{}", total);
                // 判断添加的数据是否大于最大限制2万
                if (total > 20000) {
                    msg = ResManager.loadKDString("添加的数据会导致弹窗总数据超过最大限制2万行，请重新选择。", "ResultCoverListPlugin_10", "swc-hsas-formplugin");
                }
                if (SWCStringUtils.isNotEmpty(msg)) {
                    getView().showTipNotification(msg);
                    return;
                }
                // Within the limit, the service for the cover type adds the persons' data to the
                // cache, and the grid is reloaded from page 1.
                service.addNewPersonData(personIdList, taskId, pageId);
                CalResultCoverHelper.loadGridData(getModel(), 1, getPageRow(), getView().getPageCache(), "entryentity", getClientService(), false);
                getView().updateView("entryentity");
                break;
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // The visible page is written to the change cache before the change check, so edits on the
        // current page count.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String currentPageIndex = getCurrentPageIndex();
        CalResultCoverHelper.updateModelToChangeData(getPageRow(), currentPageIndex, getCoverType(), entryEntity, getTaskId(), getPersonPageId());
        boolean isChange = getDataChanged();
        // forceClose "1" is set after a successful save or a confirmed exit and skips the prompt
        // entirely.
        String forceClose = getView().getPageCache().get("forceClose");
        if (SWCStringUtils.equals("1", forceClose)) {
            return;
        }
        // The prompt appears only when changes exist and the close event asks for the change
        // check. The close is cancelled, and resumes from CONTINUE_CLOSE_CALLBACK only if the user
        // picks exit.
        if (isChange && event.isCheckDataChange()) {
            event.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONTINUE_CLOSE_CALLBACK, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // 返回编辑
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HSASCalTableList_0", "swc-hsas-formplugin"));
            // 直接退出
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "HSASCalTableList_88", "swc-hsas-formplugin"));
            // OKCancel buttons are relabelled through btnNameMaps: Cancel returns to editing, Yes
            // exits without saving.
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "ResultCoverListPlugin_14", "swc-hsas-formplugin");
            // 变动数据：“{0}”。
            String changeMsg = ResManager.loadKDString("变动数据：“{0}”。", "ResultCoverListPlugin_13", "swc-hsas-formplugin");
            // 构建更改描述
            String changeDesc = MessageFormat.format(changeMsg, getChangeItemMsg());
            // The detail line lists the file numbers returned by getChangeItemMsg inside the
            // formatted change message.
            getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    /**
     * 界面卸载时触发此事件,清理缓存数据
     *
     * @param event
     */
    @Override
    public void pageRelease(EventObject event) {
        // Removes each cache entry this page keeps under the task's app cache, using the same key
        // formats as the rest of the class, then releases the task for the result-cover operation.
        super.pageRelease(event);
        // 清理缓存数据
        Long calPayRollTaskId = getTaskId();
        // The app cache region is per task id. Keys inside it also carry the person page id, so
        // pages on the same task with different person page ids use separate entries.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calPayRollTaskId));
        String curSearchTextcacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", calPayRollTaskId, getPersonPageId());
        String curPersoncacheKey = String.format(Locale.ROOT, "curPersonIdList_%s_%s", calPayRollTaskId, getPersonPageId());
        String itemIndexcacheKey = String.format(Locale.ROOT, "itemIndex_%d_%s", calPayRollTaskId, getPersonPageId());
        String changeDatacacheKey = String.format(Locale.ROOT, "changeData_%d_%s", calPayRollTaskId, getPersonPageId());
        String prorationChangeDatacacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", calPayRollTaskId, getPersonPageId());
        String rowsIdMapcacheKey = String.format(Locale.ROOT, "rowsIdMap_%d_%s", calPayRollTaskId, getPersonPageId());
        String waitDeletecacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", calPayRollTaskId, getPersonPageId());
        appCache.remove(curSearchTextcacheKey);
        appCache.remove(curPersoncacheKey);
        appCache.remove(itemIndexcacheKey);
        appCache.remove(changeDatacacheKey);
        appCache.remove(rowsIdMapcacheKey);
        appCache.remove(waitDeletecacheKey);
        appCache.remove(prorationChangeDatacacheKey);
        String memoCacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", calPayRollTaskId, getPersonPageId());
        // 清理备注缓存
        appCache.remove(memoCacheKey);
        // Releases hsas_calpayrolltask for this task id under the OP_CAL_RESULT_COVER operation
        // key.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        FormShowParameter formShowParameter = getFormShowParameter();
        String coverType = (String) formShowParameter.getCustomParam("coverType");
        // The title depends only on the coverType custom param.
        String captionName = getCaption(coverType);
        Label caption = getView().getControl("labelap");
        caption.setText(captionName);
    }

    /**
     * 根据覆盖类型获取标题
     * @param type
     * @return
     */
    private String getCaption(String type) {
        String caption;
        // "2" gives the calculation result cover title. Any other value, including null, gives the
        // proration cover title.
        if (SWCStringUtils.equals("2", type)) {
            caption = ResManager.loadKDString("计算结果覆盖", "CalPersonResultCoverOperateList_16", "swc-hsas-formplugin");
        } else {
            caption = ResManager.loadKDString("分段结果覆盖", "CalPersonResultCoverOperateList_17", "swc-hsas-formplugin");
        }
        return caption;
    }

    /**
     * 初始化控件
     *
     * @param args
     * @param key
     */
    private void initItemField(OnGetControlArgs args, String key) {
        // 根据控件对应的薪酬项目数据类型确定控件类型
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(getTaskId(), getPersonPageId());
        // Without cached salary items no control is set on args.
        if (salaryItemMap == null) {
            return;
        }
        // Field keys carry a four-character prefix before the salary item id, so keys must be at
        // least four characters long. Example: a key "abcd1001" looks up item "1001".
        String itemId = key.substring(4);
        Map<String, String> itemMap = salaryItemMap.get(itemId);
        if (itemMap == null || itemMap.size() == 0) {
            return;
        }
        FieldEdit field;
        // The editor follows the item's datatype: the date, amount and number codes get matching
        // editors, and anything else, including a missing datatype, gets a text editor.
        if (SWCShowType.DATE.getCode().equals(itemMap.get("datatype"))) {
            field = new DateEdit();
        } else if (SWCShowType.AMOUNT.getCode().equals(itemMap.get("datatype"))) {
            field = new AmountEdit();
        } else if (SWCShowType.NUM.getCode().equals(itemMap.get("datatype"))) {
            field = new DecimalEdit();
        } else {
            field = new TextEdit();
        }
        // The editor is bound to the entryentity entry and to this view's model, so it reads and
        // writes the row field with the same key as the control.
        field.setFieldKey(key);
        field.setEntryKey("entryentity");
        field.setEntryControlKey("entryentity");
        field.setView(getView());
        field.setKey(key);
        field.setModel(this.getView().getModel());
        args.setControl(field);
    }

    /**
     * 根据已经变动过的数据获取变动人员的档案编号
     */
    private String getChangeItemMsg() {
        // Builds the comma-separated file numbers shown when closing with unsaved changes. Changed
        // rows come first, then rows cleared and waiting for deletion.
        StringBuilder sb = new StringBuilder();
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, taskId);
        Map<String, Object> prorationChangeData = CalResultCoverHelper.getProrationChangeData(personPageId, taskId);
        List<String> waitDeleteData = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        Map<String, Map<String, String>> personMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, personPageId, false);
        List<Map<String, String>> prorationDataList = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, personPageId, false);
        // Proration rows are indexed by idstr. With a duplicate idstr the first row is kept.
        Map<String, Map<String, String>> prorationDataMap = prorationDataList.stream().collect(Collectors.toMap(dataMap -> dataMap.get("idstr"), Function.identity(), (v1, v2) -> v1));
        String coverType = getCoverType();
        // For result cover the change keys are person ids looked up in the cached person map.
        // Entries without person data are skipped.
        if (SWCStringUtils.equals("2", coverType) && sumChangeData.size() > 0) {
            for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
                Map<String, String> map = personMap.get(entry.getKey());
                if (map == null || map.size() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(map.get("filenumber"));
            }
        }
        // For proration cover the change keys are idstr values, looked up in the proration rows.
        if (SWCStringUtils.equals("1", coverType) && prorationChangeData.size() > 0) {
            for (Map.Entry<String, Object> entry : prorationChangeData.entrySet()) {
                String idstr = entry.getKey();
                Map<String, String> map = prorationDataMap.get(idstr);
                if (map == null || map.size() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(map.get("filenumber"));
            }
        }
        // Cleared rows are appended for either cover type, looked up by idstr for proration cover
        // and by person id otherwise. Ids not found add nothing.
        if (waitDeleteData.size() > 0) {
            for (String personId : waitDeleteData) {
                Map<String, String> map;
                if (SWCStringUtils.equals("1", coverType)) {
                    map = prorationDataMap.get(personId);
                } else {
                    map = personMap.get(String.valueOf(personId));
                }
                if (map == null || map.size() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(map.get("filenumber"));
            }
        }
        return sb.toString();
    }

    /**
     * 界面更改的数据是否发生变化
     *
     * @return
     */
    protected boolean getDataChanged() {
        // Looks only at the change map of the current cover type; wait-delete ids are not counted.
        // A cover type other than "1" or "2" reports a change.
        String personPageId = getPersonPageId();
        Long taskId = getTaskId();
        String coverType = getCoverType();
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, taskId);
        Map<String, Object> prorationChangeData = CalResultCoverHelper.getProrationChangeData(personPageId, taskId);
        if (SWCStringUtils.equals("1", coverType) && prorationChangeData.size() == 0) {
            return false;
        }
        if (SWCStringUtils.equals("2", coverType) && sumChangeData.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 仅保存覆盖数据
     *
     * @param taskId
     * @param personPageId
     * @param opName
     */
    private void onlySaveCoverData(Long taskId, String personPageId, String opName) {
        // The service for the current cover type writes the cached overrides without
        // recalculation.
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(getCoverType());
        service.doOnlySave(true, "1", taskId, personPageId);
        IPageCache pageCache = getView().getPageCache();
        // The page index is read from the page cache and defaults to "1" when nothing was stored.
        String currentPageIndex = pageCache.get("currentPageIndex");
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }
        // 清理缓存
        deleteCacheData();
        // 避免保存成功后出现界面关闭提示
        getView().getPageCache().put("forceClose", "1");
        // 保存成功后重新刷新当前页数据
        CalResultCoverHelper.loadGridData(getModel(), Integer.parseInt(currentPageIndex), getPageRow(), pageCache, "entryentity", getClientService(), false);
        // The reload above reads the saved data back after the change cache was cleared, so the
        // grid shows no pending edits.
        getView().updateView("entryentity");
        // 操作结果弹窗提示即可
        String successMsg = ResManager.loadKDString("操作成功。", "ResultCoverListPlugin_6", "swc-hsas-formplugin");
        // 操作名称
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("计算结果覆盖", "ResultCoverListPlugin_2", "swc-hsas-formplugin");
        // 操作描述
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("操作成功。", "ResultCoverListPlugin_6", "swc-hsas-formplugin");
        // Records the save in the operation log under BTN_SAVE with a localized name and
        // description, then shows the success tip.
        SWCOpLogServiceHelper.addOpLog(getView(), BTN_SAVE, opNameBridge, null, opDescBridge, null);
        getView().showSuccessNotification(successMsg);
    }

    /**
     * 增加人员
     */
    private void addCalPerson() {
        // Opens a multi-select lookup of the task's calculation persons, filtered by allowed
        // status and by cover type, after writing the current page to the cache.
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        String coverType = getCoverType();
        // With tax calculation enabled the allowed statuses also include the push-tax, tax-calc
        // and pull-tax error states.
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        ListShowParameter showParameter = setListShowParam(taskId);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // 开启个税计算时可选人员的核算状态
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
                CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
                CalStateEnum.CANCELCAL_ERROR.getCode());
        // 未开启个税计算时可选人员的核算状态
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
                CalStateEnum.CANCELCAL_ERROR.getCode());
        // Filters are added to the list held by the show parameter's filter parameter, so they
        // travel with the lookup form.
        qFilters.add(new QFilter("caltask", "=", taskId));
        if (taxCalEnable) {
            qFilters.add(new QFilter("calstatus", "in", taxOnValidCalStatus));
        } else {
            qFilters.add(new QFilter("calstatus", "in", taxOffValidCalStatus));
        }
        // 计算结果覆盖过滤掉已经存在的人员
        if (SWCStringUtils.equals("2", coverType)) {
            // Result cover excludes persons already in the cache by id. Proration cover restricts
            // the lookup to the valid person id set from the helper.
            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, personPageId, false);
            List<Long> existPersonIdList = personSimpleDataMap.keySet().stream().map(personIdStr -> Long.valueOf(personIdStr)).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "not in", existPersonIdList));
        } else {
            // 分段结果覆盖仅可选择有效的人员
            Set<Long> validPersonIdSet = CalResultCoverHelper.assembleValidProrationPersonIdSet(taskId, personPageId);
            qFilters.add(new QFilter("id", "in", validPersonIdSet));
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String currentPageIndex = getCurrentPageIndex();
        // Current page edits are written to the cache before the lookup opens, because
        // closedCallBack reloads page 1 from the cache.
        CalResultCoverHelper.updateModelToChangeData(getPageRow(), currentPageIndex, getCoverType(), entryEntity, taskId, personPageId);
        // 关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_PERSON_CALLBACK);
        // The close callback sends the selection to closedCallBack under ADD_PERSON_CALLBACK.
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 设置list参数
     *
     * @param calTaskId 任务id
     * @return ListShowParameter
     */
    protected ListShowParameter setListShowParam(Long calTaskId) {
        // 核算名单记录弹出框结果列表
        ListShowParameter listShowParameter = new ListShowParameter();
        // Builds a modal, multi-select lookup of hsas_retcoverpersonf7 inside bos_listf7, 960 by
        // 580 pixels, without a title and with rights checked.
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        // 核算人员基础列表F7
        listShowParameter.setBillFormId("hsas_retcoverpersonf7");
        listShowParameter.setCaption(ResManager.loadKDString("薪资核算记录",
                "HSASCalTableApprovalPlugin_1", "swc-hsas-formplugin"));

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");

        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 传入要计算的薪资任务id
        listShowParameter.setCustomParam("calTaskId", calTaskId);
        // 将任务id作为过滤值payrolltaskdataid
        listShowParameter.setCustomParam("payrolltaskdataid", calTaskId);
        //薪资核算任务类型
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", calTaskId);
        // Queries the task for its type and calculation list view version. Both are passed to the
        // lookup as custom params, together with the task id under two names.
        DynamicObject taskDy = helper.queryOne("id,callistviewv.id,tasktype", new QFilter[]{filter});
        listShowParameter.setCustomParam("calTaskType", taskDy.getString("tasktype"));

        listShowParameter.setCustomParam("calListViewVid", taskDy.getString("callistviewv.id"));

        // pageType is fixed to approvecalperson.
        listShowParameter.setCustomParam("pageType", "approvecalperson");
        return listShowParameter;
    }

    /**
     * 保存并重新计算
     *
     * @param versionNo
     * @param opName
     * @param isCurPage
     * @param taskId
     */
    private void execSaveAndReCal(String versionNo, String opName, Boolean isCurPage, Long taskId) {
        // Runs the pre-calculation check first. A failed check shows its prompts and stops before
        // anything is saved.
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(getCoverType());
        Map<String, Object> checkCertResult = checkCertForReCal(taskId, service);
        // 算前校验不通过时提示
        if (!Boolean.TRUE.equals(checkCertResult.get("success"))) {
            CalHelper.handlePrompts(checkCertResult, getView());
            return;
        }
        try {
            // Any exception from save-and-recalculate is logged and shown, and the method returns
            // with the cache and this page left unchanged.
            service.doSaveAndReCal(versionNo, false, getTaskId(), getPersonPageId(), "1");
        } catch (Exception exception) {
            logger.error("saveAndRecal error", exception);
            getView().showErrorNotification(exception.getMessage());
            return;
        }
        deleteCacheData();
        IFormView parentView = getView().getParentView();
        // isCurPage from the cached version data chooses where the outcome is shown: this page or
        // the parent.
        IFormView showView = isCurPage ? getView() : parentView;
        // 避免保存成功后出现界面关闭提示
        getView().getPageCache().put("forceClose", "1");
        String successMsg = ResManager.loadKDString("操作成功。", "CalResultCoverListPlugin_6", "swc-hsas-formplugin");
        String checkCertMsg = (String) checkCertResult.get("msg");
        // A check message, when present, is shown together with the success text in an operation
        // result form instead of a plain tip.
        if (SWCStringUtils.isEmpty(checkCertMsg)) {
            showView.showSuccessNotification(successMsg);
        } else {
            showView.showForm(CalHelper.getOperationResultParameter(successMsg + "<br/>" + checkCertMsg));
        }
        // sendFormAction is called on the parent before this page closes and the parent refreshes.
        getView().sendFormAction(parentView);
        // 关闭当前页并刷新父视图
        getView().invokeOperation("close");
        parentView.invokeOperation("refresh");
        // 操作名称
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("计算结果覆盖", "ResultCoverListPlugin_2", "swc-hsas-formplugin");
        // 操作描述
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("操作成功。", "ResultCoverListPlugin_6", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(getView(), BTN_SAVE, opNameBridge, null, opDescBridge, null);
    }

    /**
     * 重新计算算前校验，校验不通过会返回阻断的错误提示
     *
     * @param taskId
     * @param service
     */
    private Map<String, Object> checkCertForReCal(Long taskId, ResultCoverService service) {
        // 构造算前校验的任务
        List<CalPayRollTask> calPayRollTaskList = new ArrayList<>(1);
        // Builds a single task whose tax flag and person list are passed to CalHelper.checkCert.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        // Only calrulev.opentaxcal is queried. The task must exist, as taskDy is read without a
        // check.
        DynamicObject taskDy = helper.queryOriginalOne("calrulev.opentaxcal", new QFilter[]{filter});
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        // 是否开启个税计算，为空或0时视为未开启
        String openTaxCal = taskDy.getString("calrulev.opentaxcal");
        if (SWCStringUtils.isEmpty(openTaxCal) || SWCStringUtils.equals("0", openTaxCal)) {
            calPayRollTask.setOpenTaxCal("0");
        } else {
            calPayRollTask.setOpenTaxCal("1");
        }
        calPayRollTaskList.add(calPayRollTask);
        // Persons come from the service for the current cover type. The same list is set on the
        // task and also passed as the first argument of checkCert.
        List<Long> calPersonIdList = service.getNeedRecalPersonIdList(getTaskId(), getPersonPageId());
        calPayRollTask.setCalPersons(calPersonIdList);

        return CalHelper.checkCert(calPersonIdList, calPayRollTaskList);
    }

    /**
     * 是否在当前页面弹出
     *
     * @return Boolean
     */
    private boolean getIsCurPage() {
        // Reads isCurPage from the JSON cached by checkNewCalVersion. No cached data, a parse
        // error or a missing key (whose unboxing throws inside the try) all yield false.
        String versionStr = getView().getPageCache().get(RECAL_VERSION_DATA_KEY);
        if (SWCStringUtils.isEmpty(versionStr)) {
            return false;
        }
        try {
            Map<String, Object> versionMap = (Map<String, Object>) JSONUtils.cast(versionStr, Map.class);
            return (boolean) versionMap.get("isCurPage");
        } catch (Exception exception) {
            logger.error("cast versionMap error :", exception);
        }
        return false;
    }

    /**
     * 获取缓存中的计算版本号
     *
     * @param result result
     * @return String
     */
    private String getCacheVersionNo(MessageBoxResult result) {
        // On Yes, a formula_grade_cachekey map means a new version is created from it; otherwise
        // calVersionNo of formula_grade_verion is taken. Any other result takes calVersionNo of
        // formula_grade_verionold. No cache gives "", and an exception is logged and also leaves
        // "".
        String versionStr = getView().getPageCache().get(RECAL_VERSION_DATA_KEY);
        if (SWCStringUtils.isEmpty(versionStr)) {
            return "";
        }
        String versionNo = "";
        try {
            Map<String, Object> versionMap = (Map<String, Object>) JSONUtils.cast(versionStr, Map.class);
            // 使用最新计算元素版本参与重算
            if (MessageBoxResult.Yes.equals(result)) {
                Map<String, Object> versionData = (Map<String, Object>) versionMap.get("formula_grade_cachekey");
                if (versionData != null) {
                    versionNo = CalTableCalHelper.createCalVersion(versionData);
                } else {
                    Map<String, Object> oldVersionData = (Map<String, Object>) versionMap.get("formula_grade_verion");
                    versionNo = (String) oldVersionData.get("calVersionNo");
                }
            } else {
                // 使用原版本
                Map<String, Object> versionData = (Map<String, Object>) versionMap.get("formula_grade_verionold");
                versionNo = (String) versionData.get("calVersionNo");
            }
        } catch (Exception exception) {
            logger.error("cast versionMap error :", exception);
        }
        return versionNo;
    }

    /**
     * 校验计算元素是否产生新版本
     *
     * @param isCurPage 是否在当前页面中展示
     * @return boolean
     */
    public boolean checkNewCalVersion(boolean isCurPage) {
        // Loads the task from the parent's cached context and its row from the database. It fills
        // operationParam with dates, calType preTaxCal, the tax item scheme and the calrule
        // version, then asks CalHelper.initCalFormulaGradeInfo to fill versionData.
        CalPayRollTask calPayRollTask = getCalPayRollTask();
        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());

        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // Both dates are formatted yyyy-MM-dd.
        operationParam.put("enddate", SWCDateTimeUtils.format(taskDyObj.getDate("ENDDATE"), "yyyy-MM-dd"));
        operationParam.put("startdate", SWCDateTimeUtils.format(taskDyObj.getDate("startdate"), "yyyy-MM-dd"));
        operationParam.put("calType", "preTaxCal");
        // 附加个税规则
        long taxItemSchemeVid = taskDyObj.getLong("taxitemschemev.id");
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));

        DynamicObject calRuleHisObj = taskDyObj.getDynamicObject("calrulev");
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        Map<String, Object> versionData = new HashMap<>(16);
        String confirmMessage = CalHelper.initCalFormulaGradeInfo(calPayRollTask, versionData);
        // A non-empty message means new versions exist. versionData is cached with isCurPage, the
        // confirm is shown, and false tells the caller to wait for NEW_CALVERSION_CALLBACK.
        if (SWCStringUtils.isNotEmpty(confirmMessage)) {
            // 是否当前页展示
            versionData.put("isCurPage", isCurPage);
            try {
                // A serialization failure is only logged and the method goes on.
                getView().getPageCache().put(RECAL_VERSION_DATA_KEY, JSONUtils.toString(versionData));
            } catch (IOException exception) {
                logger.error("json tostring error", exception);
            }
            getView().showConfirm(ResManager.loadKDString("有计算元素产生新版本，是否全部应用新版本参与计算。", "ResultCoverListPlugin_8", "swc-hsas-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(NEW_CALVERSION_CALLBACK, this));

            return false;
        }
        // Without new versions the data is still cached, so getCacheVersionNo and getIsCurPage can
        // read it during the immediate recalculation.
        versionData.put("isCurPage", isCurPage);
        try {
            getView().getPageCache().put(RECAL_VERSION_DATA_KEY, JSONUtils.toString(versionData));
        } catch (IOException exception) {
            logger.error("json tostring error", exception);
        }
        return true;
    }

    /**
     * 从父页面缓存中获取任务上下文
     *
     * @return
     */
    public CalPayRollTaskContext getCalPayRollTaskContext() {
        // The context is deserialized from the calPayRollTaskContext entry in the parent page's
        // cache.
        return (CalPayRollTaskContext) SerializationUtils.fromJsonString((String) getView().getParentView().getPageCache()
                .get("calPayRollTaskContext"), CalPayRollTaskContext.class);
    }

    /**
     * 从父页面缓存中获取核算任务
     *
     * @return
     */
    public CalPayRollTask getCalPayRollTask() {
        // The first valid entry of that context is taken as the task.
        return (CalPayRollTask) getCalPayRollTaskContext().getValidDatas().get(0);
    }

    /**
     * 保存覆盖结果
     */
    private void saveCoverResult() {
        // 增加核算名单的计算结果覆盖权限控制
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP")) {
            getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“计算结果覆盖”权限，请联系管理员。",
                    "ResultCoverListPlugin_12", "swc-hsas-formplugin"));
            return;
        }
        // source为1时取当前页面，否则取父页面
        IFormView view;
        // source "1" takes this view, any other value the parent view. The data-right flag is then
        // read from the page that opened the chosen view.
        String source = (String) getView().getFormShowParameter().getCustomParam("source");
        if (SWCStringUtils.equals("1", source)) {
            view = getView();
        } else {
            view = getView().getParentView();
        }
        // 数据权限是否变更处理
        FormShowParameter parentViewParameter = SessionManager.getCurrent().getFormShowParameter(view.getFormShowParameter().getParentPageId());
        // If that page's data right was cancelled, the flag is copied to the chosen view and the
        // user is told to reopen. Saving stops, and the callback listener is built without this
        // plugin.
        if (parentViewParameter != null && parentViewParameter.isCancelDataRight()) {
            view.getFormShowParameter().setCancelDataRight(true);
            getView().showConfirm(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
                    "ResultCoverListPlugin_11", "swc-hsas-formplugin"),
                    MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("1000200"));
            return;
        }
        String personPageId = getPersonPageId();
        Long taskId = getTaskId();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String currentPageIndex = getCurrentPageIndex();
        // Visible edits are written to the cache first, so the check below sees them.
        CalResultCoverHelper.updateModelToChangeData(getPageRow(), currentPageIndex, getCoverType(), entryEntity, taskId, personPageId);
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, taskId);
        Map<String, Object> prorationChangeData = CalResultCoverHelper.getProrationChangeData(personPageId, taskId);
        // Nothing changed in either map means nothing to save.
        if (prorationChangeData.size() == 0 && sumChangeData.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("数据未作修改，无需保存。", "ResultCoverListPlugin_9", "swc-hsas-formplugin"));
            return;
        }

        // 判断人员权限 都需要判断
        Set<Long> personIdSet =  new HashSet<>(16);
        if (SWCStringUtils.equals("1", getCoverType())) {
            // 对于分段需要校验所属人员的权限
            for (String idStr : prorationChangeData.keySet()) {
                // A proration change key holds the person id before the first '#'. Example:
                // "1001#3" yields person 1001.
                String[] split = idStr.split("#");
                personIdSet.add(Long.parseLong(split[0]));
            }
        } else {
            // 对于计算覆盖需要校验所属人员的权限
            personIdSet = sumChangeData.keySet().stream().map(single -> Long.parseLong(single)).collect(Collectors.toSet());
        }
        // 获取有权限的人员
        List<Long> validPersonIdList = CalResultCoverHelper.getValidPersonIdList(taskId, new ArrayList<>(personIdSet));
        if (SWCListUtils.isEmpty(validPersonIdList)) {
            // 页面展示数据权限发生变更的弹窗
            getView().showConfirm(SWCErrorInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrInfo(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(SWCErrorInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode()));
            return;
        }
        saveCoverData();
    }

    /**
     * 获取当前分录控件当前页数
     *
     * @return String
     */
    private String getCurrentPageIndex() {
        // The index comes from the grid's entry state. getSelectedIdList and the reload steps read
        // the page cache value instead.
        return getView().<EntryGrid>getControl("entryentity").getEntryState().getCurrentPageIndex() + "";
    }

    /**
     * 保存覆盖数据
     */
    private void saveCoverData() {
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        String coverType = getCoverType();
        // If any changed person is already calculated, the user chooses between save only and save
        // with recalculation. Otherwise the data is saved directly.
        boolean hasCaled = CalResultCoverHelper.checkHasCaledPerson(personPageId, taskId, coverType);
        if (hasCaled) {
            // 是否要对已经计算过的数据重新计算
            String msg = ResManager.loadKDString("请注意，覆盖数据在下一次计算才会被使用，是否需要对计算过的数据重新计算？",
                    "ResultCoverListPlugin_1", "swc-hsas-formplugin");
            openReCalConfirm(msg);
        } else {
            String opName = ResManager.loadKDString("计算结果覆盖",
                    "ResultCoverListPlugin_2", "swc-hsas-formplugin");
            onlySaveCoverData(taskId, personPageId, opName);
        }
    }

    /**
     * 弹出重新计算确认框
     *
     * @param msg
     */
    private void openReCalConfirm(String msg) {
        // 重新计算确认回调
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SAVE_CONFIRM_CALLBACK, this);
        // 自定义确认框按钮显示文案
        Map<Integer, String> btnNameMaps = new HashMap<>(3);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
                "ResultCoverListPlugin_3", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("仅保存",
                "ResultCoverListPlugin_4", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存并重算",
                "ResultCoverListPlugin_5", "swc-hsas-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
        // 从页面上获取数据更改的变动项
        String changeDescStr = getModel().getChangeDesc();
        // The detail text is the model's own change description, not the file-number list used
        // when closing.
        getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 删除本地缓存数据
     */
    private void deleteCacheData() {
        // Drops the change map of the current cover type, resets the model's changed flag, and
        // removes pending deletions.
        clearChangeData();
        cleanWaitDeleteData();
    }

    /**
     * 清理待删除临时缓存数据
     */
    private void cleanWaitDeleteData() {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", getTaskId()));
        // Same key format as cacheWaitDeleteData and pageRelease. The formats must match for the
        // entry to be found.
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", getTaskId(), getPersonPageId());
        appCache.remove(cacheKey);
    }

    /**
     * 清理缓存中的修改数据
     */
    private void clearChangeData() {
        Long calTaskId = getTaskId();
        String coverType = getCoverType();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String cacheKey;
        // Only the map of the current cover type is removed. The other map and the memo entry stay
        // until pageRelease.
        if (SWCStringUtils.equals("2", coverType)) {
            cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", calTaskId, getPersonPageId());
        } else {
            cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", calTaskId, getPersonPageId());
        }
        appCache.remove(cacheKey);
        // 重置数据变更标识
        getModel().setDataChanged(false);
    }

    /**
     * 删除选中的计算结果覆盖数据
     */
    private void deleteCalResultCover() {
        // null means no row was selected and a tip has already been shown.
        List<String> idList = getSelectedIdList();
        if (idList == null) {
            return;
        }
        // 同步当前页变动数据
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String curPageIndex = getCurrentPageIndex();
        // The visible page is written to the cache before removal, so edits on unselected rows
        // survive the reload.
        CalResultCoverHelper.updateModelToChangeData(getPageRow(), curPageIndex, getCoverType(), entryEntity, getTaskId(), getPersonPageId());
        // 从缓存中移除选中数据
        removePersonFromCache(idList);
        // 刷新当前页数据
        IPageCache pageCache = getView().getPageCache();
        // The reload uses the page-cache index, defaulting to 1.
        String currentPageIndex = pageCache.get("currentPageIndex");
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }
        CalResultCoverHelper.loadGridData(getModel(), Integer.parseInt(currentPageIndex), getPageRow(), pageCache, "entryentity", getClientService(), false);
        // 标识刷新列表
        getView().updateView("entryentity");
    }

    /**
     * 从缓存中移除人员数据
     *
     * @param idList
     */
    private void removePersonFromCache(List<String> idList) {
        // The service removes the rows from its cached data. The ids are also taken out of the
        // wait-delete list, so a deleted row is not counted as cleared as well.
        Long taskId = getTaskId();
        String personPageId = getPersonPageId();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String waitClearCacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        // The list is read before the service call and written back only if it held ids.
        List<String> waitClearCachePersonIdList = (List<String>) appCache.get(waitClearCacheKey, List.class);
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(getCoverType());
        String curPageIndex = getCurrentPageIndex();
        service.removeCacheDataByIdList(curPageIndex, taskId, personPageId, idList);
        if (waitClearCachePersonIdList != null && waitClearCachePersonIdList.size() > 0) {
            waitClearCachePersonIdList.removeAll(idList);
            appCache.put(waitClearCacheKey, waitClearCachePersonIdList);
        }
    }


    /**
     * 获取每页行数
     * @return int
     */
    private int getPageRow() {
        // The user's saved grid setting for this entity and grid wins, and its PageRows value is
        // parsed from its string form. Example: a setting with PageRows 50 gives 50. Without a
        // setting or PageRows, the grid's own row count is used.
        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                "entrygridrowconfig_hsas_calresultcoverlist_entryentity");
        if (SWCStringUtils.isNotEmpty(setting)) {
            Map settingMap =  JSONObject.parseObject(setting, Map.class);
            Object pageRows = settingMap.get("PageRows");
            if (pageRows != null) {
                return Integer.parseInt(pageRows + "");
            }
        }
        return grid.getPageRow();
    }

    /**
     * 清除计算结果覆盖一行
     */
    private void clearCalResultCover() {
        // Clearing keeps the rows but marks them for deletion: ids go to the wait-delete list,
        // their pending edits are dropped, and the page reloads.
        List<String> idList = getSelectedIdList();
        if (idList == null) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String curPageIndex = getCurrentPageIndex();
        // Writes the visible edits first, so clearing acts on the latest cached state and edits on
        // other rows are kept.
        CalResultCoverHelper.updateModelToChangeData(getPageRow(), curPageIndex, getCoverType(), entryEntity, getTaskId(), getPersonPageId());
        // 清空行，把对应的人员id加到缓存中，在保存的时候判断一下
        cacheWaitDeleteData(idList);
        // Runs after the flush, so the edits just written for the cleared rows are removed as
        // well.
        clearPersonChangeData(idList, getCoverType());
        IPageCache pageCache = getView().getPageCache();
        String currentPageIndex = pageCache.get("currentPageIndex");
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }
        CalResultCoverHelper.loadGridData(getModel(), Integer.parseInt(currentPageIndex), getPageRow(), pageCache, "entryentity", getClientService(), false);
        // 标识刷新列表
        getView().updateView("entryentity");
    }

    /**
     * 获取页面选择行的人员id
     *
     * @return List<String>
     */
    private List<String> getSelectedIdList() {
        // Returns null after a tip when no row is selected. Otherwise it maps each selection to
        // the idstr of the loaded row.
        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一个薪资档案。", "ResultCoverListPlugin_7", "swc-hsas-formplugin"));
            return null;
        }
        List<String> idList = new ArrayList<>(10);
        IPageCache pageCache = getView().getPageCache();
        String currentPageIndex = pageCache.get("currentPageIndex");
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }
        int pageIndex = Integer.parseInt(currentPageIndex);
        int pageRow = getPageRow();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int selectIndex : selectRows) {
            // Selected indexes count across all pages; subtracting the rows of earlier pages gives
            // the position in the loaded page. Example: page 3 with 20 rows per page turns
            // selection 45 into 5. Positions at or past the loaded row count are skipped.
            int index = selectIndex - (pageIndex - 1) * pageRow;
            if (index < entryEntity.size()) {
                DynamicObject entryObj = entryEntity.get(index);
                // idstr is the key used by the change caches and the wait-delete list.
                idList.add(entryObj.get("idstr") + "");
            }
        }
        return idList;
    }

    /**
     * 清空缓存中变动人员
     *
     * @param personIdList 人员id
     * @param coverType coverType
     */
    private void clearPersonChangeData(List<String> personIdList, String coverType) {
        // For result cover the ids are removed from each page's change map and the whole set is
        // written back. For proration cover they are removed from the single proration map.
        Long calTaskId = getTaskId();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String personPageId = getPersonPageId();
        if (SWCStringUtils.equals("2", coverType)) {
            Map<String, Map<String, Map<String, Object>>> sumChangeDataAllPage = CalResultCoverHelper.getSumChangeDataAllPage(personPageId, calTaskId);
            for (Map<String, Map<String, Object>> changeData : sumChangeDataAllPage.values()) {
                if (!SWCListUtils.isEmpty(personIdList)) {
                    for (String personId : personIdList) {
                        changeData.remove(personId);
                    }
                }
            }
            CalResultCoverHelper.updateCacheChangeData(sumChangeDataAllPage, calTaskId, personPageId);
        } else if (SWCStringUtils.equals("1", coverType)) {
            String cacheKeyProration = String.format(Locale.ROOT, "prorationChangeData_%d_%s", calTaskId, personPageId);
            Map<String, Object> changeData = (Map<String, Object>) appCache.get(cacheKeyProration, Map.class);
            // No proration map means nothing to clear.
            if (changeData == null) {
                return;
            }
            if (!SWCListUtils.isEmpty(personIdList)) {
                for (String personId : personIdList) {
                    changeData.remove(personId);
                }
            }
            appCache.put(cacheKeyProration, changeData);
        }
    }

    /**
     * 将待删除的人员id追加到缓存中
     *
     * @param personIdList
     */
    private void cacheWaitDeleteData(List<String> personIdList) {
        // Appends to the cached list without removing duplicates, so clearing the same row twice
        // stores its id twice.
        Long taskId = getTaskId();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, getPersonPageId());
        List<String> list = (List<String>) appCache.get(cacheKey, List.class);
        if (list == null) {
            list = new ArrayList<>(10);
        }
        list.addAll(personIdList);
        appCache.put(cacheKey, list);
    }

    /**
     * 获取当前缓存已删除在等待保存数据的人员idList
     *
     * @return List<String>
     */
    private List<String> getWaitDeleteIdList() {
        // Returns an empty list instead of null when nothing is cached.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", getTaskId()));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", getTaskId(), getPersonPageId());
        List<String> idList = (List<String>) appCache.get(cacheKey, List.class);
        return idList == null ? new ArrayList<>(0) : idList;
    }

    protected IClientViewProxy getClientService() {
        // Client proxy handed to loadGridData for each reload.
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * 创建并替换表格控件
     */
    private void createAndReplaceEntryControl() {
        // Puts the runtime grid at the template grid's position inside advconchildpanelap. If no
        // entryentity is found there, the grid is still built and indexed but not placed.
        EntryGrid grid = createEntryControl();
        Container entryParentAp = (Container) CalResultCoverHelper.findControl(((Container) getView().getRootControl()).getItems(), "advconchildpanelap");
        List<Control> subItems = entryParentAp.getItems();
        int index = CalResultCoverHelper.findControlIndex(subItems, "entryentity");
        if (index >= 0) {
            subItems.set(index, grid);
        }
        // Indexes the grid's field controls so the view can resolve them by key.
        getView().createControlIndex(grid.getItems());
    }

    /**
     * 创建表格控件(动态组装)
     *
     * @return EntryGrid
     */
    private EntryGrid createEntryControl() {
        // Builds the grid from the hsas_calresultcoverlist metadata and the cached salary items.
        // Precision comes from the task's currency via the helper, not from the precision custom
        // param.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("hsas_calresultcoverlist", MetaCategory.Entity), MetaCategory.Entity);
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(getTaskId(), getPersonPageId());
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(getTaskId());
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(Integer.parseInt(taskMap.get("precision") + ""), entityMetadata, salaryItemMap, getCoverType(), false);
        // A ResultCoverEntryGridControl is split into pages, and its items are replaced by the
        // generated columns.
        ResultCoverEntryGridControl grid = new ResultCoverEntryGridControl();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        grid.setSplitPage(true);
        grid.getItems().clear();
        grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
        // The grid itself is indexed in the view before endInit completes its setup.
        getView().createControlIndex(Lists.newArrayList(new Control[]{grid}));
        grid.endInit();
        return grid;
    }

    /**
     * 初始化任务信息
     */
    private void initTaskInfo() {
        FormShowParameter formShowParameter = getFormShowParameter();
        // Task and period names are shown as the opener passed them.
        String taskName = (String) formShowParameter.getCustomParam("taskName");
        String periodName = (String) formShowParameter.getCustomParam("periodName");
        Label taskLabel = getView().getControl("caltasknamevalue");
        taskLabel.setText(taskName);
        Label periodLabel = getView().getControl("calperiodvalue");
        periodLabel.setText(periodName);
    }

    /**
     * 获取薪资任务id
     *
     * @return Long
     */
    private Long getTaskId() {
        // Besides returning the id, each call stores taskId and precision as strings in the page
        // cache; a null taskId is stored as "null". Precision must be present as an Integer.
        FormShowParameter formShowParameter = getFormShowParameter();
        Long taskId = (Long) formShowParameter.getCustomParam("taskId");
        getPageCache().put("taskId", taskId + "");
        int precision = (Integer) formShowParameter.getCustomParam("precision");
        getPageCache().put("precision", precision + "");
        return taskId;
    }

    private FormShowParameter getFormShowParameter() {
        return getView().getFormShowParameter();
    }

    /**
     * 获取覆盖类型
     *
     * @return String
     */
    private String getCoverType() {
        // Each call also copies coverType into the page cache.
        FormShowParameter formShowParameter = getFormShowParameter();
        String coverType = (String) formShowParameter.getCustomParam("coverType");
        getPageCache().put("coverType", coverType);
        return coverType;
    }

    /**
     * 获取人员分页id
     *
     * @return String
     */
    private String getPersonPageId() {
        FormShowParameter formShowParameter = getFormShowParameter();
        String personPageId = (String) formShowParameter.getCustomParam("personPageId");
        // Each call also copies personPageId into the page cache. This id scopes all per-page
        // cache keys used by this class.
        getPageCache().put("personPageId", personPageId);
        return personPageId;
    }
}
