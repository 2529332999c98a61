/*
 * Runs a two-page selection dialog whose result goes back to the parent view. Page one edits a
 * data filter over the hsas_approvespclrlquery query entity, with every column limited to IN and
 * NOT IN comparisons. Page two picks approver-view and agent-view entries from two trees built
 * from the parent's schemeentryentity rows. Page changes come from the donothing_lastpage and
 * donothing_nextpage operations, and the curpage field holds the current page. Page two is filled
 * once, guarded by the page cache key "init", and the page cache also keeps the agent tree node
 * ids for later unchecking. The saveselect operation checks the inputs, returns the filter JSON
 * and both entry collections to the parent, and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialEntryDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialEntryDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 审批设置特殊场景
 */
public class CalApproveBillSpecialPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        BeforeFilterF7SelectListener {
    /**
     * Used only by initFilterCondition, to log each filter column it drops.
     */
    private static Log logger = LogFactory.getLog(CalApproveBillSpecialPlugin.class);

    /**
     * Tree nodes for the approver tree, rebuilt by initApproveView each time it runs and then
     * indexed by id so showColumn can match entry rows to nodes.
     */
    private List<TreeNode> apvSchemeNodes = new ArrayList<>(10);

    /**
     * Tree nodes for the agent tree, filled by initAgentView; their ids are also written to the
     * page cache under "ageschemenodeids".
     */
    private List<TreeNode> ageSchemeNodes = new ArrayList<>(10);

    /**
     * Radio group read on save and on change: value "1" hides and empties the agent part, while
     * value "2" shows it and makes agent entries mandatory on save.
     */
    private static final String KEY_RADIOGROUPFIELD = "radiogroupfield";

    private static final String FLEX_AGE = "ageflexpanelap";

    /**
     * Page number to tab key; its size is the upper page bound in toPage, and setTab activates the
     * tab found here.
     */
    private static final Map<Integer, String> pageMap;

    /**
     * The only compare type ids left on each filter column after afterBindData narrows them.
     */
    private static final Set<String> compareTypes;

    static {
        // Two pages are mapped, so valid page numbers run from 1 to 2.
        pageMap = new HashMap<>(16);
        pageMap.put(1, "firstpage");
        pageMap.put(2, "secondpage");
        compareTypes = new HashSet<>(Arrays.asList(CompareTypeEnum.IN.getId(),CompareTypeEnum.NOTIN.getId()));
    }

