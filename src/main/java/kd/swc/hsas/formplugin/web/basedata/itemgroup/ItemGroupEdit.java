/*
 * Drives the edit form of a salary item group, which holds a salary-item entry, an item-type entry
 * and an exclusion sub-entry nested under each item-type row. Clicking "addsl" opens a filtered
 * salary-item list whose close callback feeds addItems. addItems checks the picked items against
 * every item-type row's exclusions and either adds the rows at once or opens the
 * "hsas_itemgroupconfirm" dialog, whose answer closedCallBack then applies. Delete operations are
 * cancelled once to show a confirm box and re-invoked with isAlreadyConfirm set to "1". Changing
 * the area type or country clears all three entries, and changing an item type clears its
 * exclusions, so rows picked under an earlier filter are dropped.
 */
package kd.swc.hsas.formplugin.web.basedata.itemgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 算薪项目-项目组
 */

public class ItemGroupEdit extends SWCDataBaseEdit implements TabSelectListener, BeforeF7SelectListener {

    /**
     * 算薪项目
     */
    private static final String KEY_ADDSL = "addsl";
    /**
     * Operation key for picking exclusions of the focused item-type row; beforeDoOperation cancels
     * the operation and does the work in code instead.
     */
    private static final String DONOTHING_EXCSLITEM = "donothing_excslitem";
    /**
     * Operation key for listing the focused item-type row's exclusions read-only; it is also
     * cancelled and handled in code.
     */
    private static final String DONOTHING_VIEWEXCSLITEM = "donothing_viewexcslitem";
    
    /**
     * 算薪项目按钮数组
     */
    private static final String[] SALARYITEMBTN = {"addsl","delsl","upsl","downsl"};
    
    /**
     * 项目类别按钮数组
     */
    private static final String[] SALARYITEMTYPEBTN = {"addsltype","delsltype","upsltype","downsltype"};
    /**
     * 所有分录的entityName
     */
    private static final String[] entryArr = {"slitementry", "slitemtypeentry", "excslitemsubentry"};

    /**
     * Fired after the form data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        // tab显示
        Tab sltabap =(Tab)this.getControl("sltabap");
        // At bind time the item-type button group is shown only when the current tab is already
        // "slitemtypeconfig"; the salary-item group is not touched here, and tabSelected handles
        // later switches.
        this.getView().setVisible(SWCStringUtils.equals("slitemtypeconfig", sltabap.getCurrentTab()), SALARYITEMTYPEBTN);
        // 区域类型
        String areaType = this.getModel().getDataEntity().getString("areatype");
        // Area type "2" is the only value that shows the country field and makes it mandatory, the
        // same rule that propertyChanged applies on change and that openItemF7 and
        // beforeDoOperation check.
        this.getView().setVisible(SWCStringUtils.equals(areaType, "2"), new String[] {"country"});
        BasedataEdit country = (BasedataEdit)this.getControl("country");
        country.setMustInput(SWCStringUtils.equals(areaType, "2"));
    }

    /**
     * Register your listeners with the form.
     */
    @Override
    public void registerListener(EventObject e) {
        // Both toolbars report their clicks to itemClick, which is how the "addsl" button reaches
        // openItemF7.
        this.addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap1"});
        Tab sltabap =(Tab)this.getControl("sltabap");
        // Without this registration tabSelected would not run, and the two button groups would not
        // swap when the tab changes.
        sltabap.addTabSelectListener(this);
        
        OrgEdit org = (OrgEdit)this.getControl("org");
        // The org F7 goes through beforeF7Select, which narrows it to the orgs the user has
        // permission for.
        org.addBeforeF7SelectListener(this);
        
        BasedataEdit slItemType = (BasedataEdit)this.getControl("salaryitemtype");
        // The item-type F7 goes through beforeF7Select too, which hides types already present in
        // the item-type entry.
        slItemType.addBeforeF7SelectListener(this);
    }

