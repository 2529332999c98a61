/*
 * Shows calculation-result cover data in a paged entry grid whose columns come from the salary
 * item map cached for the task and person page passed in the form's custom parameters. initialize
 * swaps the designed "entryentity" grid for a ResultCoverEntryGridControl. loadCustomControlMetas
 * sends the grid's column layout, and getEntityType registers matching properties on a copied
 * entity type. onGetControl returns the grid or a typed field for each column key.
 * afterCreateNewData loads the rows, and so does the "donothing_refresh" operation, both through
 * CalResultCoverHelper.loadGridData. Grid columns, column metadata and registered properties are
 * all built from the same cached salary item map, so they share column keys.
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
 * 计算结果覆盖-全部数据查看
 */
public class SumResultCoverDataViewPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {

    /**
     * Marks "entryentity" as a custom control, then replaces the designed grid in the control tree
     * with the one built by createEntryControl.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[] {
                "entryentity" });
        //替换entryAP
        createAndReplaceEntryControl();
    }

    /**
     * LoadCustomControlMetasArgs动态扩展
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {

        // 获取窗口入参
        FormShowParameter formShowParam = (FormShowParameter) metasArgs.getSource();
        // taskId and personPageId together key the cached salary item map. precision is unboxed by
        // the int cast, so a missing value throws a NullPointerException here.
        Long taskId = (Long) formShowParam.getCustomParam("taskId");
        //personPageId
        String personPageId = (String) formShowParam.getCustomParam("personPageId");
        int precision = (int) formShowParam.getCustomParam("precision");

        String formId = formShowParam.getFormId();
        // Reads the runtime entity metadata of this form itself, looked up by the form number.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId,
                MetaCategory.Entity), MetaCategory.Entity);
        //salary_item map
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);

        // The "2" and true arguments match those in createEntryControl and getEntityType, so the
        // columns sent to the client line up with the grid and the registered properties.
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap,
                "2", true);

        // Only the "columns" part of the generated control description is sent to the client,
        // under the id "entryentity".
        Object columns = entryAp.createControl().get("columns");

        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", columns);
        metasArgs.getItems().add(mapEntry);
    }



    /**
     * 列表中点击单据明细，主实体数据编辑时和点击新增时。 在此事件中向数据模型中注册属性，并返回新数据模型对应的实体MainEntityType。在其后的afterCreateNewData事件中使用并加载数据。
     */
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        // Properties are registered on a clone rather than on the type taken from the event. The
        // copy that holds them is then cloned again, and that second clone becomes the new entity
        // type.
        MainEntityType oldMainType = eventArgs.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            // The checked clone exception is rethrown as a KDBizException with an empty error code
            // and the original message.
            throw new KDBizException(e1,new ErrorCode("",e1.getMessage()));
        }
        // getTaskId also writes taskId, precision and coverType into the page cache, and
        // getPersonPageId writes personPageId, as side effects of these calls.
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(getTaskId(),getPersonPageId());
        //注册
        CalResultCoverHelper.registerProp((EntryType)newMainType.getAllEntities().get("entryentity"),
                salaryItemMap,"2",getTaskId(),true);
        try {
            newMainType = (MainEntityType) newMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1,new ErrorCode("",e1.getMessage()));
        }
        eventArgs.setNewEntityType(newMainType);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {

        //清除缓存数据
        EntryGrid grid = (EntryGrid) getView().getControl("entryentity");
        // Stored entry state is cleared before page 1 is loaded. The page size comes from
        // getPageRow, so the user's saved row setting applies.
        grid.clearEntryState();
        CalResultCoverHelper.loadGridData(this.getModel(), 1, getPageRow(),
                this.getView().getPageCache(), "entryentity", this.getClientService(), true); // 获得当前客户视图代理；
        // isView from the show parameters is kept in the page cache for later requests of this
        // page.
        String isView = (String)this.getFormShowParameter().getCustomParam("isView");
        this.getView().getPageCache().put("isView", isView);
    }


    /**
     * 获取一个CellAp分录设置列的个性化样式，而不是取出来之后各种修改
     */
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();

        // Any key other than "entryentity" is treated as a column field and built by
        // initItemField.
        if (SWCStringUtils.equals(key, "entryentity")) {

            EntryGrid entryGrid = createEntryControl();

            args.setControl(entryGrid);
        } else {
            initItemField(args, key);
        }

    }

    /**
     * beforeBindData,此事件在数据模型绑定控件之前触发，此时还没有数据
     * 添加动态单据体控件
     */
    @Override
    public void beforeBindData(EventObject eventObject) {

        // 获取窗口入参
        FormShowParameter formShowParam = getView().getFormShowParameter();
        Long taskId = (Long) formShowParam.getCustomParam("taskId");
        //personPageId
        String personPageId = (String) formShowParam.getCustomParam("personPageId");
        String coverType = (String) formShowParam.getCustomParam("coverType");

        int precision = (int) formShowParam.getCustomParam("precision");


        // This path reads "hsas_calresultcoverlist" metadata and passes coverType from the
        // parameters with false. createEntryControl uses "2" and true instead.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(
                "hsas_calresultcoverlist", MetaCategory.Entity), MetaCategory.Entity);

        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap,
                coverType, false);


        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");

        List<Control> controlList = ((Container) entryAp.buildRuntimeControl()).getItems();

        // Columns are added only to an empty grid. A grid that createEntryControl has already
        // filled keeps its columns, and a repeated bind adds no duplicates.
        if (entryGrid.getItems().isEmpty()) {
            for (Control control : controlList) {

                control.setView(getView());
                entryGrid.getItems().add(control);
            }
        }

        // Registers this plugin to receive the grid's data-bind events.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (SWCStringUtils.equals(operateKey, "donothing_refresh")) {
            // Reloads the page the user is on rather than page 1, so a refresh keeps their
            // position; updateView then sends the reloaded rows to the client.
            Integer currentPageIndex = ((EntryGrid)getView().getControl("entryentity"))
                    .getEntryState().getCurrentPageIndex();
            CalResultCoverHelper.loadGridData(this.getModel(), currentPageIndex, getPageRow(),
                    this.getView().getPageCache(), "entryentity", this.getClientService(), true); // 获得当前客户视图代理；

            this.getView().updateView("entryentity");
        }
    }

    /**
     * 添加属性列
     */
    private void initItemField(OnGetControlArgs args, String key) {
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(getTaskId(),getPersonPageId());
        if (salaryItemMap == null) {
            return;
        }
        // Drops the key's first four characters to get the salary item id, so a key "abcd1001"
        // gives "1001". A key shorter than four characters throws StringIndexOutOfBoundsException.
        String itemId = key.substring(4);
        Map<String, String> itemMap = salaryItemMap.get(itemId);
        if (itemMap == null || itemMap.size() == 0) {
            return;
        }
        FieldEdit field;
        // The item's datatype picks the editor: date, amount or decimal. Any other or missing
        // datatype falls back to a text field.
        if (SWCShowType.DATE.getCode().equals(itemMap.get("datatype"))) {
            field = new DateEdit();
        } else if (SWCShowType.AMOUNT.getCode().equals(itemMap.get("datatype"))) {
            field = new AmountEdit();
        } else if (SWCShowType.NUM.getCode().equals(itemMap.get("datatype"))) {
            field = new DecimalEdit();
        } else {
            field = new TextEdit();
        }
        // The field is bound to the "entryentity" entry and grid, so its values come from that
        // grid's rows in the model.
        field.setFieldKey(key);
        field.setEntryKey("entryentity");
        field.setEntryControlKey("entryentity");
        field.setView(this.getView());

        field.setKey(key);
        field.setModel(this.getView().getModel());
        args.setControl(field);
    }



    private int getPageRow(){
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        String configKey = "entrygridrowconfig_hsas_sumcoverdatalist_entryentity";
        long currUserId = RequestContext.get().getCurrUserId();
        // The user's saved row setting for this grid takes priority. For example, {"PageRows":50}
        // gives 50. With no setting, or no "PageRows" key, the grid's own page size is used.
        String setting = UserConfigServiceHelper.getSetting(currUserId, configKey);
        if (SWCStringUtils.isNotEmpty(setting)) {
            Map map = JSONObject.parseObject(setting, Map.class);
            Object pageRows = map.get("PageRows");
            if (pageRows != null) {
                return Integer.parseInt(pageRows + "");
            }
        }
        return grid.getPageRow();
    }

    /**
     * @return the clientService
     */
    protected IClientViewProxy getClientService() {
        return this.getView().getService(IClientViewProxy.class);
    }

    //创建并替换实体控件
    private void createAndReplaceEntryControl(){

        // Looks for "advconchildpanelap" among the root control's items and puts the new grid at
        // the index of the old "entryentity" child. If that child is not found, the designed grid
        // stays in the tree.
        EntryGrid grid = createEntryControl();
        //得到分录容器
        Container entryParentAp = (Container) CalResultCoverHelper.findControl(((Container) getView().getRootControl())
                .getItems(), "advconchildpanelap");
        //entryAP子控件
        List<Control> subItems = entryParentAp.getItems();
        //查找原来控件的下标
        int index = CalResultCoverHelper.findControlIndex(subItems, "entryentity");
        if (index >= 0) {
            subItems.set(index, grid);
        }
        //重建索引
        getView().createControlIndex(grid.getItems());
    }


    private EntryGrid createEntryControl() {
        // Precision here comes from the task's currency settings, not from the show parameter that
        // loadCustomControlMetas and beforeBindData read.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(
                "hsas_sumcoverdatalist", MetaCategory.Entity), MetaCategory.Entity);

        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(getTaskId(),getPersonPageId());
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(getTaskId());
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(Integer.parseInt(taskMap.get("precision") + ""), entityMetadata, salaryItemMap,
                "2", true);

        //创建自定义实体控件
        ResultCoverEntryGridControl grid = new ResultCoverEntryGridControl();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        //设置分页
        grid.setSplitPage(true);
        //add control
        grid.getItems().clear();
        // The items are cleared first, so the grid holds exactly the columns built from the
        // EntryAp.
        grid.getItems().addAll(((Container)entryAp.buildRuntimeControl()).getItems());

        //重建索引
        getView().createControlIndex(Lists.newArrayList(grid));

        //初始化
        grid.endInit();
        return grid;
    }

    /**
     * 获取任务id
     */
    private Long getTaskId() {
        // Besides returning the task id, writes taskId, precision and coverType to the page cache
        // as strings. A null taskId is stored as "null", and a missing precision throws when
        // unboxed.
        FormShowParameter formShowParameter = getFormShowParameter();
        Long taskId = (Long) formShowParameter.getCustomParam("taskId");
        getPageCache().put("taskId", taskId + "");

        int precision = (int) formShowParameter.getCustomParam("precision");
        getPageCache().put("precision", precision + "");

        String coverType = (String) formShowParameter.getCustomParam("coverType");
        getPageCache().put("coverType", coverType);
        return taskId;
    }

    private FormShowParameter getFormShowParameter() {
        return this.getView().getFormShowParameter();
    }


    private String getPersonPageId() {

        // Also caches personPageId in the page cache each time it is read.
        FormShowParameter formShowParameter = getFormShowParameter();
        String personPageId = (String) formShowParameter.getCustomParam("personPageId");
        getPageCache().put("personPageId", personPageId);

        return personPageId;
    }
}