    /**
     * Wires the add and remove buttons, both trees and the filter grid's F7 pickers to this
     * plugin, so click and beforeF7Select are called for those controls.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        this.addClickListeners("btn_apv_add");
        this.addClickListeners("btn_apv_remove");
        this.addClickListeners("btn_age_add");
        this.addClickListeners("btn_age_remove");
        apvTreeView.addTreeNodeClickListener(this);
        ageTreeView.addTreeNodeClickListener(this);
        FilterGrid filterGrid = getView().getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
    }

    /**
     * 界面初始化入口
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Builds the filter columns and shows page one before data binding; page two is not built
        // until it is first shown.
        this.init();
    }

    /**
     * Restores a saved filter passed as the "condition" custom parameter, then narrows the compare
     * types of every filter column.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String condition = (String)showParameter.getCustomParam("condition");
        // A blank or absent condition leaves the empty filter that initFilterCondition set up.
        if (StringUtils.isNotBlank(condition)) {
            this.setDataFilter(condition);
        }
        FilterGrid filterGrid = getView().getControl("filtergridap");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        for (Map<String, Object> column : filterColumns) {
            List<CompareTypeDto> list = (List<CompareTypeDto>)column.get("compareTypes");
            // Replaces each column's list in place. For example, a column offering equals, IN and
            // NOT IN keeps only IN and NOT IN.
            column.put("compareTypes",list.stream().filter(typeDto->
                    compareTypes.contains(typeDto.getId())).collect(Collectors.toList()));
        }
        // The narrowed column maps reach the client only after this refresh.
        this.getView().updateView("filtergridap");
    }


    /**
     * 选择“1”时隐藏代办人面板，取消代办人树勾选并清空代办人分录；否则显示代办人面板
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the radio group field is handled; other property changes are ignored.
        if (StringUtils.equals(KEY_RADIOGROUPFIELD, fieldKey)) {
            ChangeData[] changeData = args.getChangeSet();
            // Takes the new value from the first change entry.
            String newValue = (String)changeData[0].getNewValue();
            if ("1".equals(newValue)) {
                this.getView().setVisible(Boolean.FALSE, FLEX_AGE);
                List<String> nodeIdList = new ArrayList<>(10);
                // Written by initAgentView; if page two has not been shown yet the key is absent,
                // and an empty id list is passed to uncheckNodes.
                String ageNodeIds = this.getView().getPageCache().get("ageschemenodeids");
                if (null != ageNodeIds) {
                    nodeIdList.addAll((List<String>)SerializationUtils.fromJsonString(ageNodeIds, List.class));
                }
                TreeView ageTreeView = this.getView().getControl("agetreeviewap");
                ageTreeView.uncheckNodes(nodeIdList);
                // Removes every agent row, so a later save with value "1" returns an empty agent
                // collection.
                this.getModel().deleteEntryData("agentspecialruleentity");
            } else {
                this.getView().setVisible(Boolean.TRUE, FLEX_AGE);
            }
        }
    }

    /**
     * Handles row moves, row deletion, save and the next-page check by operate key. Both grids,
     * trees and entry collections are fetched before the switch, whatever the key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        EntryGrid apvEntryGrid = view.getControl("approvespecialruleentity");
        EntryGrid ageEntryGrid = view.getControl("agentspecialruleentity");
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        DynamicObjectCollection apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
        DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
        switch (key) {
            case "apvtotop":
                // Each move goes through the helper and is followed by a refresh of the affected
                // entry grid, so the new order shows on screen.
                ApproveSettingHelper.moveEntryTop(view, apvEntryEntity, "approvespecialruleentity");
                this.getView().updateView("approvespecialruleentity");
                break;
            case "apvtodown":
                ApproveSettingHelper.moveEntryDown(view, apvEntryEntity, "approvespecialruleentity");
                this.getView().updateView("approvespecialruleentity");
                break;
            case "agetotop":
                ApproveSettingHelper.moveEntryTop(view, ageEntryEntity, "agentspecialruleentity");
                this.getView().updateView("agentspecialruleentity");
                break;
            case "agetodown":
                ApproveSettingHelper.moveEntryDown(view, ageEntryEntity, "agentspecialruleentity");
                this.getView().updateView("agentspecialruleentity");
                break;
            case "deletapveentry":
                // Selected row indexes are resolved to entry objects here, before the delete
                // operation runs, and handed to the helper together with the approver tree.
                int[] apvSelectRows = apvEntryGrid.getSelectRows();
                List<DynamicObject> apvSelectedEntryEntity = new ArrayList<>(10);
                for (int row : apvSelectRows) {
                    apvSelectedEntryEntity.add(apvEntryEntity.get(row));
                }
                ApproveSettingHelper.removeShowColumn(apvTreeView, apvSelectedEntryEntity, "approvespecialruleentity");
                break;
            case "deleteageentry":
                // Same as the approver case, but for the agent grid, the agent entry and the agent
                // tree.
                int[] ageSelectRows = ageEntryGrid.getSelectRows();
                List<DynamicObject> ageSelectedEntryEntity = new ArrayList<>(10);
                for (int row : ageSelectRows) {
                    ageSelectedEntryEntity.add(ageEntryEntity.get(row));
                }
                ApproveSettingHelper.removeShowColumn(ageTreeView, ageSelectedEntryEntity, "agentspecialruleentity");
                break;
            case "saveselect":
                // Validation, the return to the parent and closing all happen in getDataSelect.
                this.getDataSelect();
                break;
            case "donothing_nextpage":
                FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                // validateFilter returns true when the filter has no rows and has already shown
                // the error; the cancel keeps the operation from going ahead.
                if (validateFilter(filterCondition)) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves between pages after the operation; the next-page case runs only for operations that
     * passed the check in beforeDoOperation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "donothing_lastpage":
                this.toLastPage();
                break;
            case "donothing_nextpage":
                toNextPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the two add buttons are handled here; the helper adds tree selections to the
        // matching entry.
        String key = ((Control)evt.getSource()).getKey();
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        IFormView view = this.getView();
        switch (key) {
            case "btn_apv_add":
                ApproveSettingHelper.addShowColumn(view, apvTreeView, "approvespecialruleentity");
                break;
            case "btn_age_add":
                ApproveSettingHelper.addShowColumn(view, ageTreeView, "agentspecialruleentity");
                break;
            default:
                break;
        }
    }

    /**
     * f7 字段过滤
     * @param beforeFilterF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // Narrows the job level and job grade pickers in the filter grid, keyed by the full filter
        // field name.
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        switch (fieldName) {
            case "hrpi_empjobrel.joblevel.name":
                // Keeps only records whose joblevelscm.iscurrentversion is "1".
                beforeFilterF7SelectEvent.addCustomQFilter(new QFilter( "joblevelscm.iscurrentversion", "=", "1"));
                break;
            case "hrpi_empjobrel.jobgrade.name":
                // Same restriction for job grade, through jobgradescm.iscurrentversion.
                beforeFilterF7SelectEvent.addCustomQFilter(new QFilter("jobgradescm.iscurrentversion", "=", "1"));
                break;
            default:
                break;
        }

    }

    /**
     * 审核设置界面初始化
     */
    private void init() {
        // The filter columns must exist before page one shows the filter grid.
        this.initFilterCondition();
        this.setTab(1);
    }