    /**
     * 单击（树形菜单和工具条）
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 获取所点击（树形菜单和工具条）的按钮的key
        String itemKey = evt.getItemKey();
        // Only "addsl" is handled as a click; the delete and exclusion buttons arrive as
        // operations in beforeDoOperation.
        if (KEY_ADDSL.equals(itemKey)) {// 算薪项目
            // 打开项目F7框
            openItemF7("hsbs_salaryitem", "slitementry", "salaryitem.id");
        }
    }
    
    /**
     * 打开项目F7框
     * 
     * @param entityName 实体名
     * @param entryName 分录名
     * @param filedName 项目id字段名
     */
    private void openItemF7(String entityName, String entryName, String filedName) {
        // Filters are collected in a list and applied together to the list form just before it is
        // shown.
        List<QFilter> qFilters = new ArrayList<>(3);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityName, true);
        DynamicObject mainOrgObj = this.getModel().getDataEntity().getDynamicObject("org");
        // The org permission filter is added only when an org with a primary key is set; with no
        // org the list is not restricted by org.
        if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
            Long orgID = (Long)mainOrgObj.getPkValue();
            QFilter qFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgID);
            qFilters.add(qFilter);
        }
        // The action id is the entity name, which is why closedCallBack handles the selection
        // under the case "hsbs_salaryitem".
        showParameter.setCloseCallBack(new CloseCallBack(this, entityName));
        // Items already in the salary-item entry are filtered out so they cannot be picked twice;
        // the "not in" filter is added only when at least one row exists.
        Set<Long> billIds = getEntryItemIds(entryName, filedName);
        if (billIds.size() > 0)
            qFilters.add(new QFilter("id", "not in", billIds));
        // Only items with enable "1" and status "C" are offered.
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        // 区域类型及国家/地区
        String areaType = this.getModel().getDataEntity().getString("areatype");
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // With area type "2" and country id 0 the method stops before showForm, so the user sees
        // only the tip and no list.
        if (SWCStringUtils.equals(areaType, "2") && countryId == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先维护国家/地区。", "ItemGroupEdit_5", "swc-hsas-formplugin"));
            return;
        }

        // AreaHelper may return null, and then the list gets no area restriction.
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        this.getView().showForm(showParameter);
    }

    /**
     * 获取页面已经选择的
     * @param entryName 分录名
     * @param fieldName 要判断的字段名
     * @return 项目的主键
     */
    private Set<Long> getEntryItemIds(String entryName, String fieldName) {
        // Reads the given field of every row as a long; the set removes repeats, so rows holding
        // 5, 5 and 7 give {5, 7}.
        DynamicObjectCollection coll = this.getModel().getEntryEntity(entryName);
        Set<Long> billIds = new HashSet<>(coll.size());
        for (DynamicObject dynamicObject : coll) {
            long id = dynamicObject.getLong(fieldName);
            billIds.add(id);
        }
        return billIds;
    }    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id chooses among three flows: new salary items from the item list, the answer
        // of the conflict dialog, and exclusions picked for one item-type row.
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = null;
        switch (actionId) {
            case "hsbs_salaryitem":
                // 薪资项目弹窗返回数据,返回的是List<ListSelectedRow>类型
                returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    // Primary keys of the selected rows are cast to Long and passed to addItems,
                    // which checks them against the exclusions before any row is added.
                    List<Long> itemIds = returnData.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
                    addItems(itemIds, "slitemtypeentry", "excslitemsubentry", "0", "excsalaryitem.id", "slitementry", "salaryitem");
                }
                break;
            case "hsas_itemgroupconfirm":
            {
                // The confirm dialog returns a map; a null return means it was closed without a
                // choice, and nothing changes.
                Map params = (Map)closedCallBackEvent.getReturnData();
                if(params == null){
                    return;
                }
                String choosevalue = (String)params.get("choosevalue");
                Collection addItems = (Collection)params.get("addItems");
                Collection conflictItems = (Collection)params.get("conflictItems");
                // The map keys are item-type row indexes held as text, which removeExcItem parses
                // with Integer.parseInt; each value lists exclusion row indexes under that row.
                Map<String,List<Integer>> conflictItemIndexMap = (Map<String,List<Integer>>)params.get("conflictItemIndexMap");
                switch(choosevalue){
                    // Choice "1" deletes the conflicting exclusion rows first and then adds every
                    // picked item to the salary-item entry.
                    case "1":
                    {
                        // 删除排除项目，添加项目到算薪项目中
                        String typeEntry = "slitemtypeentry";
                        String excEntry = "excslitemsubentry";
                        removeExcItem(conflictItemIndexMap,typeEntry,excEntry);
                        addItemsToEntity(addItems, "salaryitem", "slitementry");
                        break;
                    }
                    // Choice "2" drops the conflicting items from addItems itself before adding;
                    // for example, addItems {1, 2, 3} with conflicts {2} adds rows for 1 and 3
                    // only.
                    case "2":
                    {
                        // 部分添加项目
                        addItems.removeAll(conflictItems);
                        addItemsToEntity(addItems, "salaryitem", "slitementry");
                        break;
                    }
                    // Choice "3", like any other value, leaves the form unchanged.
                    case "3":
                    default:
                        break;
                }
                
                break;
            }    
            // Returns from the exclusion picker opened by openExcF7 for the current item-type row.
            case "exc_hsbs_salaryitem":
                // 获取薪资项目弹框返回值
                returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    // 获取算薪项目的项目校验
                    DynamicObjectCollection slitementry = this.getModel().getDataEntity(true).getDynamicObjectCollection("slitementry");
                    // Holds the ids already in the salary-item entry, since an item may not be
                    // both added directly and excluded.
                    Set<Long> itemIds = slitementry.stream().map(o -> o.getLong("salaryitem.id")).collect(Collectors.toSet());
                    List<Long> excitemIds = returnData.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
                    // The first picked id that is also in the salary-item entry stops the whole
                    // selection with an error, and the existing exclusions stay as they were.
                    for (Long returnDatum : excitemIds) {
                        if(itemIds.contains(returnDatum)){
                            this.getView().showErrorNotification(ResManager.loadKDString("该薪酬项目存在“按薪酬项目设置”分录中，若要排除请先从“按薪酬项目设置”分录中删除。","ItemGroupEdit_0","swc-hsas-formplugin"));
                            return;
                        }
                    }
                    // The picker opens with the current exclusions preselected, so its return is
                    // the complete new list. The exclusion rows of the current item-type row are
                    // therefore deleted and rebuilt from it.
                    this.getModel().deleteEntryData("excslitemsubentry");
                    addItemsToEntity(excitemIds,"excsalaryitem", "excslitemsubentry");
                }
                break;
            default:
                break;
        }

    }
    
    /**
     * For each item-type row index, that row is made current first, because the exclusion
     * sub-entry rows are addressed under the current parent row.
     */
    private void removeExcItem(Map<String,List<Integer>> conflictItemIndexMap,String typeEntry,String excEntry) {
        String indexKey;
        List<Integer> indexs;
        for (Map.Entry<String, List<Integer>> integerListEntry : conflictItemIndexMap.entrySet()) {
            IDataModel model = this.getModel();
            indexKey = integerListEntry.getKey();
            // 项目类别选中，删除选中的排除项目
            model.setEntryCurrentRowIndex(typeEntry, Integer.parseInt(indexKey));
            indexs = integerListEntry.getValue();
            // All exclusion row indexes of one item-type row are deleted in a single
            // deleteEntryRows call.
            int[] items = indexs.stream().mapToInt(Integer::intValue).toArray();
            model.deleteEntryRows(excEntry, items);
        }
    }
    
    /**
     * 
     * @param itemIds 待添加项目ID
     * @param typeEntry 项目类别分录名
     * @param excEntry 排除项目分录名
     * @param itemType 算薪项目选项
     * @param excItemIdField 排除项目字段名
     * @param itemEntry 算薪项目分录名
     * @param itemField 算薪项目字段名
     */
    private void addItems(Collection<Long> itemIds, String typeEntry, String excEntry, String itemType, String excItemIdField, String itemEntry, String itemField) {
        // Copying into a set drops repeated ids before the conflict check and the add.
        Set<Long> itemIdSet = new HashSet(itemIds);
        Set<Long> confilctItemIds = new HashSet<Long>(16);
        DynamicObjectCollection slitemtypeentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(typeEntry);
        DynamicObject slitemtype;
        DynamicObjectCollection excslitemsubentry;
        DynamicObject excslitemsub;
        long excItemId;
        Map<Integer,List<Integer>> conflictIndexMap = new HashMap<Integer,List<Integer>>(16);
        // 检验添加的数据与项目类别下排除项目是否有重复
        for (int j = 0; j < slitemtypeentry.size(); j++) {
            slitemtype = (DynamicObject)slitemtypeentry.get(j);
            excslitemsubentry = slitemtype.getDynamicObjectCollection(excEntry);
            if (!SWCListUtils.isEmpty(excslitemsubentry)) {
                for (int i = 0; i < excslitemsubentry.size(); i++) {
                    excslitemsub = (DynamicObject)excslitemsubentry.get(i);
                    excItemId = excslitemsub.getLong(excItemIdField);
                    if (itemIdSet.contains(excItemId)) {
                        List<Integer> indexList = conflictIndexMap.computeIfAbsent(j, k -> {return new ArrayList(10);});
                        indexList.add(i);
                        confilctItemIds.add(excItemId);
                    }
                }
            }
        }
        // 存在冲突打开项目询问弹窗
        if (confilctItemIds.size() == 0) {
            addItemsToEntity(itemIdSet, itemField, itemEntry);
        }else{
            // Otherwise a modal dialog receives the items, the conflicts, the index map and
            // itemType, and closedCallBack applies its answer under "hsas_itemgroupconfirm".
            FormShowParameter formShow = new FormShowParameter();            
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShow.setOpenStyle(openStyle);
            formShow.setFormId("hsas_itemgroupconfirm");
            formShow.setCustomParam("addItems",itemIdSet);
            formShow.setCustomParam("conflictItems", confilctItemIds);
            formShow.setCustomParam("conflictItemIndexMap",conflictIndexMap);
            formShow.setCustomParam("itemType", itemType);
            formShow.setCloseCallBack(new CloseCallBack(this, "hsas_itemgroupconfirm"));
            this.getView().showForm(formShow);
        }
    }
    /**
     * 
     * @param ids 待添加的ID
     * @param key 字段名
     * @param entry 分录名
     */
    @SuppressWarnings("unchecked")
    private void addItemsToEntity(Collection ids, String key, String entry) {
        // A null collection adds nothing and leaves the view untouched.
        if (ids == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created in one batch between beginInit and endInit, and the entry is redrawn
        // afterwards with updateView.
        model.beginInit();
        // Builds a table with the single column key and one row per id; ids {3, 4} become two new
        // entry rows whose key values are 3 and 4.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(key, new Object[0]);
        for (Object id : ids) {
            vs.addRow(new Object[] {id});
        }
        model.batchCreateNewEntryRow(entry, vs);
        model.endInit();
        this.getView().updateView(entry);
    }    
    
    /**
     * 操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String entry;
        // The focused item-type row is read first, because the two exclusion operations need it to
        // pick the current row.
        int currentRowIndex = getCurrentClickRowIndex();
        switch (formOperate.getOperateKey()) {
            case "delsl":// 删除算薪项目
                entry = "slitementry";
                // Both delete operations go through showDeletConfirm, which cancels the first
                // attempt to ask the user.
                showDeletConfirm(args, formOperate, entry);
                break;
            case "delsltype":// 删除项目类别
                entry = "slitemtypeentry";
                showDeletConfirm(args, formOperate, entry);
                break;
            case "save":
            case "submit":
            case "audit":
            // Save, submit, audit and "donothing_confirmchange" are cancelled when area type "2"
            // has no country, the same rule openItemF7 applies.
            case "donothing_confirmchange":
                // 国家/地区必录校验
                String areaType = this.getModel().getDataEntity().getString("areatype");
                long countryId = this.getModel().getDataEntity().getLong("country.id");
                if (SWCStringUtils.equals(areaType, "2") && countryId == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先维护国家/地区。", "ItemGroupEdit_5", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }
                break;
            case DONOTHING_EXCSLITEM:
                // 排除项目
                args.setCancel(true);
                this.getModel().setEntryCurrentRowIndex("slitemtypeentry", currentRowIndex);
                openExcF7("slitemtypeentry", "salaryitemtype", "excslitemsubentry", "hsbs_salaryitem", "exc_hsbs_salaryitem", "excsalaryitem.id", "salaryitemtype", currentRowIndex);
                break;
            case DONOTHING_VIEWEXCSLITEM:
                // 查看排除项目
                args.setCancel(true);
                this.getModel().setEntryCurrentRowIndex("slitemtypeentry", currentRowIndex);
                // Same current-row setup as above, then a read-only list of that row's exclusions.
                viewExcItem("excslitemsubentry","excsalaryitem.id", "hsbs_salaryitem");
                break;
            default:
                break;
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The result is compared as text, so only "Yes" re-runs the delete.
        String result = e.getResult().toString();
        String callBackId = e.getCallBackId();
        OperateOption op;
        switch (callBackId) {
            case "delsl":// 删除项目
            case "delsltype":// 删除项目类别
                // Re-invoking the same operation key with isAlreadyConfirm "1" lets
                // showDeletConfirm pass it through; any other answer leaves the delete cancelled.
                if (result.equals("Yes")) {
                    op = OperateOption.create();
                    op.setVariableValue("isAlreadyConfirm", "1");
                    this.getView().invokeOperation(callBackId, op);
                }
                break;            
            default:
                break;
        }
    }    
    
    
    private void showDeletConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate, String entry) {
        // A missing variable reads as "0", so the first run of a delete always asks for
        // confirmation.
        if (!SWCStringUtils.equals(formOperate.getOption().getVariableValue("isAlreadyConfirm", "0"), "1")) {
            EntryGrid grid = (EntryGrid)this.getView().getControl(entry);
            // The number of selected grid rows fills the message; for example, three selected rows
            // give "3" in the text.
            int selectRows = grid.getSelectRows().length;

            // 确认框
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(formOperate.getOperateKey(), this);
            // The Cancel and Yes result values get the captions used on the confirm box.
            Map<Integer, String> btnNameMap = new HashMap<>();
            btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "ItemGroupEdit_2", "swc-hsas-formplugin"));
            btnNameMap.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "ItemGroupEdit_3", "swc-hsas-formplugin"));

            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = String.format(Locale.ROOT,
                ResManager.loadKDString("你已选择%s条记录，删除后无法恢复，是否继续？", "ItemGroupEdit_4",
                    "swc-hsas-formplugin"),
                selectRows);
            // The box answers through confirmCallBack, keyed by the operation key, while this run
            // of the operation is cancelled.
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks,
                btnNameMap);
            // 取消操作
            args.setCancel(true);
        }
    }

    /**
     * 查看排除项目
     * 
     * @param subEntry 排除项目表头
     * @param excItemField 排除项目
     * @param itemEntity 查询的实体ID
     */
    private void viewExcItem(String subEntry, String excItemField, String itemEntity) {
        // Reading the sub-entry through getValue returns the exclusions of the item-type row made
        // current in beforeDoOperation.
        DynamicObjectCollection excslitemsubentry =
            (DynamicObjectCollection)this.getModel().getValue(subEntry);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(itemEntity, true);
        showParameter.setFormId("hsbp_noline_withclose");
        // When exclusions exist, the list shows exactly those item ids; otherwise only a tip is
        // shown, and only when the entity is "hsbs_salaryitem".
        if (!SWCListUtils.isEmpty(excslitemsubentry)) {
            Object[] excsalaryitems = excslitemsubentry.stream()
                .map(o -> (Object)o.getLong(excItemField)).toArray();
            showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", excsalaryitems));
            this.getView().showForm(showParameter);
        } else {
            if("hsbs_salaryitem".equals(itemEntity)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不存在排除的薪酬项目。", "ItemGroupEdit_7", "swc-hsas-formplugin"));
            }
        }
    }

    /**
     * 选择排除项目弹窗，打开项目弹窗
     * 
     * @param typeEntry 项目类别分录名
     * @param typeField 项目类别字段名
     * @param subEntry 排除项目分录名
     * @param itemEntity 查询的项目实体
     * @param row 当前选中项目类别行数据序列
     */
    private void openExcF7(String typeEntry, String typeField, String subEntry, String itemEntity,
        String actionId, String excItemField, String filterField,int row) {
        // 项目类别数据
        EntryGrid grid = (EntryGrid)this.getView().getControl(typeEntry);
        // The item type is read from the passed row; if it is empty the user gets a tip and no
        // picker opens.
        DynamicObject salaryitemtype =
            (DynamicObject)this.getModel().getValue(typeField, row);
        if (salaryitemtype == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先维护项目类别。", "ItemGroupEdit_6", "swc-hsas-formplugin"));
            return;
        }

        DynamicObjectCollection excslitemsubentry =
            (DynamicObjectCollection)this.getModel().getValue(subEntry);
        List<QFilter> qFilters = new ArrayList<>(3);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(itemEntity, true);
        // The list opens in form "hsbp_allowreturnnullf7" instead of the default list form.
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setFormId("hsbp_allowreturnnullf7");
        DynamicObject mainOrgObj =
            this.getModel().getDataEntity().getDynamicObject("org");
        if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
            Long orgID = (Long)mainOrgObj.getPkValue();
            QFilter qFilter =
                SWCPermissionServiceHelper.getBaseDataFilter(itemEntity, orgID);
            qFilters.add(qFilter);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        // 筛选项目类别
        qFilters.add(new QFilter(filterField, "=", salaryitemtype.getPkValue()));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        // 区域类型及国家/地区
        String areaType = this.getModel().getDataEntity().getString("areatype");
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        // The area filter is built the same way as in openItemF7 and skipped when it is null.
        QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
        if (null != areaFilter) {
            qFilters.add(areaFilter);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // Current exclusions are preselected, so closedCallBack receives the full wanted list and
        // replaces the sub-entry with it.
        Object[] excsalaryitems = excslitemsubentry.stream()
            .map(o -> (Object)o.getLong(excItemField)).toArray();
        showParameter.setSelectedRows(excsalaryitems);
        this.getView().showForm(showParameter);
    }

    /**
     * 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "areatype":// 区域类型
                // Only the first change entry is read for the new area type.
                ChangeData changeData = e.getChangeSet()[0];
                String areatype = (String)changeData.getNewValue();
                // 根据区域类型进行可见性变更
                BasedataEdit country = (BasedataEdit)this.getControl("country");
                if (SWCStringUtils.equals(areatype, "2")) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"country"});
                    country.setMustInput(true);
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"country"});
                    // Leaving area type "2" hides the country field and clears its value, and the
                    // field is no longer mandatory.
                    this.getModel().setValue("country", null);
                    country.setMustInput(false);
                }
                // All three entries are cleared, because their items were picked under the area
                // filter that has just changed.
                for (String entry : entryArr) {
                    this.getModel().deleteEntryData(entry);
                }
                break;
            case "country":// 国家
                // A new country also clears every entry, since the pickers filter items by
                // country.
                for (String entry : entryArr) {
                    this.getModel().deleteEntryData(entry);
                }
                break;
            case "salaryitemtype":// 项目类别
                // A new item type clears the exclusions, which were picked from items of the
                // previous type.
                this.getModel().deleteEntryData("excslitemsubentry");
                break;
            default:
                break;
        }
    }
    
    /**
     * tab切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Shows the button group of the selected tab and hides the other one; other tab keys
        // change nothing.
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {          
            case "slitemconfig"://算薪项目
                this.getView().setVisible(Boolean.TRUE, SALARYITEMBTN);
                this.getView().setVisible(Boolean.FALSE, SALARYITEMTYPEBTN);
                break;
            case "slitemtypeconfig"://项目类别
                this.getView().setVisible(Boolean.FALSE, SALARYITEMBTN);
                this.getView().setVisible(Boolean.TRUE, SALARYITEMTYPEBTN);
                break;
            default:
                break;
        }
    }    

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取当前字段的name属性
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            case "org":
                // Unless the user has permission for all orgs, the org F7 receives the permitted
                // orgs as its "range" parameter.
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_itemgroup", "47156aff000000ac");
                if (!permOrgResult.hasAllOrgPerm()) {
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("range", permOrgResult.getHasPermOrgs());
                }
                break;
            case "salaryitemtype":
                // 项目类别数据
                Set<Long> slTypeIds = this.getEntryItemIds("slitemtypeentry", "salaryitemtype.id");
                if (slTypeIds != null && slTypeIds.size() > 0) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", slTypeIds));
                }
                break;
            default:
                break;
        }
    }

    private int getCurrentClickRowIndex() {
        // The focus row comes from the client-side state of the item-type grid, not from the
        // model's current row.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        return proxy.getEntryState("slitemtypeentry").getFocusRow();
    }    
}
