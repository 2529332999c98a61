/*
 * Builds a paged result-cover grid whose columns come from salary items cached per task and person
 * page. initialize marks the entry as a custom control and swaps in a ResultCoverEntryGridControl.
 * loadCustomControlMetas sends its columns to the client, and getEntityType registers one property
 * per salary item on a copied entity type. onGetControl supplies the grid or a typed editor for
 * each item field, and beforeBindData appends runtime field controls to the grid. getTaskId and
 * getPersonPageId also write taskId, precision, coverType and personPageId into the page cache,
 * which the grid control reads on every page fetch.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 分摊结果覆盖列表动态表单插件
 **/
public class ProrationResultCoverDataViewPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // The entry is declared custom before the replacement so onGetControl is consulted for it.
        super.initialize();
        // 将分录定义为自定义控件
        this.getView().addCustomControls(new String[] {"entryentity"});

        // 将分录原控件替换为Entrygrid控件
        createAndReplaceEntryControl();
    }

    /**
     * 加载服务器端自定义控件
     * 
     * @param metasArgs
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        // taskId must be a Long, personPageId a String and precision an Integer; a missing
        // precision fails when unboxed to int.
        FormShowParameter formShowParam = ((FormShowParameter) metasArgs.getSource());
        Long taskId = (Long) formShowParam.getCustomParam("taskId");
        String personPageId = (String) formShowParam.getCustomParam("personPageId");
        int precision = (Integer) formShowParam.getCustomParam("precision");
        // Here the entity metadata is looked up by the shown form's own id.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber(formShowParam.getFormId(), MetaCategory.Entity), MetaCategory.Entity);
        // 薪酬结果缓存Map
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
        EntryAp entryAp =
            CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap, "1", true);
        // Only the column definitions of the built control are sent, under the id "entryentity",
        // so the client rebuilds the grid columns for the cached salary items.
        Object columns = entryAp.createControl().get("columns");
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", columns);
        metasArgs.getItems().add(mapEntry);
    }

    /**
     * 获取实体类型.
     * 
     * @param eventArgs
     */
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        // Properties are registered on a clone, so the original entity type handed in by the event
        // is not changed.
        MainEntityType oldMainType = eventArgs.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // Wraps the clone failure with an empty error code and the original message.
            throw new KDBizException(e1, new ErrorCode("", e1.getMessage()));
        }
        // Calling getTaskId and getPersonPageId here also fills the page cache keys that
        // ResultCoverEntryGridControl later reads.
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(this.getTaskId(), this.getPersonPageId());
        CalResultCoverHelper.registerProp((EntryType)newMainType.getAllEntities().get("entryentity"), salaryItemMap,
            "1", this.getTaskId(), true);
        try {
            newMainType = (MainEntityType) newMainType.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        eventArgs.setNewEntityType(newMainType);
    }

    /**
     * 表单数据加载事件
     * 
     * @param eventObject
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Loads page 1 in view mode, with the page size from getPageRow.
        CalResultCoverHelper.loadGridData(this.getModel(), 1, this.getPageRow(), this.getView().getPageCache(), "entryentity",
            this.getClientService(), true);
        String isView = (String)this.getFormShowParameter().getCustomParam("isView");
        // isView goes into the page cache because the grid control reads it on each fetch; "0"
        // switches it to edit mode.
        this.getView().getPageCache().put("isView", isView);
    }

    /**
     * 客户端自定义控件回调<br/>
     * 将自定义控件,替换为实际控件
     * 
     * @param args
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        // Any key other than the entry is treated as a salary item field.
        if (SWCStringUtils.equals(key, "entryentity")) {
            EntryGrid entryGrid = this.createEntryControl();
            args.setControl(entryGrid);
        } else {
            // 绑定业务字段
            this.initItemField(args, key);
        }
    }

    /**
     * BindData前,构造控件
     * 
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // This runs on each data bind and reads the same custom parameters as
        // loadCustomControlMetas.
        FormShowParameter formShowParam = (FormShowParameter)this.getView().getFormShowParameter();
        Long taskId = (Long) formShowParam.getCustomParam("taskId");
        String personPageId = (String) formShowParam.getCustomParam("personPageId");
        String coverStatus = (String) formShowParam.getCustomParam("coverType");
        int precision = (Integer) formShowParam.getCustomParam("precision");
        // Field controls here come from hsas_prorationcoverlist metadata with the same cover mode
        // and view flag as the grid built in createEntryControl.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hsas_prorationcoverlist", MetaCategory.Entity), MetaCategory.Entity);
        // 薪酬结果缓存Map
        Map<String, Map< String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap, "1", true);
        // 再次构造字段控件并加入分录
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // Each runtime field control is bound to this view before being appended, so the grid has
        // an editor for every salary item column.
        List<Control> controlList = ((Container)entryAp.buildRuntimeControl()).getItems();
        for (Control control : controlList) {
            control.setView(this.getView());
            entryGrid.getItems().add(control);
        }
        // Registers this plugin as the grid's data bind listener.
        entryGrid.addDataBindListener(this);
    }

    /**
     * 表单提交操作后调用
     * 
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "donothing_refresh")) {
            // Reloads the grid's current page rather than page 1, so a refresh keeps the user's
            // position.
            Integer currentPageIndex = ((EntryGrid)this.getView().getControl("entryentity")).getEntryState().getCurrentPageIndex();
            CalResultCoverHelper.loadGridData(this.getModel(), currentPageIndex, this.getPageRow(), this.getView().getPageCache(),
                "entryentity", this.getClientService(), true);
            // Without updateView the reloaded rows would not reach the client.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 薪酬项目字段key去掉前4位即为项目ID
     * 
     * @param args
     * @param key 字段key
     */
    private void initItemField(OnGetControlArgs args, String key) {
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(this.getTaskId(), this.getPersonPageId());
        if (salaryItemMap == null) {
            return;
        }
        // A key shorter than four characters throws here; a key of "xxxx1001" looks up item
        // "1001".
        String itemId = key.substring(4);
        Map<String, String> itemMap = salaryItemMap.get(itemId);
        // Keys with no cached item get no control from this plugin.
        if (itemMap == null || itemMap.size() == 0) {
            return;
        }
        FieldEdit field;
        // The item's datatype picks the editor: date, amount, decimal number, or text for anything
        // else.
        if (SWCShowType.DATE.getCode().equals(itemMap.get("datatype"))) {
            field = new DateEdit();
        } else if (SWCShowType.AMOUNT.getCode().equals(itemMap.get("datatype"))) {
            field = new AmountEdit();
        } else if (SWCShowType.NUM.getCode().equals(itemMap.get("datatype"))) {
            field = new DecimalEdit();
        } else {
            field = new TextEdit();
        }
        // The field and entry keys tie the editor to the "entryentity" rows of this view's model.
        field.setFieldKey(key);
        field.setEntryKey("entryentity");
        field.setEntryControlKey("entryentity");
        field.setView(this.getView());
        field.setKey(key);
        field.setModel(this.getView().getModel());
        args.setControl(field);
    }

    /**
     * 获取分页行数
     *
     * @return
     */
    private int getPageRow() {
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        // A per-user grid row setting overrides the grid's default; a stored {"PageRows":50} gives
        // 50 rows per page.
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "entrygridrowconfig_hsas_prorationcoverlist_entryentity");
        if (SWCStringUtils.isNotEmpty(setting)) {
            Map<String, Object> settingMap = (Map<String, Object>)JSONObject.parseObject(setting, Map.class);
            Object pageRows = settingMap.get("PageRows");
            if (pageRows != null) {
                // A PageRows value that is not an integer string throws NumberFormatException.
                return Integer.parseInt(pageRows + "");
            }
        }
        return grid.getPageRow();
    }

    protected IClientViewProxy getClientService() {
        return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
    }

    /**
     * 创建并替换分录控件
     */
    private void createAndReplaceEntryControl() {
        EntryGrid grid = this.createEntryControl();
        // 获取分录所在的父容器
        Container entryParentAp = (Container)CalResultCoverHelper.findControl(((Container)this.getView().getRootControl()).getItems(), "advconchildpanelap");
        List<Control> subItems = entryParentAp.getItems();
        // If the entry is not found (index -1) the container is left unchanged.
        int index = CalResultCoverHelper.findControlIndex(subItems, "entryentity");
        if (index >= 0) {
            subItems.set(index, grid);
        }
        // 重建控件索引
        this.getView().createControlIndex(grid.getItems());
    }

    /**
     * 创建EntryGrid
     * 
     * @return
     */
    private EntryGrid createEntryControl() {
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber("hsas_prorationcoverlist", MetaCategory.Entity), MetaCategory.Entity);
        // 薪酬结果缓存Map
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(this.getTaskId(), this.getPersonPageId());
        // Precision here comes from the task's currency, not from the "precision" custom
        // parameter.
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(this.getTaskId());
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(Integer.parseInt(taskMap.get("precision") + ""), entityMetadata, salaryItemMap,
            "1", true);

        ResultCoverEntryGridControl grid = new ResultCoverEntryGridControl();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        // Split paging makes page changes go through ResultCoverEntryGridControl.onFetchPageData.
        grid.setSplitPage(true);
        grid.getItems().clear();
        grid.getItems().addAll(((Container)entryAp.buildRuntimeControl()).getItems());
        // The grid is indexed in the view before endInit completes its setup.
        this.getView().createControlIndex(Lists.newArrayList(new Control[] {grid}));
        grid.endInit();
        return grid;
    }

    /**
     * 取计算任务ID
     *
     * @return
     */
    private Long getTaskId() {
        FormShowParameter formShowParameter = getFormShowParameter();
        Long taskId = (Long)formShowParameter.getCustomParam("taskId");
        // Besides returning the id, this caches taskId, precision and coverType for the grid
        // control; a missing precision fails when unboxed.
        this.getPageCache().put("taskId", taskId + "");
        // 精度存缓存
        int precision = (Integer) formShowParameter.getCustomParam("precision");
        this.getPageCache().put("precision", precision + "");

        String coverType = (String) formShowParameter.getCustomParam("coverType");
        this.getPageCache().put("coverType", coverType);
        return taskId;
    }

    private FormShowParameter getFormShowParameter() {
        return this.getView().getFormShowParameter();
    }

    private String getPersonPageId() {
        // 缓存人员计算缓存的缓存的ID
        FormShowParameter formShowParameter = getFormShowParameter();
        String personPageId = (String)formShowParameter.getCustomParam("personPageId");
        // Cached so the grid control can find the person calculation cache when paging.
        this.getPageCache().put("personPageId", personPageId);
        return personPageId;
    }

}