    /**
     * 初始化审批人树及右侧审批人视图分录
     *
     * @param entryEntity
     */
    private void initApproveView(DynamicObjectCollection entryEntity) {
        // Builds the approver tree from the given scheme rows, loads approver rows from the JSON
        // custom parameter "approvespecialruleentity", then lets showColumn match rows to tree
        // nodes.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        apvSchemeNodes = new ArrayList<>(10);
        ApproveSettingHelper.buildLeftTree(apvSchemeNodes, entryEntity, apvTreeView);
        String apv = (String)showParameter.getCustomParam("approvespecialruleentity");
        // A setter with no fields and no rows, so when the parameter is absent the batch create
        // below adds nothing.
        TableValueSetter apvSpecialSetter = new TableValueSetter(new String[0]);
        if (null != apv) {
            ApvSpecialEntryDTO apvSpecialEntryDTO = (ApvSpecialEntryDTO)SerializationUtils.fromJsonString(apv, ApvSpecialEntryDTO.class);
            // The helper returns the setter with its columns set; each row is filled with the
            // scheme name and the scheme entry from one DTO.
            apvSpecialSetter = ApproveSettingHelper.createApvSpecialEntryTableSetter(apvSpecialSetter);
            for (ApvSpecialDTO apvSpecialDTO : apvSpecialEntryDTO.getApvSpecialDTOList()) {
                apvSpecialSetter.addRow(new Object[] {apvSpecialDTO.getApvspecialschename(),apvSpecialDTO.getApvspecialschentry()});
            }
        }
        // Rows are created while the model is in init mode, between beginInit and endInit.
        model.beginInit();
        model.batchCreateNewEntryRow("approvespecialruleentity", apvSpecialSetter);
        model.endInit();
        this.getView().updateView("approvespecialruleentity");
        this.getView().updateView("agentspecialruleentity");
        DynamicObjectCollection apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
        // The merge function keeps the first node when two nodes share an id, so toMap does not
        // throw on duplicates.
        Map<String, TreeNode> apvTreeNodeMap =
                apvSchemeNodes.stream().collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
        ApproveSettingHelper.showColumn(apvTreeView, apvEntryEntity, apvTreeNodeMap, "approvespecialruleentity");
    }

    /**
     * 初始化代办人树及右侧代办人视图分录
     *
     * @param entryEntity
     */
    private void initAgentView(DynamicObjectCollection entryEntity) {
        // Same steps as initApproveView for the agent side, plus setting the radio group and the
        // agent panel's visibility from the issame and agentspecialruleentity custom parameters.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        ageSchemeNodes = new ArrayList<>(10);
        ApproveSettingHelper.buildLeftTree(ageSchemeNodes, entryEntity, ageTreeView);
        // Stores the agent node ids as a JSON list so propertyChanged can uncheck them after this
        // call has returned.
        this.getView().getPageCache().put("ageschemenodeids", SerializationUtils.toJsonString(
                ageSchemeNodes.stream().map(TreeNode::getId).collect(Collectors.toList())));
        Boolean isSame = (Boolean)showParameter.getCustomParam("issame");
        // Only an explicit FALSE selects "2" and shows the panel; null or TRUE hides the panel and
        // leaves the radio value unchanged.
        if (Boolean.FALSE.equals(isSame)) {
            this.getModel().setValue(KEY_RADIOGROUPFIELD, "2");
            this.getView().setVisible(Boolean.TRUE, FLEX_AGE);
        } else {
            this.getView().setVisible(Boolean.FALSE, FLEX_AGE);
        }
        String age = (String)showParameter.getCustomParam("agentspecialruleentity");
        TableValueSetter ageSpecialSetter = new TableValueSetter(new String[0]);
        if (null != age) {
            AgeSpecialEntryDTO ageSpecialEntryDTO = (AgeSpecialEntryDTO)SerializationUtils.fromJsonString(age, AgeSpecialEntryDTO.class);
            // A null DTO or an empty list switches the radio to "1" and hides the panel; if the
            // parameter is absent, the values set above stay.
            if (null != ageSpecialEntryDTO && !CollectionUtils.isEmpty(ageSpecialEntryDTO.getAgeSpecialDTOList())) {
                ageSpecialSetter = ApproveSettingHelper.createAgeSpecialEntryTableSetter(ageSpecialSetter);
                for (AgeSpecialDTO ageSpecialDTO : ageSpecialEntryDTO.getAgeSpecialDTOList()) {
                    ageSpecialSetter.addRow(new Object[] {ageSpecialDTO.getAgespecialschename(),ageSpecialDTO.getAgespecialschentry()});
                }
            } else {
                this.getModel().setValue(KEY_RADIOGROUPFIELD, "1");
                this.getView().setVisible(Boolean.FALSE, FLEX_AGE);
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow("agentspecialruleentity", ageSpecialSetter);
        model.endInit();
        // The radio field is refreshed because setValue above may have changed it.
        this.getView().updateView("radiogroupfield");
        this.getView().updateView("agentspecialruleentity");
        DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
        Map<String, TreeNode> ageTreeNodeMap =
                ageSchemeNodes.stream().collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
        ApproveSettingHelper.showColumn(ageTreeView, ageEntryEntity, ageTreeNodeMap, "agentspecialruleentity");
    }

    /**
     * Builds the filter grid's columns from the query entity's metadata and resets the grid to an
     * empty condition.
     */
    private void initFilterCondition() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Clears any existing rows, so the filter starts empty unless afterBindData restores a
        // saved condition.
        filterCondition.getFilterRow().clear();
        // 按查询实体构建过滤列，排除关联实体的编码和名称字段
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_approvespclrlquery");
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(queryEntityType);
        List<JoinEntity> childEntities = queryEntityType.getJoinEntitys();
        // Maps each join entity's alias to its display name; only the aliases are used below, to
        // spot joined number and name fields.
        Map<String, String> fieldMap = new HashMap<>(16);
        for (JoinEntity joinEntity : childEntities) {
            fieldMap.put(joinEntity.getAlias(), joinEntity.getDisplayName());
        }
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        // Aliases of the query's select fields; a column is kept only if its fieldName is one of
        // them.
        List<String> fieldIds = new ArrayList<>(selectFields.size());
        for (QuerySelectField querySelectField : selectFields) {
            fieldIds.add(querySelectField.getAlias());
        }
        List<Map<String, Object>> filterList = new ArrayList<>(10);
        for (Map<String, Object> map : filterColumns) {
            String fieldName = (String)map.get("fieldName");
            String fieldLang = (String)ApproveSettingHelper.getApproveBillTplSpRuleMap().get(fieldName);    // 从 Map 中获取中文名称
            // A column needs a caption in the helper's rule map and must be a select field;
            // otherwise it is dropped without a log entry.
            if (null != fieldLang && fieldIds.contains(fieldName)) {
                boolean filterTag = false;
                for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                    // For example, with a join alias "a", the columns "a.number" and "a.name" are
                    // dropped, while "a.level" stays if it passes the check above.
                    if (fieldName.equals(entry.getKey() + ".number") || fieldName.equals(entry.getKey() + ".name")) {
                        filterTag = true;
                    }
                    map.put("fieldCaption", fieldLang);
                }
                if (!filterTag) {
                    filterList.add(map);
                } else {
                    // Logs the caption of each dropped joined number or name column.
                    logger.info(ResManager.loadKDString("排除过滤字段:%s", "CalApproveBillTplEdit_25",
                            "swc-hsas-formplugin", new Object[]{map.get("fieldCaption")}));
                }
            }
        }
        filterGrid.setFilterColumns(filterList);
        filterGrid.setEntityNumber("hsas_approvespclrlquery");
        // Pushes the cleared condition to the grid along with the new columns and entity number.
        filterGrid.SetValue(filterCondition);
        this.getView().updateView("filtergridap");
    }

    /**
     * Checks run in order and the first failure shows a notification and returns, leaving the
     * dialog open: the filter must have rows, approver rows must exist, and agent rows must exist
     * when the radio is "2". On success it returns "datafilter" as JSON plus both entry
     * collections to the parent and closes.
     */
    private void getDataSelect() {
        Map<String, Object> data = new HashMap<>();
        FilterGrid filterGrid = (FilterGrid)getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        if (validateFilter(filterCondition)) {
            return;
        }
        String filterJson = SerializationUtils.toJsonString(filterCondition);
        data.put("datafilter", filterJson);
        DynamicObjectCollection apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
        if (apvEntryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要显示的审批人视图。", "CalApproveBillTplTips_26", "swc-hsas-formplugin",
                    new Object[0]));
            return;
        }
        DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
        // Read from the data entity so the value in the model at save time is used.
        String groupChoose = this.getModel().getDataEntity().getString("radiogroupfield");
        if (StringUtils.equals(groupChoose, "2") && ageEntryEntity.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择代办人审批时需要显示的视图。", "CalApproveBillTplTips_27",
                    "swc-hsas-formplugin",
                    new Object[0]));
            return;
        }
        data.put("approvespecialruleentity", apvEntryEntity);
        data.put("agentspecialruleentity", ageEntryEntity);
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * Returns true when the filter is invalid, meaning null or without rows, after showing the
     * error itself; callers stop or cancel on true.
     */
    private boolean validateFilter(FilterCondition filterCondition) {
        List<SimpleFilterRow> filterList = filterCondition.getFilterRow();
        if (null == filterList || filterList.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置条件。", "CalApproveBillTplTips_25", "swc-hsas-formplugin",
                    new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Sets both the grid value and its state, because validateFilter and getDataSelect read the
     * condition from getFilterGridState.
     */
    private void setDataFilter(String dataFilter) {
        FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
        FilterGrid filterGrid = (FilterGrid)getControl("filtergridap");
        filterGrid.SetValue(filterCondition);
        filterGrid.getFilterGridState().setState(filterCondition);
        this.getView().updateView("filtergridap");
    }

    private void toLastPage() {
        // curpage is written by showPageOne and showPageTwo. For example, from page 1 this asks
        // for page 0, which toPage ignores.
        int curPage = this.getModel().getDataEntity().getInt("curpage");
        this.toPage(curPage - 1);
    }

    private void toNextPage() {
        // For example, from page 2 this asks for page 3, which is above pageMap's size of 2 and is
        // ignored.
        int curPage = this.getModel().getDataEntity().getInt("curpage");
        this.toPage(curPage + 1);
    }

    private void toPage(int page) {
        int minPage = 1;
        int maxPage = pageMap.size();
        // Pages outside 1 to pageMap.size() are ignored, so the view stays where it is.
        if (page <= maxPage && page >= minPage) {
            setTab(page);
        }
    }

    private void setTab(int toPage) {
        // Sets the page's visibility and curpage first, then activates the tab mapped to the page.
        switch (toPage) {
            case 1:
                this.showPageOne();
                break;
            case 2:
                this.showPageTwo();
                break;
            default:
                break;
        }
        String tabKey = pageMap.get(toPage);
        Tab tab = this.getControl("tabap");
        // Only page numbers present in pageMap have a tab key to activate.
        if (SWCStringUtils.isNotEmpty(tabKey)) {
            tab.activeTab(tabKey);
        }
    }

    private void showPageOne() {
        // Page one shows the filter grid with its label and the next button, and hides page two's
        // panel, the back button and the confirm button.
        this.getView().setVisible(Boolean.TRUE, "labelap", "filtergridap", "nextpage");
        this.getView().setVisible(Boolean.FALSE, "pagetwo", "lastpage", "btnok");
        this.getModel().setValue("curpage", 1);
    }

    private void showPageTwo() {
        // Reverses page one's visibility. On first entry it fills both trees and entries from the
        // parent view's schemeentryentity, so this dialog must be opened from a view whose model
        // has that entry.
        this.getView().setVisible(Boolean.FALSE, "labelap", "filtergridap", "nextpage");
        this.getView().setVisible(Boolean.TRUE, "pagetwo", "lastpage", "btnok");
        String init = this.getView().getPageCache().get("init");
        if (!StringUtils.equals(init, "true")) {
            DynamicObjectCollection schemeEntryEntity =
                    this.getView().getParentView().getModel().getEntryEntity("schemeentryentity");
            this.initApproveView(schemeEntryEntity);
            this.initAgentView(schemeEntryEntity);
            // Marks the page as built, so going back to page one and forward again keeps the
            // current entries instead of running the initialisation again.
            this.getView().getPageCache().put("init", "true");

        }
        this.getModel().setValue("curpage", 2);
    }

}
