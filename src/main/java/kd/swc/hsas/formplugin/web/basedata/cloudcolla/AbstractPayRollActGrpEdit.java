/*
 * Keeps a form's activity entry in step with a chosen template and builds from its rows a flat
 * field-mapping tree and a three-level field-rule tree (activity, trigger entity object, field).
 * Tree JSON, node-to-subpage ids and newly numbered policies and rules sit in the page cache, so
 * each rebuild of the rule tree is followed by pruning those caches. A rule-leaf click opens or
 * reactivates a policy subpage tab, while the mapping tree copies a row's sub-entry into a view
 * entry and back. Template, scene, strategy and mapping-object edits pass through confirm dialogs
 * that clear dependent data or roll back. Saving gathers policies from open subpages or the cache,
 * batch-saves them and writes their ids back.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabBatchCloseEvent;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.swc.hsas.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hsas.common.constants.PayRollActGrpConstants;
import kd.swc.hsas.common.dto.HRPolicyDTO;
import kd.swc.hsas.common.dto.HRRuleDTO;
import kd.swc.hsas.common.dto.HRUsableRangeDTO;
import kd.swc.hsas.common.dto.PayRollActSearchDTO;
import kd.swc.hsas.common.dto.ResponseDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 薪酬协作规则设置 父类
 */

public abstract class AbstractPayRollActGrpEdit extends AbstractFormPlugin implements TabSelectListener,
        TreeNodeClickListener, SearchEnterListener, ClickListener, RowClickEventListener, BeforeF7SelectListener,
        TabBatchCloseListener, PayRollActGrpConstants {

    private static final Log LOGGER = LogFactory.getLog(AbstractPayRollActGrpEdit.class);
    /**
     * LAST_VALUE and NEW_VALUE are the keys of the small map cached under "msgsubscribervalcache",
     * holding the previous and the newly chosen subscriber ids while a confirm dialog is open.
     */
    private static final String LAST_VALUE = "lastValue";
    private static final String NEW_VALUE = "newValue";
    /**
     * Expected length of a full path from root to leaf in the field-rule tree (activity, entity
     * object, field); paths of any other length are treated as not pointing at a field leaf.
     */
    private static final int TREE_NODE_DEPTH = 3;
    /**
     * Custom show parameter set to "NEW" when the form opens as a copy or a change;
     * preHandlerRuleEngineDataId reads it and strips all policy, rule and range ids before saving.
     */
    public static final String RULE_ENGINE_DATA_MODE = "ruleEngineDataMode";
    /**
     * Callback id of the scene-change confirm dialog; the companion cache key holds the previous
     * scene id so that Cancel can restore it.
     */
    public static final String CONFIRM_CALLBACK_SCENE_CHANGED = "CONFIRM_CALLBACK_SCENE_CHANGED";
    public static final String CACHE_SCENE_CHANGED_DATA = "CACHE_SCENE_CHANGED_DATA";
    /**
     * Callback id of the control-strategy confirm dialog; the strategy's previous value travels as
     * the dialog's custom value, not through the page cache.
     */
    public static final String CALLBACK_CTRLSTRATEGY_CHANGED = "CALLBACK_CTRLSTRATEGY_CHANGED";
    public static final String CACHE_CTRL_CHANGED_DATA = "CACHE_CTRL_CHANGED_DATA";

    protected abstract Boolean getPolicyEnable(String policyKey);

    /**
     * Subclass hook called during save right after the pre-condition policy is read from the cache
     * and before it is merged into the batch; the policy may be null.
     */
    abstract void afterGetExePreRulePolicy(HRPolicyDTO policy, String operationKey);

    /**
     * Subclass hook called during save with the field-rule policies built from the tree, before
     * the execution pre-condition policy is prepended and ids are processed.
     */
    protected abstract void afterGetFiledRulePolicyList(List<HRPolicyDTO> policyList, String operationKey);

    /**
     * Status handed to every opened subpage (rule designer and policy tabs) and passed to the rule
     * designer as "dataStatus".
     */
    abstract OperationStatus getPageStatus();

    /**
     * New data is created before binding, so copy or change detection runs once per page, before
     * any tree is built.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        initRuleEngineDataCache();
    }

    /**
     * 复制或变更时重建规则引擎相关数据
     */
    private void initRuleEngineDataCache() {
        // Without custom parameters the form cannot be a copy or change, so nothing is rebuilt.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null || customParams.isEmpty()) {
            return;
        }

        this.getModel().getDataEntity().getString("status");
        Boolean isCopy = (Boolean) customParams.get("isCopy");
        Boolean isChange = (Boolean) customParams.get("isChange");
        // Either flag set to true is enough; a missing flag counts as false.
        Boolean flag = isCopy != null && isCopy || isChange != null && isChange;
        // 复制或变更时，重新生成策略相关数据
        if (flag) {
            // Marks the page so that, at save time, every policy is written without its old ids
            // and becomes a new record.
            this.getView().getFormShowParameter().setCustomParam(RULE_ENGINE_DATA_MODE, "NEW");
            this.getModel().setValue("policy", null);
            // Field-rule policies are renumbered first, then each row's pre-condition rule, so
            // both caches hold fresh numbers before the trees are built in afterBindData.
            createFieldRulePolicyCache();
            createExePreRuleCache();
        }
    }

    /**
     * Builds the list of field-rule policies to save, one per third-level rule-tree node that has
     * a policy. A loaded subpage wins over the created-rule cache; nodes with neither are left
     * out, so, unlike getPolicyByNodeId, policies that exist only in the saved sub-entry are not
     * returned here. An empty tree cache or a tree with no leaves gives an empty list.
     */
    private List<HRPolicyDTO> getFieldRulePolicyList() throws IOException {
        List<HRPolicyDTO> resultList = new ArrayList<>(10);
        String fieldRuleCacheData = this.getPageCache().get("FIELD_RULE_TREE_DATA");

        if (SWCStringUtils.isEmpty(fieldRuleCacheData)) {
            return resultList;
        }
        // 规则树三级节点列表
        List<TreeNode> firstLeverTreeNodes = SWCJSONUtils.cast(fieldRuleCacheData, List.class, TreeNode.class);
        // The cached tree holds first-level nodes only at its top; two flattening passes give the
        // third-level leaves that carry the field ids used as policy keys.
        List<TreeNode> secondLeverTreeNodes = PayRollActGrpHelper.getAllChildrenTreeNodeList(
                firstLeverTreeNodes);
        List<TreeNode> thirdChildrenTreeNodeList = PayRollActGrpHelper.getAllChildrenTreeNodeList(secondLeverTreeNodes);
        if (CollectionUtils.isEmpty(thirdChildrenTreeNodeList)) {
            return resultList;
        }
        // 优先从已加载的子页面获取策略，否则从缓存获取
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // Both maps are keyed by leaf node id: one gives the subpage id of an opened policy tab,
        // the other the JSON of policies created by copy or change.
        Map<String, String> policyPageIdMap = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        Map<String, String> createdFieldRuleMap = swcPageCache.get("CACHE_CREATED_FIELD_RULE_DATA", Map.class);
        for (TreeNode treeNode : thirdChildrenTreeNodeList) {
            String nodeId = treeNode.getId();
            HRPolicyDTO policy = null;
            if (!CollectionUtils.isEmpty(policyPageIdMap)) {
                String pageId = policyPageIdMap.get(nodeId);
                if (!SWCStringUtils.isEmpty(pageId)) {
                    IFormView subView = this.getView().getView(pageId);
                    // A subpage id can stay in the map after its tab is gone, so the view must
                    // exist and have loaded data before its policy is read.
                    if (null != subView && subView.getModel().isDataLoaded()) {
                        policy = PayRollActGrpHelper.getFullHrPolicyFromView(getView(), pageId);
                    }
                }
            }
            // Only consulted when no live subpage supplied a policy for this node.
            if (!CollectionUtils.isEmpty(createdFieldRuleMap) && policy == null) {
                String tempPolicyStr = createdFieldRuleMap.get(nodeId);
                if (!StringUtils.isEmpty(tempPolicyStr)) {
                    policy = SWCJSONUtils.cast(tempPolicyStr, HRPolicyDTO.class);
                }
            }
            // Leaves never edited and never renumbered have no policy here and are skipped rather
            // than saved empty.
            if (null == policy) {
                continue;
            }
            String firstName = String.valueOf(this.getModel().getValue("name"));
            // Names longer than 20 characters are cut to their first 19; a 25-character name gives
            // 19 characters, while a 20-character name is kept whole. The node text below follows
            // the same rule with 10 and 9.
            firstName = firstName.substring(0, firstName.length() > 20 ? 19 : firstName.length());
            String secondName = treeNode.getText();
            secondName = secondName.substring(0, secondName.length() > 10 ? 9 : secondName.length());
            String prefixName = ResManager.loadKDString("{0}-{1}",
                    "AbstractPayRollActGrpEdit_12", "swc-hsas-formplugin", firstName, secondName);
            // The final name joins the localized "group-field" prefix with the policy number minus
            // its first five characters; the number itself must therefore be at least five
            // characters long.
            policy.setName(prefixName + '-' + policy.getNumber().substring(5));
            policy.setPolicyMode("FirstMatch");
            // Each saved policy gets the form's default usable range and "FirstMatch" mode, and
            // records its node id so saveFieldRuleEntry can map it back to a row.
            List<HRUsableRangeDTO> defaultEntryBuList = PayRollActGrpHelper.getDefaultEntryBuList(getView());
            policy.setEntryBuList(defaultEntryBuList);
            policy.setNodeId(nodeId);
            resultList.add(policy);
        }
        return resultList;
    }

    /**
     * Resolves one leaf's policy in three steps, each able to override the previous: the
     * created-rule cache, then a loaded subpage, then the sub-entry saved on the activity row. A
     * null or empty map argument is replaced by the cached node-to-page map; the result is null
     * only when all three are empty.
     */
    private HRPolicyDTO getPolicyByNodeId(String nodeId, Map<String, String> nodePageIdMap) throws IOException {
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // Callers that already hold the map pass it in to spare a cache read per node;
        // getPolicyParaMap and validPolicyResultsAndNotify pass null.
        if (CollectionUtils.isEmpty(nodePageIdMap)) {
            nodePageIdMap = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        }

        HRPolicyDTO hrPolicy = null;
        Map<String, String> createdFieldRuleMap = swcPageCache.get("CACHE_CREATED_FIELD_RULE_DATA", Map.class);
        if (!CollectionUtils.isEmpty(createdFieldRuleMap)) {
            LOGGER.info("[payrollactg] !CollectionUtils.isEmpty(createdFieldRuleMap) = {}", createdFieldRuleMap);
            String ruleStr = createdFieldRuleMap.get(nodeId);
            if (!SWCStringUtils.isEmpty(ruleStr)) {
                hrPolicy = SWCJSONUtils.cast(ruleStr, HRPolicyDTO.class);
            }
        }
        // A loaded subpage reflects unsaved edits, so its policy replaces any cached one for the
        // same node.
        if (nodePageIdMap != null && nodePageIdMap.size() > 0) {
            LOGGER.info("[payrollactg] nodePageIdMap != null && nodePageIdMap.size() > 0 = {}", nodePageIdMap);
            String pageId = nodePageIdMap.get(nodeId);
            if (!SWCStringUtils.isEmpty(pageId)) {
                IFormView subView = this.getView().getView(pageId);
                if (null != subView && subView.getModel().isDataLoaded()) {
                    hrPolicy = PayRollActGrpHelper.getFullHrPolicyFromView(this.getView(), pageId);
                }
            }
        }

        // Falls back to the policy stored with the row's field-rule sub-entry when neither cache
        // nor subpage has it.
        if (null == hrPolicy) {
            LOGGER.info("[payrollactg] null == hrPolicy = {}", nodeId);
            hrPolicy = PayRollActGrpHelper.getHrPolicyFromSubEntity(this.getView(), nodeId);
        }
        return hrPolicy;
    }

    /**
     * Template-derived flags are reapplied before binding so that the bound grid already shows
     * must-execute values and preset markers.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        this.getView().setVisible(Boolean.FALSE, "bar_revise");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        this.reloadPayRollActgTplData(dataEntity.getDynamicObject("payrollactgtpl"));
    }

    /**
     * Runs the page setup in order: default app, clean dirty flag, hidden panels, pre-condition
     * cache, then both trees. The pre-condition cache is rebuilt before the trees because
     * reloading trees can switch tabs and trigger clicks that read it.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.getModel().setItemValueByNumber("bizapp", "hsas");
        // Default values written during binding should not count as user edits, so the dirty flag
        // is reset right after them.
        this.getModel().setDataChanged(false);
        this.setMapRuleFlexVisible(Boolean.FALSE, Boolean.FALSE);
        this.reloadExePreRuleDesignCache();
        if (BaseDataHisHelper.isHisPage(getView())) {
            this.getView().setEnable(false, "msgsubscriber");
        }
        try {
            reloadMapRuleTreeView(null, true);
        } catch (IOException ex) {
            throw PayRollActGrpHelper.getDefaultException(ex);
        }
    }

    /**
     * The pre-condition field's button is cancelled when validateBeforePopRuleDesign reports a
     * missing scene, so the designer page never opens without one.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("ruledesignstr".equals(key)) {
            evt.setCancel(this.validateBeforePopRuleDesign());
        }
    }

    /**
     * Routes header and entry field changes to their handlers; IOExceptions from JSON handling are
     * rethrown as the helper's default business exception.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        try {
            switch (fieldKey) {
                case "payrollactgtpl": // 协作规则模板
                    this.payRollActGrpTplPropertyChanged(event);
                    break;
                case "payrollact": // 协作活动
                    this.initMapRuleTree(event);
                    this.abstractSortEntryEntity();
                    break;
                case "actgfieldmapobjview": // 适用实体对象
                    this.clearFieldMapValue(event);
                    // 清空字段映射方案的时候需要清空子分录数据,置灰字段映射方案
                    fieldMapEntrySaveData();
                    fieldMapEntryRefreshLayout();
                    break;
                case "fieldmapview": // 字段映射方案
                    // 清空字段映射方案的时候需要清空子分录数据,置灰字段映射方案
                    fieldMapEntrySaveData();
                    fieldMapEntryRefreshLayout();
                    break;
                case "ruledesignstr": // 执行前置条件
                    this.clearExePreRuleDesignData(event);
                    break;
                case "scene": // 关联场景
                    this.onScenePropertyChanged(event);
                    break;
                case "ctrlstrategy": // 协作数据控制策略
                    this.onCtrlStrategyPropertyChanged(event);
                    break;
                case "msgsubscriber":// 已订阅业务事件
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            throw PayRollActGrpHelper.getDefaultException(ex);
        }
    }

    /**
     * Reacts only to transitions into or out of the value "7". Entering it asks for confirmation
     * before field rules are cleared, passing the old value as the dialog's custom value; leaving
     * it tells every loaded policy subpage to refresh its F7 filter.
     */
    private void onCtrlStrategyPropertyChanged(PropertyChangedArgs event) {
        ChangeData changeData = event.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();
        String oldValue = (String) changeData.getOldValue();
        // 如果将控制策略设置为私有，则需要提示用户是否清空字段取值设置中的字段规则
        if ("7".equals(newValue) && !"7".equals(oldValue)) {
            this.getView().getPageCache();

            // 更改控制策略为私有将清空字段取值设置中的字段规则。是否继续
            this.getView().showConfirm(ResManager.loadKDString(
                    "更改控制策略为私有将清空字段取值设置中的字段规则。是否继续？",
                    "AbstractPayRollActGrpEdit_19",
                    "swc-hsas-formplugin"), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALLBACK_CTRLSTRATEGY_CHANGED, this), null, oldValue);
        } else if ("7".equals(oldValue) && !"7".equals(newValue)) { // 需要把控制策略为私有带来的影响重置回来
            // No node-to-page map means no policy subpage is open, so there is nothing to refresh.
            Map<String, String> nodePageMap = new SWCPageCache(this.getView()).get(
                    "CACHE_NODE_PAGE_ID_MAP", Map.class);
            if (CollectionUtils.isEmpty(nodePageMap)) {
                return;
            }
            // 调用协作设置子页面方法重新设置过滤条件
            nodePageMap.forEach((nodePage, pageId) -> {
                // Pages whose views are gone or not yet loaded are skipped; the others get a
                // client callback and the action is pushed to them at once.
                IFormView view = this.getView().getView(pageId);
                if (view != null && view.getModel().isDataLoaded()) {
                    view.addClientCallBack(
                            "CLIENT_CALLBACK_UPDATE_F7_FILTER");
                    getView().sendFormAction(view);
                }
            });
        }
    }

    /**
     * Changing from an empty scene clears pre-conditions and field rules at once; changing from an
     * existing scene caches the old id and defers the clearing to the confirm callback.
     */
    private void onScenePropertyChanged(PropertyChangedArgs event) {
        ChangeData changeSet = event.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeSet.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeSet.getOldValue();
        if (oldValue == null) {
            // 场景为空，直接清空协作活动设置、字段取值设置
            clearPolicyAndRuleData();
        } else {
            // 存储旧值，用于取消修改时回滚
            this.getView().getPageCache().put(CACHE_SCENE_CHANGED_DATA,
                    String.valueOf(oldValue.getLong("id")));
            // 新场景可能与当前协作活动设置和字段取值设置不兼容，提示用户清空
            this.getView().showConfirm(ResManager.loadKDString(
                    "更改场景将清空协作活动设置的执行前提条件和字段取值设置的字段规则。是否继续？",
                    "AbstractPayRollActGrpEdit_18",
                    "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CONFIRM_CALLBACK_SCENE_CHANGED, this));
        }
    }

    /**
     * Reads and removes the cached old scene id first, so the cache is empty whatever the user
     * chose.
     */
    private void onSceneChangedCallback(MessageBoxClosedEvent event) {
        String oldValue = this.getView().getPageCache().get(CACHE_SCENE_CHANGED_DATA);
        this.getView().getPageCache().remove(CACHE_SCENE_CHANGED_DATA);
        MessageBoxResult result = event.getResult();

        if (MessageBoxResult.Yes.equals(result)) {
            this.registerListeners();
            clearPolicyAndRuleData();
        }
        // 取消时回滚为旧值
        if (MessageBoxResult.Cancel.equals(result)) {
            // On Cancel the old scene id is written back in init mode, and updateView is then
            // needed so the client shows the restored value; a blank or "null" cache entry
            // restores an empty scene.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.setValue("scene",
                    (SWCStringUtils.isNotEmpty(oldValue) && (!"null".equalsIgnoreCase(oldValue))) ? oldValue
                            : null);
            model.endInit();
            this.getView().updateView("scene");
        }
    }

    /**
     * Scene changes use this overload, which also clears each row's execution pre-condition.
     */
    private void clearPolicyAndRuleData() {
        clearPolicyAndRuleData(true);
    }

    /**
     * Clears field rules, then rebuilds only the field-rule tree and prunes the subpage map and
     * created-rule cache to the leaves that still exist. Passing false keeps pre-condition data,
     * which is what a control-strategy change needs.
     */
    private void clearPolicyAndRuleData(boolean isClearExePreCondition) {
        // 先清空所有字段规则数据
        clearAllFieldRuleData(isClearExePreCondition);
        DynamicObjectCollection reloadData = this.getModel().getEntryEntity("entryentity");
        Map<Long, Map<Long, Map<String, Object>>> fieldMap = PayRollActGrpHelper.getAllTriggerCollaIsFiledMaps(
                reloadData);
        try {
            // The tree must be rebuilt before the leaf list is read, because
            // getFieldRuleThirdNodeList reads the tree JSON that reloadFieldRuleTree writes to the
            // cache.
            this.reloadFieldRuleTree(reloadData, fieldMap, true);
            List<String> fieldRuleThirdNodeList = this.getFieldRuleThirdNodeList();
            this.clearPolicyTabPages(fieldRuleThirdNodeList);
            this.updateFieldRuleCache(fieldRuleThirdNodeList);
        } catch (IOException ex) {
            LOGGER.info("clearPolicyAndRuleData error.", ex);
            throw PayRollActGrpHelper.getDefaultException(ex);
        }
        // The field-rule tab is both activated and selected so the user lands on the tree that was
        // just rebuilt.
        Tab control = this.getView().getControl("tabap");
        control.activeTab("fieldruletabpageap");
        control.selectTab("fieldruletabpageap");
    }

    /**
     * 清空所有字段规则，包括树上存在的和存在缓存中的
     *
     * @param isClearExePreCondition 是否同时清空执行前提条件
     */
    public void clearAllFieldRuleData(boolean isClearExePreCondition) {
        // When the flag is false the per-row loop is skipped and only the sub-entry, the
        // created-rule cache, the subpage map and the focus node are cleared; pre-condition fields
        // on rows stay as they are.
        int entryCount = this.getModel().getEntryRowCount("entryentity");
        if (isClearExePreCondition) {
            for (int i = 0; i < entryCount; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(
                        "entryentity", i);
                // 清空执行前提条件、执行前提条件编号
                this.getModel().setValue("ruledesign", null, i);
                this.getModel().setValue("ruledesignnumber", null, i);
                this.getModel().setValue("ruledesignstr", null, i);
                // 清空字段规则
                DynamicObjectCollection fieldRuleEntry = entryRowEntity.getDynamicObjectCollection(
                        "fieldrulesubentryentity");
                if (!CollectionUtils.isEmpty(fieldRuleEntry)) {
                    this.getModel().setValue("fieldrulesubentryentity", null, i);
                }
            }
        }
        // 清空所有字段规则
        this.getModel().deleteEntryData("fieldrulesubentryentity");
        // 清空缓存中策略
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // Cache keys are set to null rather than removed; readers treat both as empty.
        swcPageCache.put("CACHE_CREATED_FIELD_RULE_DATA", null);
        swcPageCache.put("CACHE_NODE_PAGE_ID_MAP", null);
        swcPageCache.put("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID", null);
    }

    /**
     * Dispatches confirm dialogs by callback id; "msgcallback" and unknown ids do nothing here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "tplcallback": // 协作模板
                this.payrollActGrpTplCallback(messageBoxClosedEvent);
                break;
            case "CALL_BACK_CLEAR_FIELD_MAP_VIEW": // 清空字段映射方案的回调
                this.clearFieldMapValueCallBack(messageBoxClosedEvent);
                break;
            case "CONFIRM_CALLBACK_SCENE_CHANGED": // 场景切换的回调
                this.onSceneChangedCallback(messageBoxClosedEvent);
                break;
            case "CALLBACK_CTRLSTRATEGY_CHANGED":
                this.onCtrlStrategyCallBack(messageBoxClosedEvent);
                break;
            case "msgcallback": // 已预定业务事件
                break;
            default:
                break;
        }
    }

    /**
     * Yes clears field rules but keeps pre-conditions; Cancel restores the strategy from the
     * dialog's custom value. Any other result leaves the new value in place with nothing cleared.
     */
    private void onCtrlStrategyCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String oldValue = (String) messageBoxClosedEvent.getCustomVaule();
        if (MessageBoxResult.Yes.equals(result)) {
            this.registerListeners();
            clearPolicyAndRuleData(false);
        } else if (MessageBoxResult.Cancel.equals(result)) {
            this.getModel().setValue("ctrlstrategy", oldValue);
        }
    }

    /**
     * Wires this plugin to the form's controls once per request: button click on the pre-condition
     * field, tab events, clicks on both trees, both search boxes and the F7 fields whose lists are
     * filtered in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        TextEdit ruleDesign = this.getView().getControl("ruledesignstr");
        ruleDesign.addButtonClickListener(this);
        Tab fieldMapTab = this.getView().getControl("tabap");
        fieldMapTab.addTabSelectListener(this);
        fieldMapTab.addTabBatchCloseListener(this);
        TreeView fieldMapTree = this.getView().getControl("fieldmaptree");
        fieldMapTree.addTreeNodeClickListener(this);
        TreeView fieldRuleTree = this.getView().getControl("fieldruletree");
        fieldRuleTree.addTreeNodeClickListener(this);
        Search fieldRuleSearch = this.getView().getControl("fieldrulesearch");
        fieldRuleSearch.addEnterListener(this);
        Search fieldMapSearch = this.getView().getControl("fieldmapsearch");
        fieldMapSearch.addEnterListener(this);
        BasedataEdit payRollAct = this.getView().getControl("payrollact");
        payRollAct.addBeforeF7SelectListener(this);
        BasedataEdit fieldMapObj = this.getView().getControl("actgfieldmapobjview");
        fieldMapObj.addBeforeF7SelectListener(this);
        BasedataEdit fieldMapView = this.getView().getControl("fieldmapview");
        fieldMapView.addBeforeF7SelectListener(this);
        Tab policyTab = this.getView().getControl("policytabap");
        policyTab.addTabBatchCloseListener(this);
        BasedataEdit scene = getView().getControl("scene");
        scene.addBeforeF7SelectListener(this);
        BasedataEdit msgSub = getView().getControl("msgsubscriber");
        msgSub.addBeforeF7SelectListener(this);
    }

    /**
     * Adds this plugin to the tab and both trees only when it is missing from their listener
     * lists, read by reflection, so calling it before a programmatic tab or tree action never
     * registers it twice. Only tab selection, tab close and tree clicks are covered here.
     */
    private void registerListeners() {
        Tab fieldMapTab = this.getView().getControl("tabap");
        List<TabSelectListener> tabSelectListeners = ReflectUtils.getFieldValue(
                "tabSelectListeners", fieldMapTab);
        if (tabSelectListeners == null || tabSelectListeners.isEmpty() || !tabSelectListeners.contains(this)) {
            fieldMapTab.addTabSelectListener(this);
        }
        List<TabBatchCloseListener> batchCloseListeners = ReflectUtils.getFieldValue(
                "tabBatchCloseListeners", fieldMapTab);
        if (batchCloseListeners == null || batchCloseListeners.isEmpty() || !batchCloseListeners.contains(this)) {
            fieldMapTab.addTabBatchCloseListener(this);
        }
        TreeView fieldMapTree = this.getView().getControl("fieldmaptree");
        List<TreeNodeClickListener> treeNodeClickListeners = ReflectUtils.getFieldValue(
                "treeNodeClickListeners", fieldMapTree);
        if (treeNodeClickListeners == null || treeNodeClickListeners.isEmpty() || !treeNodeClickListeners.contains(this)) {
            fieldMapTree.addTreeNodeClickListener(this);
        }
        TreeView fieldRuleTree = this.getView().getControl("fieldruletree");
        List<TreeNodeClickListener> ruleTreeNodeClickListeners = ReflectUtils.getFieldValue(
                "treeNodeClickListeners", fieldRuleTree);
        if (ruleTreeNodeClickListeners == null || ruleTreeNodeClickListeners.isEmpty() || !ruleTreeNodeClickListeners.contains(
                this)) {
            fieldRuleTree.addTreeNodeClickListener(this);
        }
    }

    /**
     * Routes returns from the rule-designer modal and from the activity list; other subpage
     * closes, including policy tabs, are ignored here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("EXE_PRE_RULE_POLICY".equals(closedCallBackEvent.getActionId())) {
            this.exePreRuleCallBackHandler(closedCallBackEvent);
        }
        if ("CALLBACK_SHOW_PAY_ROLL_ACT_SETTING_NEW_PAGE".equals(
                closedCallBackEvent.getActionId())) {
            this.showPayRollActSettingNewPageCallBackHandler(closedCallBackEvent);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
    }

    /**
     * Tab switches re-focus the tree on that page, which also reloads its right-hand panel; an
     * empty tab key is ignored.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        if (SWCStringUtils.isEmpty(tabKey)) {
            return;
        }
        switch (tabKey) {
            case "fieldruletabpageap": // 字段取值设置
                this.selectFieldRuleTabPage();
                break;
            case "fieldmaptabpageap": // 字段映射方案设置
                this.selectFieldMapTabPage();
                break;
            default:
        }
    }

    /**
     * Routes clicks to the mapping or rule tree by control key; IOExceptions are only logged, so a
     * failed click leaves the page as it was.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        TreeNodeClickListener.super.treeNodeClick(event);
        TreeView treeView = (TreeView) event.getSource();
        String key = treeView.getKey();
        String nodeId = (String) event.getNodeId();
        try {
            switch (key) {
                case "fieldmaptree":
                    this.clickFieldMapTree(event);
                    break;
                case "fieldruletree":
                    // A false result means the previous leaf failed validation and focus was sent
                    // back to it, so nothing more is done for this click.
                    if (!this.clickFieldRuleTree(nodeId)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            LOGGER.error("treeNodeClick,操作出现错误。", event);
        }
    }

    /**
     * Both search boxes share the same stepwise search; only the tree and the cache key used to
     * remember the last match differ.
     */
    @Override
    public void search(SearchEnterEvent event) {
        Search source = (Search) event.getSource();
        String key = source.getKey();
        if (SWCStringUtils.isEmpty(key)) {
            return;
        }
        switch (key) {
            case "fieldmapsearch":
                this.searchFieldMap(event.getText());
                break;
            case "fieldrulesearch":
                this.searchFieldRule(event.getText());
                break;
            default:
        }
    }

    /**
     * The pre-condition field's button opens the designer; beforeClick has already cancelled this
     * when no scene is set.
     */
    @Override
    public void click(EventObject event) {
        super.click(event);
        Control source = (Control) event.getSource();
        String key = source.getKey();
        if ("ruledesignstr".equals(key)) {
            this.showExePreRuleDesignPage();
        }
    }

    /**
     * A new view row refreshes which field-map cells are editable; a new activity row rebuilds
     * both trees without forcing.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            this.fieldMapEntryRefreshLayout();
        }
        if (SWCStringUtils.equals("entryentity", event.getEntryProp().getName())) { // 协作活动
            try {
                this.reloadMapRuleTreeView(null, false);
            } catch (IOException ex) {
                throw PayRollActGrpHelper.getDefaultException(ex);
            }
        }
    }

    /**
     * Listeners are re-registered first because the tree rebuild below can select tabs and click
     * nodes. Deleting view rows deletes the matching sub-entry rows, while deleting activity rows
     * rebuilds both trees from the remaining rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs event) {
        this.registerListeners();
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            this.fieldMapEntryRemoveDataRows(event.getRowIndexs());
        } else if (SWCStringUtils.equals("entryentity", event.getEntryProp().getName())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            try {
                this.reloadMapRuleTreeView(entryEntity, true);
            } catch (IOException ex) {
                throw PayRollActGrpHelper.getDefaultException(ex);
            }
        }
    }

    /**
     * Moving a view row only changes order, so the whole view entry is copied back into the
     * focused activity's sub-entry; moving down does the same.
     */
    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs event) {
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            this.fieldMapEntrySaveData();
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs event) {
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            this.fieldMapEntrySaveData();
        }
    }

    /**
     * Narrows F7 lists per field: entity objects by the row, field maps by the objects picked in
     * the row, scenes by app, subscribers by a fixed business object id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "actgfieldmapobjview": // 协作活动设置，适用实体对象
                // 使用列表F7
                FormShowParameter formShowParameter = event.getFormShowParameter();
                // The entity-object field opens as a plain list F7 so that the helper's row-based
                // filters apply.
                formShowParameter.setFormId("bos_listf7");
                // 设置过滤条件
                event.setCustomQFilters(
                        PayRollActGrpHelper.getFiledMapObjctFilter(getView(), event.getRow()));
                break;
            case "fieldmapview": // 字段映射方案
                event.setCustomQFilters(this.getFieldMapFilter(event));
                break;
            case "scene":
                onBeforeSceneSelected(event);
                break;
            case "msgsubscriber": // 限定订阅的业务对象
                // Only subscribers whose subscribed business object id equals this fixed value are
                // listed.
                event.addCustomQFilter(new QFilter("subscribebd", "=", 107010L));
                break;
            default:
                break;
        }
    }

    /**
     * 选择场景时限定范围
     *
     * @param event F7选择前事件
     */
    private void onBeforeSceneSelected(BeforeF7SelectEvent event) {
        // 员工薪酬协作云 or 员工异动协作云
        List<String> appIds = Arrays.asList("/UHMBBGZQ65X", "0NXW1VOPH+QV");
        // Scenes are limited to the two listed app ids; the same ids are sent to the F7 page as a
        // parameter.
        event.addCustomQFilter(new QFilter("bizappid.id", "in", appIds));
        // 传递业务应用ID
        FormShowParameter formShowParameter = event.getFormShowParameter();
        // Joins the ids into a JSON-style array text: ids A and B become ["A","B"].
        formShowParameter.setCustomParam("bizappids",
                appIds.stream().collect(Collectors.joining("\",\"", "[\"", "\"]")));
    }

    /**
     * Save-like operations run policy validation and saving before the operation itself; row
     * delete and row add checks cancel when they report a problem; refresh drops focus and
     * page-map caches so the reloaded page starts with no focused node.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save": // 保存
            case "formsubmit": // 提交
            case "changesave": // 保存-变更
            case "auditconfirmchange": // 变更确认
                // A save already cancelled by another handler is not processed, so policies are
                // not saved for it.
                if (!event.isCancel() && beforeSaveOperation(formOperate, operateKey)) {
                    event.setCancel(true);
                }
                break;
            case "deleteentry":
                if (validateBeforeDeletePayrollactEntry()) {
                    event.setCancel(true);
                }
                break;
            case "donothing_newentryf7":
                if (validateBeforeNewPayrollactEntry()) {
                    event.setCancel(true);
                }
                break;
            case "refresh": // 刷新
                // 清除缓存中的焦点节点和策略页面映射，重新加载页面
                this.registerListeners();
                IPageCache pageCache = this.getView().getPageCache();
                // Created field rules and pre-condition rules stay cached across refresh; only
                // focus nodes and subpage ids are dropped, since refresh closes those tabs.
                pageCache.batchRemove(Arrays.asList("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID",
                        "CACHE_NODE_PAGE_ID_MAP", "CACHE_CURRENT_FIELD_MAP_FOCUS_NODE_ID"));
                pageCache.saveChanges();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true to cancel the operation. Validation messages are handed to the operation
     * through the option "batchValidPolicyResultMsgList" without cancelling and without saving
     * policies; otherwise policies are saved and only a failed save, or a JSON error, shows an
     * error and cancels.
     */
    private boolean beforeSaveOperation(FormOperate formOperate, String operateKey) {
        try {
            List<String> batchValidPolicyResultList = this.getBatchValidPolicyResultList(this.getView());
            if (!CollectionUtils.isEmpty(batchValidPolicyResultList)) {
                // Messages travel as one JSON array text in the operation option.
                formOperate.getOption().setVariableValue("batchValidPolicyResultMsgList",
                        SWCJSONUtils.toString(batchValidPolicyResultList));
                return false;
            } else if (this.savePayRollActGroupPolicy(operateKey)) {
                return false;
            }
            getView().showErrorNotification(ResManager.loadKDString("操作出现错误，请联系系统管理员。",
                    "AbstractPayRollActGrpEdit_16",
                    "swc-hsas-formplugin"));
            return true;
        } catch (IOException ex) {
            LOGGER.info("json序列化出现错误", ex);
            getView().showErrorNotification(ResManager.loadKDString("操作出现错误，请联系系统管理员。",
                    "AbstractPayRollActGrpEdit_16",
                    "swc-hsas-formplugin"));
            return true;
        }
    }

    /**
     * After a successful save, submit, unsubmit, audit, unaudit or change confirmation, the
     * created-rule cache is dropped and the page refreshed so saved policy names and numbers
     * appear. Row delete renumbers execution order; the row-add operation opens the activity
     * picker.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IFormView view = getView();
        switch (operateKey) {
            case "save": // 保存
            case "formsubmit": // 提交
            case "unsubmit": // 撤回
            case "audit": // 审核
            case "unaudit": // 反审核
            case "donothing_confirmchange": // 变更确认
                //刷新页面是因为携带了策略名称和策略编号，需要展示给用户
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    IPageCache pageCache = view.getPageCache();
                    // The created-rule cache must go before refresh, otherwise renumbered copies
                    // would override the policies just saved.
                    pageCache.remove("CACHE_CREATED_FIELD_RULE_DATA");
                    view.invokeOperation("refresh");
                }
                break;
            case "auditconfirmchange": // 变更确认
                // Returns early unless opened as a change from a parent whose entity is
                // "hsas_payrollactg".
                IFormView parentView = view.getParentView();
                if (parentView == null) {
                    return;
                }
                if (!"hsas_payrollactg".equals(parentView.getEntityId()))
                    return;
                Object p_isChange = this.getView().getFormShowParameter().getCustomParam("isChange");
                if (p_isChange == null || !((Boolean) p_isChange)) {
                    return;
                }
                break;
            case "deleteentry": // 删除分录行
                this.abstractSortEntryEntity();
                break;
            case "donothing_newentryf7": // 新增分录行
                this.showPayRollActSettingNewPage();
                break;
            case "changesave": // 保存-变更
            default:
                break;
        }
    }

    /**
     * Rebuilds both trees with forcing after a successful operation; a failed operation leaves
     * them as they are.
     */
    private void reloadAfterOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult.isSuccess()) {
            try {
                this.reloadMapRuleTreeView(null, true);
            } catch (IOException e) {
                throw PayRollActGrpHelper.getDefaultException(e);
            }
        }
    }

    /**
     * Used on copy or change: moves every row's field-rule policies into the created-rule cache
     * under leaf-style keys with fresh numbers and no ids, then empties the sub-entries. Numbers
     * are reserved in two batches sized by a first pass; for example, two policies with three and
     * zero rules reserve two policy numbers and three rule numbers.
     */
    protected void createFieldRulePolicyCache() {
        int entryCount = this.getModel().getEntryRowCount("entryentity");
        List<DynamicObject> tempFieldRuleEntryEntityList = new ArrayList<>(10);
        // 收集字段规则分录并清空
        for (int i = 0; i < entryCount; i++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(
                    "entryentity", i);
            DynamicObjectCollection fieldRuleEntry = entryRowEntity.getDynamicObjectCollection(
                    "fieldrulesubentryentity");
            if (!CollectionUtils.isEmpty(fieldRuleEntry)) {
                tempFieldRuleEntryEntityList.addAll(fieldRuleEntry);
                this.getModel().setValue("fieldrulesubentryentity", null, i);
            }
        }
        // 清空所有字段规则
        this.getModel().deleteEntryData("fieldrulesubentryentity");

        if (CollectionUtils.isEmpty(tempFieldRuleEntryEntityList)) {
            return;
        }

        // Policies without rules still count towards policy numbers; entries without a policy
        // count towards nothing.
        int policyCodeRuleSize = 0;
        int ruleCodeRuleSize = 0;
        for (DynamicObject dynamicObject : tempFieldRuleEntryEntityList) {
            DynamicObject policy = dynamicObject.getDynamicObject("frpolicy");
            if (policy == null) {
                continue;
            }
            DynamicObjectCollection ruleList = policy.getDynamicObjectCollection(
                    "entryrulelist");
            policyCodeRuleSize++;
            if (ruleList == null || ruleList.size() == 0) {
                continue;
            }
            ruleCodeRuleSize += ruleList.size();
        }

        // Numbers are reserved in one call each instead of one call per policy or rule.
        String[] policyCodes = PayRollActGrpHelper.newPolicyNumbers(policyCodeRuleSize);

        String[] ruleCodes = PayRollActGrpHelper.newRuleNumbers(ruleCodeRuleSize);

        int policyHead = 0;
        int ruleHead = 0;
        Map<String, String> fieldRuleMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : tempFieldRuleEntryEntityList) {
            String payRollActId = dynamicObject.getString("frpayrollact.id");
            String triggerCollaId = dynamicObject.getString("frtriggercolla.id");
            String object = dynamicObject.getString("frtriggercolla.entityobject.id");
            String fieldKeyId = dynamicObject.getString("frfieldkey");
            DynamicObject policy = dynamicObject.getDynamicObject("frpolicy");
            if (policy == null) {
                continue;
            }
            // Key format matches the rule tree's leaf ids, "L3#activity#trigger#object#field", so
            // the cache can be read by node id and pruned against the tree later.
            String key = "L3#" + String.join("#", payRollActId, triggerCollaId, object,
                    fieldKeyId);
            HRPolicyDTO hrPolicy = PayRollActGrpHelper.convertBrmPolicyDynamicToHrPolicy(
                    policy);
            hrPolicy.setId(null);
            String policyNumber;
            // If the reserved array runs out, a single number is fetched; the same fallback
            // applies to rules below.
            if (policyHead >= policyCodes.length) {
                policyNumber = PayRollActGrpHelper.newPolicyNumber();
            } else {
                policyNumber = policyCodes[policyHead++];
            }
            hrPolicy.setNumber(policyNumber);
            hrPolicy.setName(policyNumber);

            List<HRRuleDTO> entryRuleList = hrPolicy.getEntryRuleList();
            if (CollectionUtils.isEmpty(entryRuleList)) {
                fieldRuleMap.put(key, hrPolicy.toJson());
                continue;
            }

            for (HRRuleDTO hrRule : entryRuleList) {
                String ruleNumber;
                if (ruleHead >= ruleCodes.length) {
                    ruleNumber = PayRollActGrpHelper.newRuleNumber();
                } else {
                    ruleNumber = ruleCodes[ruleHead++];
                }
                hrRule.setRuleNumber(ruleNumber);
                hrRule.setRuleName(ruleNumber);
                hrRule.setId(null);
            }
            fieldRuleMap.put(key, hrPolicy.toJson());
        }
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        swcPageCache.put("CACHE_CREATED_FIELD_RULE_DATA", fieldRuleMap);
    }

    /**
     * Used on copy or change: gives each row's pre-condition rule a new number and no id, stores
     * its JSON in the pre-condition cache under that number, and leaves only the text and number
     * on the row. Rows without a saved rule are skipped; the cache is replaced, not merged.
     */
    protected void createExePreRuleCache() {
        int count = this.getModel().getEntryRowCount("entryentity");
        Map<String, String> exePreRuleCacheMap = new HashMap<>(16);
        this.getModel().setValue("policy", null);
        for (int i = 0; i < count; i++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity",
                    i);
            DynamicObject ruleDesign = entryRowEntity.getDynamicObject("ruledesign");
            if (null == ruleDesign) {
                continue;
            }
            // The rule is rebuilt from the saved reference before that reference is cleared
            // further down.
            HRRuleDTO hrRule = HRRuleDTO.fromDynamicObject(ruleDesign);
            hrRule.setId(null);
            hrRule.setRuleNumber(PayRollActGrpHelper.newRuleNumber());
            hrRule.setRuleName(hrRule.getRuleNumber());
            exePreRuleCacheMap.put(hrRule.getRuleNumber(), hrRule.toJson());
            // 清空规则设置字段，规则存入缓存中
            this.getModel().setValue("ruledesign", null, i);
            this.getModel().setValue("ruledesignstr",
                    PayRollActGrpHelper.formatRuleConditionInfo(hrRule.getFilterCondition()), i);
            this.getModel().setValue("ruledesignnumber", hrRule.getRuleNumber(), i);
        }
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        swcPageCache.put("CACHE_RULE_DESIGN_DATA", exePreRuleCacheMap);
    }

    /**
     * Opens the pre-condition designer as a 1200 by 600 modal with this form's status; its return
     * value comes back through closedCallBack under "EXE_PRE_RULE_POLICY".
     */
    protected void showExePreRuleDesignPage() {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCaption(
                ResManager.loadKDString("执行前提条件设置", "AbstractPayRollActGrpEdit_6",
                        "swc-hsas-formplugin"));
        billShowParameter.setCustomParams(this.getRuleParaMap());
        billShowParameter.setFormId("hsas_ruledesignconfig");
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("1200");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        billShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "EXE_PRE_RULE_POLICY"));
        this.getView().showForm(billShowParameter);
    }

    /**
     * The designer receives the current scene, the current row's cached rule (null when none), a
     * hidden rule-result section and the page status.
     */
    private Map<String, Object> getRuleParaMap() {
        Map<String, Object> param = new HashMap<>(4);
        param.put("sceneId", PayRollActGrpHelper.getCurrentSceneId(getView()));
        param.put("hrRule", this.getExePreHrRule());
        param.put("ruleResultVisibility", Boolean.FALSE);
        // 单据操作状态
        param.put("dataStatus", this.getPageStatus());
        return param;
    }

    /**
     * The rule is looked up by the current row's rule number in the pre-condition cache, not read
     * from the saved reference.
     */
    private HRRuleDTO getExePreHrRule() {
        String ruleDesignNumber = (String) this.getModel().getValue("ruledesignnumber");
        return this.getExePreRuleCacheById(ruleDesignNumber);
    }

    /**
     * Collects save-blocking messages for every rule leaf. Must-input leaves with no policy, or
     * with neither results nor rules, are gathered and reported per activity; policies failing the
     * helper's result check get one message naming their full three-level path. Nothing is checked
     * when no policy subpage was ever opened or the tree has no leaves.
     */
    private List<String> getBatchValidPolicyResultList(IFormView view) throws IOException {
        List<String> result = new ArrayList<>();
        SWCPageCache swcPageCache = new SWCPageCache(view);
        Map<String, String> nodePageMap = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        String fieldRuleTreeStr = view.getPageCache().get("FIELD_RULE_TREE_DATA");
        List<TreeNode> thirdChildrenTreeNodeList = PayRollActGrpHelper.getThirdLevelTreeNodeList(
                this.getView());
        // Returns an empty list, meaning no blocking messages, when either the subpage map or the
        // leaf list is empty.
        if (CollectionUtils.isEmpty(nodePageMap) || CollectionUtils.isEmpty(thirdChildrenTreeNodeList)) {
            return result;
        }
        // 需要校验所有必录字段是否全部设置规则
        Set<TreeNode> mustInputFieldId = new LinkedHashSet<>(16);

        for (TreeNode treeNode : thirdChildrenTreeNodeList) {
            String nodeId = treeNode.getId();
            HRPolicyDTO policy = this.getPolicyByNodeId(nodeId, nodePageMap);
            Map<String, Object> data = (Map<String, Object>) treeNode.getData();
            if (CollectionUtils.isEmpty(data)) {
                continue;
            }
            Boolean isMustInput = (Boolean) data.get("isMustInput");
            // 必录字段未设置策略时提示
            if (null == policy) {
                if (isMustInput != null && isMustInput) {
                    mustInputFieldId.add(treeNode);
                }
                continue;
            }
            String results = policy.getResults();
            List<HRRuleDTO> entryRuleList = policy.getEntryRuleList();
            // An empty policy on a must-input field is recorded but still passes through the
            // result check below, so one leaf can produce both kinds of message.
            if (SWCStringUtils.isEmpty(results) && CollectionUtils.isEmpty(entryRuleList)) {
                if (isMustInput != null && isMustInput) {
                    mustInputFieldId.add(treeNode);
                }
            }
            // Policies passing the helper's result check need no path message.
            if (PayRollActGrpHelper.validPolicyResults(policy)) {
                continue;
            }
            List<TreeNode> lastChildPath = PayRollActGrpHelper.getChildPathNodesByNodeId(
                    view, nodeId, fieldRuleTreeStr);
            // The message needs all three path texts, so paths of any other length add nothing.
            if (lastChildPath.size() == TREE_NODE_DEPTH) {
                result.add(ResManager.loadKDString(
                        "请按要求填写“字段取值设置>{0}>{1}”中“{2}”的默认值。", "AbstractPayRollActGrpEdit_5",
                        "swc-hsas-formplugin", lastChildPath.get(0).getText(),
                        lastChildPath.get(1).getText(), lastChildPath.get(2).getText()));
            }
        }
        result.addAll(parseNotifyString(mustInputFieldId));
        return result;

    }

    /**
     * Groups must-input leaves by activity id and builds one message per activity listing its
     * field names. Leaves whose activity is not among the current rows are dropped.
     */
    private List<String> parseNotifyString(Set<TreeNode> mustInputFieldId) {
        List<String> result = new ArrayList<>(10);
        if (mustInputFieldId == null || mustInputFieldId.isEmpty()) {
            return result;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return result;
        }
        Map<String, DynamicObject> payRollActMap = new HashMap<>(entryEntity.size());

        // Maps activity id to the activity object so the message can show its name.
        entryEntity.forEach(item -> {
            DynamicObject tempObj = item.getDynamicObject("payrollact");
            payRollActMap.put(tempObj.getString("id"), tempObj);
        });

        Map<String, List<String>> tempResult = new HashMap<>(entryEntity.size());
        for (TreeNode treeNode : mustInputFieldId) {
            String id = treeNode.getId();
            // Leaf ids read "L3#activity#trigger#object#field", so the second piece is the
            // activity id.
            String[] split = id.split("#");
            String temPayRollActGrpId = split[1];
            List<String> fieldNames = tempResult.get(temPayRollActGrpId);
            if (fieldNames == null) {
                fieldNames = new ArrayList<>(10);
            }
            fieldNames.add(treeNode.getText());
            tempResult.put(temPayRollActGrpId, fieldNames);
        }
        tempResult.forEach((key, value) -> {
            DynamicObject payRollActg = payRollActMap.get(key);
            if (payRollActg == null) {
                return;
            }
            String payRollActName = payRollActg.getString("name");
            // Field names are joined with the full-width quote separator: fields A and B become
            // A”、“B inside the quoted placeholder.
            String fileds = value.stream().collect(Collectors.joining("”、“"));
            result.add(ResManager.loadKDString("字段取值设置中“{0}”的“{1}”未设置字段规则，不能保存。",
                    "AbstractPayRollActGrpEdit_17", "swc-hsas-formplugin", payRollActName, fileds));
        });
        return result;
    }

    /**
     * Returns true, meaning cancel, when no scene is chosen, after showing a notification.
     */
    private boolean validateBeforePopRuleDesign() {
        if (null == this.getModel().getValue("scene")) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择已订阅的业务事件。",
                            "AbstractPayRollActGrpEdit_13",
                            "swc-hsas-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Reapplies template flags to existing rows by position: row i takes must-execute from
     * template row i and is marked preset when its activity is flagged preset. Only the shorter of
     * the two lengths is walked; an empty or missing template leaves rows untouched.
     */
    private void reloadPayRollActgTplData(DynamicObject payRollActgTplDyobj) {
        if (null != payRollActgTplDyobj) {
            IDataModel model = this.getModel();
            DynamicObjectCollection tplEntryentities = payRollActgTplDyobj
                    .getDynamicObjectCollection("entryentity");
            Table<String, String, Boolean> payRollActProps = PayRollActGrpHelper
                    .getPayRollActProps(tplEntryentities);
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(tplEntryentities)) {
                return;
            }
            model.beginInit();
            // Rows and template entries are matched by index, not by activity id.
            for (int i = 0; i < entryEntity.size() && i < tplEntryentities.size(); i++) {
                DynamicObject tplEntryentity = tplEntryentities.get(i);
                model.setValue("ismustexecute", tplEntryentity.get("ismustexecute"), i);

                String payRollActId = tplEntryentity.getString("payrollact.id");
                Boolean isPayRollActPreset = payRollActProps.get(payRollActId, "issyspreset");
                if (null != isPayRollActPreset && isPayRollActPreset) {
                    model.setValue("ispayrollactsyspreset", "1", i);
                }
            }
            model.endInit();
            this.getView().updateView("entryentity");
            this.setIsExecuteEnable(tplEntryentities);
        }
    }

    /**
     * When the pre-condition text changes to an empty string, the rule number and saved rule
     * reference are cleared too so that no hidden rule stays attached.
     */
    private void clearExePreRuleDesignData(PropertyChangedArgs event) {
        ChangeData[] changeSet = event.getChangeSet();
        if (null == changeSet || changeSet.length == 0) {
            return;
        }
        for (ChangeData changeData : changeSet) {
            String newValue = String.valueOf(changeData.getNewValue());
            if (!SWCStringUtils.isEmpty(newValue)) {
                continue;
            }
            this.getModel().setValue("ruledesignnumber", null);
            this.getModel().setValue("ruledesign", null);
        }
    }

    /**
     * Remembers the old entity-object ids as comma-separated text and asks before the row's field
     * map is cleared; nothing happens when no field map is set. When the change is the Cancel
     * rollback, the "showConfirm" flag is consumed instead and no dialog appears.
     */
    private void clearFieldMapValue(PropertyChangedArgs event) {
        ChangeData[] changeSet = event.getChangeSet();
        if (null == changeSet || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        DynamicObject dataEntity = changeData.getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject("fieldmapview");
        if (null == dynamicObject) {
            return;
        }
        DynamicObjectCollection oldValue = (DynamicObjectCollection) changeData.getOldValue();
        // An empty old value is cached as an empty string, which the Cancel branch treats as
        // nothing to restore.
        if (CollectionUtils.isEmpty(oldValue)) { // 首次变更的时候
            this.getPageCache().put("fieldMapOldValue", "");
        } else {
            List<String> collect = oldValue.stream()
                    .map(mo -> mo.getString("fbasedataid.id"))
                    .collect(Collectors.toList());
            String join = String.join(",", collect);
            this.getPageCache().put("fieldMapOldValue", join);
        }
        if (!"1".equals(this.getPageCache().get("showConfirm"))) { // 不是回退的情况下
            this.getView().showConfirm(
                    ResManager.loadKDString("修改“适用实体对象”，会清空“字段映射方案”，是否继续？",
                            "AbstractPayRollActGrpEdit_3",
                            "swc-hsas-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("CALL_BACK_CLEAR_FIELD_MAP_VIEW", this));
        } else {
            this.getPageCache().remove("showConfirm");
        }
    }

    /**
     * A missing or non-positive subscriber id clears the scene; otherwise the scene linked to the
     * subscriber is set, and an unmatched subscriber leaves the scene as it is.
     */
    private void resetRuleScene(Long msgSubscriberId) {
        if (null == msgSubscriberId || msgSubscriberId < 1L) {
            this.getModel().setValue("scene", null);
            return;
        }
        DynamicObject queryOne = PayRollActGrpHelper.querySceneByMsgSubscriberId(msgSubscriberId);
        if (null == queryOne) {
            return;
        }
        this.getModel().setValue("scene", queryOne.getLong("scene.id"));
    }

    /**
     * Handles a subscriber change once per round, guarded by the "msgsubscribercache" flag: while
     * the flag exists any further change event returns at once. A change from an existing value
     * asks first; a first selection is validated, then template rows and default field maps are
     * applied, and the flag is removed in finally.
     */
    private void msgSubscriberPropertyChanged(PropertyChangedArgs event) throws IOException {
        ChangeData changeData = event.getChangeSet()[0];

        DynamicObject msgSubscriberDyobj = (DynamicObject) changeData.getNewValue();
        DynamicObject oldMsgSubscriberDyobj = (DynamicObject) changeData.getOldValue();

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isChange = pageCache.get("msgsubscribercache", Boolean.class);
        // Any flag value, TRUE or FALSE, blocks re-entry; only its absence lets the handler run.
        if (null != isChange) {
            return;
        }
        pageCache.put("msgsubscribercache", Boolean.TRUE);

        // The flag is left in place here as FALSE, so the revert done inside the confirm helper
        // does not re-enter this handler.
        if (null != oldMsgSubscriberDyobj) {
            this.showMsgSubscriberConfirmIfOldNewValDiffer(pageCache, msgSubscriberDyobj,
                    oldMsgSubscriberDyobj);
            return;
        }
        try {
            if (!this.validateSlectedMsgSubcriber(msgSubscriberDyobj.getPkValue())) {
                return;
            }
            this.copyTplEntryentity(pageCache, this.getModel().getValue("payrollactgtpl"));
            setFieldMapSubEntryDefaultValue();
        } finally {
            pageCache.remove("msgsubscribercache");
        }
    }

    /**
     * Caches the new and old ids, sets the guard flag to FALSE, shows the confirm dialog and
     * immediately puts the old subscriber back; the new one is applied only from the Yes callback.
     */
    private void showMsgSubscriberConfirmIfOldNewValDiffer(SWCPageCache pageCache,
            DynamicObject msgSubscriberDyobj, DynamicObject oldMsgSubscriberDyobj) {
        Map<String, Object> msgMap = new HashMap<>(16);
        msgMap.put(NEW_VALUE, msgSubscriberDyobj == null ? null : msgSubscriberDyobj.getLong("id"));
        msgMap.put(LAST_VALUE,
                oldMsgSubscriberDyobj == null ? null : oldMsgSubscriberDyobj.getLong("id"));
        pageCache.put("msgsubscribervalcache", msgMap);
        pageCache.put("msgsubscribercache", Boolean.FALSE);
        this.getView().showConfirm(ResManager.loadKDString(
                "更改已订阅业务事件将更新协作活动设置并清空字段取值设置。是否继续？",
                "AbstractPayRollActGrpEdit_1",
                "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("msgcallback", this));
        this.getModel().setValue("msgsubscriber", oldMsgSubscriberDyobj);
    }

    /**
     * Uses "tplchangecache" as a three-state flag: absent means a user edit, FALSE means a confirm
     * is pending or a rollback is running, TRUE means the Yes callback is applying the template. A
     * user edit from an existing template asks first; from an empty one it copies the template
     * straight away; a FALSE state does nothing, so a rollback never copies.
     */
    private void payRollActGrpTplPropertyChanged(PropertyChangedArgs event) throws IOException {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isChange = pageCache.get("tplchangecache", Boolean.class);
        ChangeData changeData = event.getChangeSet()[0];
        Object newValObj = changeData.getNewValue();

        if (null == isChange) {
            if (this.showTplConfirmIfOldNewValDiffer(changeData.getOldValue(), newValObj, pageCache)) {
                return;
            }
        }
        changeData.getNewValue();
        changeData.getOldValue();
        // Rows are rebuilt only for a direct user edit with no confirm pending or for an already
        // confirmed change.
        if (null == isChange) {
            this.copyTplEntryentity(pageCache, newValObj);
        } else if (isChange) {
            this.registerListeners();
            this.copyTplEntryentity(pageCache, newValObj);
        }
    }

    /**
     * Returns true when a confirm was shown: stores the old template id for rollback and sets the
     * flag to FALSE. An empty old template returns false so the caller copies at once.
     */
    private boolean showTplConfirmIfOldNewValDiffer(Object oldValObj, Object newValObj,
            SWCPageCache pageCache) {
        if (null != oldValObj) {
            pageCache.put("tplchangevalcache", ((DynamicObject) oldValObj).get("id"));
            pageCache.put("tplchangecache", Boolean.FALSE);
            this.getView().showConfirm(
                    ResManager.loadKDString("若修改协作规则模板，“协作活动设置”和“字段取值设置”将会被更新，是否继续？",
                            "AbstractPayRollActGrpEdit_0",
                            "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("tplcallback", this));
            return true;
        }
        return false;
    }

    /**
     * Yes clears the row's field map. Cancel restores the old object ids, or clears the field map
     * if there were none, after setting "showConfirm" so the restoring change does not prompt
     * again; for cached "11,12" the field is set to ["11","12"].
     */
    private void clearFieldMapValueCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().setValue("fieldmapview", null);
        } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            String idCaches = this.getPageCache().get("fieldMapOldValue");
            if (SWCStringUtils.isEmpty(idCaches)) {
                this.getModel().setValue("fieldmapview", null);
                return;
            }
            String[] ids = idCaches.split(",");
            this.getPageCache().put("showConfirm", "1");
            this.getModel().setValue("actgfieldmapobjview", ids);
        }
    }

    /**
     * On Yes, re-validates the new subscriber against the old one, applies it under a TRUE guard
     * flag, clears the header policy, re-copies template rows, empties all field-map data and
     * applies defaults. Any other result only removes the guard flag in finally.
     */
    private void msgSubscriberCallBack(MessageBoxClosedEvent messageBoxClosedEvent)
            throws IOException {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        try {
            if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
                return;
            }
            Map<String, Object> msgMap = pageCache.get("msgsubscribervalcache", Map.class);
            if (!this.validateSelectedMsgSubcriber(msgMap.get(NEW_VALUE), msgMap.get(LAST_VALUE))) {
                return;
            }
            // The guard makes the change event from the next line return at once, so the work
            // below runs only here.
            pageCache.put("msgsubscribercache", Boolean.TRUE);
            this.getModel().setValue("msgsubscriber", msgMap.get(NEW_VALUE));
            this.getModel().setValue("policy", null);

            this.registerListeners();
            this.copyTplEntryentity(pageCache, this.getModel().getValue("payrollactgtpl"));
            this.fieldMapEntryClearData();
            setFieldMapSubEntryDefaultValue();
        } finally {
            pageCache.remove("msgsubscribercache");
        }
    }

    /**
     * Yes sets the flag to TRUE, drops every tree, focus and page-map cache, and re-copies rows
     * from the template now in the model. Otherwise the old template is written back while the
     * flag is still FALSE, so that change event does nothing, and only then are the flag and
     * stored id removed.
     */
    private void payrollActGrpTplCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            pageCache.put("tplchangecache", Boolean.TRUE);
            pageCache.remove("CACHE_CURRENT_FIELD_MAP_FOCUS_NODE_ID");
            pageCache.remove("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID");
            pageCache.remove("FIELD_MAP_TREE_DATA");
            pageCache.remove("FIELD_RULE_TREE_DATA");
            pageCache.remove("IS_FIELD_MAP_ENABLED_DATA");
            pageCache.remove("CACHE_NODE_PAGE_ID_MAP");
            pageCache.remove("CACHE_FIELD_RULE_POLICY");
            pageCache.remove("tplchangevalcache");
            try {
                this.registerListeners();
                this.copyTplEntryentity(pageCache, this.getModel().getValue("payrollactgtpl"));
            } catch (IOException e) {
                LOGGER.info("copyTplEntryentity error.", e);
            }
        } else {
            Object oldValObj = pageCache.get("tplchangevalcache", Object.class);
            IDataModel model = this.getModel();
            // Restoring happens before the flag is removed; reversing these steps would let the
            // restore copy template rows again.
            model.setValue("payrollactgtpl", oldValObj);
            pageCache.remove("tplchangevalcache");
            pageCache.remove("tplchangecache");
        }
        pageCache.saveChanges();
    }

    /**
     * Replaces all activity rows and their field-map and field-rule data with the template's rows,
     * locks must-execute checkboxes, applies default field maps, then rebuilds both trees with
     * forcing. A null template just empties the rows. The template flag is removed at the end in
     * every path that returns normally.
     */
    private void copyTplEntryentity(SWCPageCache pageCache, Object tplObj) throws IOException {
        IDataModel model = this.getModel();
        if (null != tplObj) {
            model.deleteEntryData("entryentity");
            model.deleteEntryData("fieldmapviewentryentity");
            model.deleteEntryData("subentryentity");
            model.deleteEntryData("fieldrulesubentryentity");
            model.deleteEntryData("entryentity");

            DynamicObject tplDyobj = (DynamicObject) tplObj;
            DynamicObjectCollection tplEntryentities = tplDyobj.getDynamicObjectCollection("entryentity");
            if (!tplEntryentities.isEmpty()) {
                Table<String, String, Boolean> payRollActProps = PayRollActGrpHelper.getPayRollActProps(
                        tplEntryentities);
                model.beginInit();
                setDataIntoEntryentity(model, tplEntryentities, payRollActProps);
                this.getView().updateView("entryentity");
                model.endInit();
                this.setIsExecuteEnable(tplEntryentities);
                setFieldMapSubEntryDefaultValue();
            }
        } else {
            // A null template still reaches the tree rebuild, which then clears both trees and
            // their caches because no rows remain.
            model.deleteEntryData("entryentity");
        }
        this.reloadMapRuleTreeView(null, true);
        // Removing the flag here ends both the confirmed and the direct copy, so the next template
        // edit is treated as a new user edit.
        pageCache.remove("tplchangecache");
    }

    /**
     * Row i's execute checkbox is locked when template row i is must-execute and unlocked
     * otherwise, so rows must be in template order.
     */
    private void setIsExecuteEnable(DynamicObjectCollection tplEntryEntities) {
        int size = tplEntryEntities.size();
        for (int i = 0; i < size; i++) {
            if (tplEntryEntities.get(i).getBoolean("ismustexecute")) {
                this.getView().setEnable(Boolean.FALSE, i, "isexecute");
            } else {
                this.getView().setEnable(Boolean.TRUE, i, "isexecute");
            }
        }
    }

    /**
     * Inserts one row per template entry at the same index, copying activity, order and
     * must-execute, and marks the row preset when the activity's preset flag is true.
     */
    private void setDataIntoEntryentity(IDataModel model, DynamicObjectCollection tplEntryEntities,
            Table<String, String, Boolean> payRollActProps) {
        int size = tplEntryEntities.size();
        for (int i = 0; i < size; i++) {
            model.insertEntryRow("entryentity", i);
            DynamicObject tplEntryentity = tplEntryEntities.get(i);
            Long payRollActId = tplEntryentity.getLong("payrollact.id");
            model.setValue("payrollact", payRollActId, i);
            model.setValue("executeseq", tplEntryentity.get("executeseq"), i);
            model.setValue("ismustexecute", tplEntryentity.get("ismustexecute"), i);
            Boolean isPayRollActPreset = payRollActProps.get(String.valueOf(payRollActId),
                    "issyspreset");
            if (null != isPayRollActPreset && isPayRollActPreset) {
                model.setValue("ispayrollactsyspreset", "1", i);
            }
        }
    }

    /**
     * Picks up activities chosen in the list opened by showPayRollActSettingNewPage; no return
     * data or an empty selection does nothing. The selected primary keys are read as Long values.
     */
    private void showPayRollActSettingNewPageCallBackHandler(
            ClosedCallBackEvent event) {
        if (event.getReturnData() == null
                || !SWCStringUtils.equals("CALLBACK_SHOW_PAY_ROLL_ACT_SETTING_NEW_PAGE",
                event.getActionId())) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        List<Long> payRollActIds = returnData.stream()
                .map(rt -> (Long) rt.getPrimaryKeyValue()).collect(Collectors.toList());
        List<DynamicObject> fillPayRollActSettingEntry = PayRollActGrpHelper.findPayRollActSettingEntry(
                this.getView(), payRollActIds);
        addDataToEntryEntityWithOrder(payRollActIds, fillPayRollActSettingEntry);
    }

    /**
     * Inserts a row at position i for each returned entry whose activity was selected, with order
     * i+1, then refreshes the view, applies default field maps, rebuilds both trees and renumbers
     * all rows 1..n. Entries from the helper that were not selected are skipped but still advance
     * i.
     */
    private void addDataToEntryEntityWithOrder(List<Long> payRollActIds,
            List<DynamicObject> entryEntitys) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        dataModel.beginInit();
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject tempEntryRow = entryEntitys.get(i);
            Long tmpPayRollActId = tempEntryRow.getLong("payrollact.id");
            // Only activities the user picked are inserted, even if the helper returned more
            // entries.
            if (payRollActIds.contains(tmpPayRollActId)) {
                this.getModel().insertEntryRow("entryentity", i);
                this.getModel().setValue("payrollact", tmpPayRollActId, i);
                this.getModel().setValue("executeseq", i + 1, i);
                this.getModel().setValue("ismustexecute", tempEntryRow.get("ismustexecute"), i);
            }
        }
        dataModel.endInit();
        this.getView().updateView("entryentity");
        this.setFieldMapSubEntryDefaultValue();
        try {
            this.registerListeners();
            this.reloadMapRuleTreeView(null, true);
        } catch (IOException e) {
            LOGGER.info("reloadMapRuleTreeView error.", e);
        }
        // Renumbering last overwrites the per-insert order so the final order is the plain row
        // order.
        this.abstractSortEntryEntity();
    }

    /**
     * 设置配合活动字段映射方案默认值，缓存预设的数据
     */
    private void setFieldMapSubEntryDefaultValue() {
        // Fills empty field-map sub-entries: for each row whose activity has triggers and whose
        // sub-entry is empty, finds triggers flagged "1" for mandatory mapping, then picks a
        // preset, audited, enabled field map of the row's activity that covers any of those entity
        // objects with an API allowed for the subscriber. Rows with no match get no sub-entry.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 1、需要初始化协作活动字段映射子分录的数据
        // step1. 获取所有协作活动设置的数据和必录参数
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        Map<Integer, List<Long>> payRollGrpTriggerMap = new HashMap<>(entryEntity.size());
        List<Long> allTriggerIds = new ArrayList<>(10);
        List<Long> payRollActIds = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            payRollActIds.add(dynamicObject.getLong("payrollact.id"));

            DynamicObjectCollection payrollactEntryentity = dynamicObject.getDynamicObjectCollection(
                    "payrollact.entryentity");
            if (payrollactEntryentity == null || payrollactEntryentity.isEmpty()) {
                continue;
            }
            // 协作活动字段映射方案子分录有值不需要初始化
            DynamicObjectCollection subEntry = dynamicObject.getDynamicObjectCollection(
                    "subentryentity");
            // Rows that already carry field-map data keep it; only empty sub-entries are filled.
            if (!CollectionUtils.isEmpty(subEntry)) {
                continue;
            }
            List<Long> triggerIds = payrollactEntryentity.stream()
                    .map(item -> item.getLong("triggercolla.id"))
                    .collect(Collectors.toList());
            if (triggerIds == null || triggerIds.isEmpty()) {
                continue;
            }
            allTriggerIds.addAll(triggerIds);

            List<Long> longs = payRollGrpTriggerMap.get(i);
            if (longs == null || longs.isEmpty()) {
                longs = new ArrayList<>(10);
                payRollGrpTriggerMap.put(i, longs);
            }
            longs.addAll(triggerIds);
        }
        // All trigger ids from every qualifying row are read in one query; an empty result ends
        // the method.
        SWCDataServiceHelper triggerCollasOrm = new SWCDataServiceHelper("hsas_triggercolla");
        DynamicObjectCollection triggerCollas = triggerCollasOrm.queryOriginalCollection(
                "id,entityobject.id,ismustfieldmapping",
                new QFilter[]{new QFilter("id", "in", allTriggerIds)});
        if (triggerCollas == null || triggerCollas.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> triggerCollaData = new HashMap<>(triggerCollas.size());
        for (DynamicObject triggerColla : triggerCollas) {
            triggerCollaData.put(triggerColla.getLong("id"), triggerColla);
        }
        Map<Integer, List<String>> payRollActGrpMap = new HashMap<>(entryEntity.size());
        Set<String> allObjectNumber = new HashSet<>(16);
        payRollGrpTriggerMap.forEach((index, triggerCollaIds) -> {
            for (Long triggerCollaId : triggerCollaIds) {
                DynamicObject triggerColla = triggerCollaData.get(triggerCollaId);
                if (triggerColla == null) {
                    continue;
                }
                // Only triggers whose mandatory-mapping flag is "1" add entity objects; a row
                // whose triggers are all unflagged never gets an entry in the map.
                String isMustFieldMapping = triggerColla.getString("ismustfieldmapping");
                if (!"1".equals(isMustFieldMapping)) {
                    continue;
                }
                List<String> objects = payRollActGrpMap.get(index);
                if (objects == null) {
                    objects = new ArrayList<>(10);
                    payRollActGrpMap.put(index, objects);
                }
                String objectNumber = triggerColla.getString("entityobject.id");
                if (SWCStringUtils.isEmpty(objectNumber)) {
                    continue;
                }
                objects.add(objectNumber);
                allObjectNumber.add(objectNumber);
            }
        });
        if (payRollActGrpMap.isEmpty()) {
            return;
        }
        // One query covers every row: preset maps for any of the rows' activities and any of the
        // collected objects, narrowed by status and enable flags.
        SWCDataServiceHelper fieldMapOrm = new SWCDataServiceHelper("hsbs_fieldmap");
        QFilter sysPresetFilter = new QFilter("issyspreset", "=", "1");
        QFilter payRollActFilter = new QFilter("payrollact", "in", payRollActIds);
        QFilter objectFilter = new QFilter("entryentity.entityobject.number", "in",
                allObjectNumber);
        // Only status "C" and enable "1" records are taken.
        QFilter statusFilter = new QFilter("status", "in", "C");
        QFilter enableFilter = new QFilter("enable", "in", "1");
        DynamicObject[] fieldMapObjects = fieldMapOrm.query("id,name,number,entityobject.number,apideploy",
                new QFilter[]{sysPresetFilter, objectFilter, payRollActFilter, enableFilter,
                        statusFilter});
        // Map<字段映射方案ID, Map<实体对象编号, ApiId>>
        Map<Long, Map<String, Long>> fieldMapObjectMap = new HashMap<>(fieldMapObjects.length);
        for (int i = 0; i < fieldMapObjects.length; i++) {
            DynamicObject fieldMapObject = fieldMapObjects[i];
            long fieldMapId = fieldMapObject.getLong("id");
            Map<String, Long> objectSet = getFileMapAllObjectSet(fieldMapObject);
            if (objectSet == null || objectSet.isEmpty()) {
                continue;
            }
            // {实体对象编号,ApiId}
            fieldMapObjectMap.put(fieldMapId, objectSet);
        }
        // Allowed API ids come from the subscriber's message number; a map matches only when one
        // of its object APIs is in that set.
        String msgSubNo = this.getModel().getDataEntity().getString("msgsubscriber.msgsubno");
        Set<Long> apiIds = PayRollActGrpHelper.getApiIds(msgSubNo);
        Map<Integer, Map<String, Long>> insertData = new HashMap<>(entryEntity.size());
        payRollActGrpMap.forEach((index, objectNameList) -> {
            Long filedMapId = isFieldMapContainAllObject(fieldMapObjectMap, objectNameList, apiIds);
            if (filedMapId == null || filedMapId <= 0) {
                return;
            }
            Map<String, Long> subEntryData = new HashMap<>(1);
            // All of the row's object numbers are joined by "#" into a single key, for example
            // objects A and B give "A#B"; initFieldRuleSubEntry splits it back into the
            // multi-select value.
            subEntryData.put(objectNameList.stream().collect(Collectors.joining("#")), filedMapId);
            insertData.put(index, subEntryData);
        });
        if (CollectionUtils.isEmpty(insertData)) {
            return;
        }
        this.initFieldRuleSubEntry(insertData);
    }

    /**
     * Writes one sub-entry row per prepared key under each target activity row. The parent's
     * current row has to be moved to each index because the new sub-entry row is created under the
     * current parent; the user's row is restored afterwards.
     */
    private void initFieldRuleSubEntry(Map<Integer, Map<String, Long>> insertData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int lastIndex = model.getEntryCurrentRowIndex("entryentity");
        model.beginInit();
        insertData.forEach((index, data) -> {
            // Sub-entry rows are created under whichever activity row is current, so this must
            // point at the target row first.
            model.setEntryCurrentRowIndex("entryentity", index);
            data.entrySet();
            data.forEach((key, value) -> {
                String[] split = key.split("#");
                int newEntryRow = model.createNewEntryRow("subentryentity");
                model.setValue("actgfieldmapobj", split, newEntryRow, index);
                model.setValue("fieldmap", value, newEntryRow, index);
            });
        });
        model.endInit();
        model.setEntryCurrentRowIndex("entryentity", lastIndex);
    }

    /**
     * Returns the first field map, in map iteration order, whose object-to-API table contains at
     * least one of the given objects with an allowed API; null when none matches or either input
     * is empty.
     */
    private Long isFieldMapContainAllObject(Map<Long, Map<String, Long>> fieldMapObjectMap,
            List<String> objectNumbers, Set<Long> apiIds) {
        if (CollectionUtils.isEmpty(fieldMapObjectMap) || CollectionUtils.isEmpty(objectNumbers)) {
            return null;
        }
        // 遍历确认,key 字段映射方案单据ID
        Set<Map.Entry<Long, Map<String, Long>>> entries = fieldMapObjectMap.entrySet();
        // Entries come from a HashMap, so when several maps match, which one is returned does not
        // follow the query order.
        for (Map.Entry<Long, Map<String, Long>> entry : entries) {
            Long fieldMapId = entry.getKey();
            Map<String, Long> objectNameMap = entry.getValue();
            if (CollectionUtils.isEmpty(objectNameMap)) {
                continue;
            }
            // 任一实体对象的API在范围内即视为匹配
            boolean flag = false;
            for (String objectNumber : objectNumbers) {
                Long apiId = objectNameMap.get(objectNumber);
                if (apiId != null && apiIds.contains(apiId)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                return fieldMapId;
            }
        }
        return null;
    }

    /**
     * Maps each entry-row entity object number to its API id; a repeated number keeps the last
     * row's id, and a map with no entry rows gives null.
     */
    private Map<String, Long> getFileMapAllObjectSet(DynamicObject fieldMapObject) {
        DynamicObjectCollection dynamicObjectCollection = fieldMapObject.getDynamicObjectCollection(
                "entryentity");
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            return null;
        }
        Map<String, Long> result = new HashMap<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String objectNumber = dynamicObject.getString("entityobject.number");
            Long apiId = dynamicObject.getLong("apideploy.id");
            result.put(objectNumber, apiId);
        }
        return result;
    }

    /**
     * The designer returns an HRRuleDTO; its formatted condition and number are written through
     * the row-less setValue form and the rule JSON is cached under its number. Closing without
     * data changes nothing.
     */
    private void exePreRuleCallBackHandler(ClosedCallBackEvent closedCallBackEvent) {
        HRRuleDTO rule = (HRRuleDTO) closedCallBackEvent.getReturnData();
        if (null == rule) {
            return;
        }
        this.getModel().setValue("ruledesignstr",
                PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()));
        this.getModel().setValue("ruledesignnumber", rule.getRuleNumber());
        this.putExePreRuleToCache(rule);
    }

    /**
     * The mapping panel is shown only when the tree has a focused node, and re-focusing with a
     * click reloads that row's field maps into the view entry.
     */
    private void selectFieldMapTabPage() {
        TreeView mapView = this.getControl("fieldmaptree");
        String focusNodeId = mapView.getTreeState().getFocusNodeId();
        this.setMapRuleFlexVisible(SWCStringUtils.isNotEmpty(focusNodeId), Boolean.FALSE);
        try {
            this.focusFieldMapNodeById(focusNodeId, Boolean.TRUE);
        } catch (IOException e) {
            LOGGER.info("focusFieldMapNodeById error.", e);
        }
    }

    /**
     * A null argument leaves that panel's visibility unchanged, which lets callers toggle just one
     * of the two panels.
     */
    private void setMapRuleFlexVisible(Boolean isFieldMapFlexVisible,
            Boolean isFieldRuleFlexVisible) {
        if (isFieldMapFlexVisible != null) {
            this.getView().setVisible(isFieldMapFlexVisible, "fieldmapflex");
        }
        if (isFieldRuleFlexVisible != null) {
            this.getView().setVisible(isFieldRuleFlexVisible, "fieldruleflex");
        }
    }

    /**
     * The mapping panel is hidden before refocusing; an empty focus id lets focusNodeById pick and
     * click the first leaf.
     */
    private void selectFieldRuleTabPage() {
        TreeView ruleView = this.getControl("fieldruletree");
        this.setMapRuleFlexVisible(Boolean.FALSE, null);
        String focusNodeId = ruleView.getTreeState().getFocusNodeId();
        try {
            this.focusFieldRuleNodeById(focusNodeId, Boolean.TRUE);
        } catch (IOException e) {
            LOGGER.info("selectFieldRuleTabPage error.", e);
        }
    }

    /**
     * Rebuilds both trees from the given rows, or from the model's rows when null or empty, then
     * prunes the subpage map and created-rule cache to the rule leaves that still exist, and
     * finally brings the field-rule tab forward. The isForce value is passed on to both tree
     * builders.
     */
    private void reloadMapRuleTreeView(DynamicObjectCollection entryEntity, boolean isForce)
            throws IOException {
        DynamicObjectCollection reloadData = entryEntity;
        if (CollectionUtils.isEmpty(reloadData)) {
            reloadData = this.getModel().getEntryEntity("entryentity");
        }
        Map<Long, Map<Long, Map<String, Object>>> fieldMap = PayRollActGrpHelper.getAllTriggerCollaIsFiledMaps(
                reloadData);
        this.reloadFieldMapTree(reloadData, fieldMap, isForce);
        this.reloadFieldRuleTree(reloadData, fieldMap, isForce);
        List<String> fieldRuleThirdNodeList = this.getFieldRuleThirdNodeList();
        this.clearPolicyTabPages(fieldRuleThirdNodeList);
        // 需要把缓存中不在nodeIdList中的内容删除
        this.updateFieldRuleCache(fieldRuleThirdNodeList);
        // 默认选中字段取值设置页签
        Tab control = this.getView().getControl("tabap");
        control.activeTab("fieldruletabpageap");
        control.selectTab("fieldruletabpageap");
    }

    /**
     * 更新字段规则缓存数据
     *
     * @param nodeIdList nodeIdList
     */
    private void updateFieldRuleCache(List<String> nodeIdList) throws IOException {
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // An empty leaf list, including null when the tree cache is empty, drops the whole
        // created-rule cache.
        if (CollectionUtils.isEmpty(nodeIdList)) {
            swcPageCache.remove("CACHE_CREATED_FIELD_RULE_DATA");
            return;
        }
        Map<String, String> map = swcPageCache.get("CACHE_CREATED_FIELD_RULE_DATA", Map.class);

        // Keeps only cached policies whose node id is still a rule-tree leaf; for leaves {A,B} and
        // cached {A,C}, C is removed.
        if (!CollectionUtils.isEmpty(map) && !CollectionUtils.isEmpty(nodeIdList)) {
            map.keySet().removeIf(nodeId -> !nodeIdList.contains(nodeId));
        }
        swcPageCache.put("CACHE_CREATED_FIELD_RULE_DATA", map);
    }

    /**
     * 清理策略页签对应的节点页面缓存
     *
     * @param nodeIdList nodeIdList
     */
    private void clearPolicyTabPages(List<String> nodeIdList) {
        // Prunes the node-to-subpage map to existing leaves. No open policy tabs or no leaves
        // drops the map entirely; otherwise entries for vanished nodes are removed while open tabs
        // themselves stay.
        Tab policyTab = this.getView().getControl("policytabap");
        List<Control> items = policyTab.getItems();
        if ((CollectionUtils.isEmpty(items) || CollectionUtils.isEmpty(nodeIdList))) {
            this.getPageCache().remove("CACHE_NODE_PAGE_ID_MAP");
            return;
        }
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Map<String, String> map = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (CollectionUtils.isEmpty(nodeIdList) && !CollectionUtils.isEmpty(map)) {
            map.clear();
        }

        if (!CollectionUtils.isEmpty(map) && !CollectionUtils.isEmpty(nodeIdList)) {
            map.keySet().removeIf(nodeId -> !nodeIdList.contains(nodeId));
        }
        swcPageCache.put("CACHE_NODE_PAGE_ID_MAP", map);
    }

    /**
     * 获取当前字段规则树的所有三级树的节点id
     *
     * @return 三级节点id列表，树缓存为空时返回null
     * @throws IOException IOException
     */
    private List<String> getFieldRuleThirdNodeList() throws IOException {
        // Returns the ids of all third-level nodes of the cached rule tree; null when the cache is
        // empty and an empty list when the tree has no leaves, and callers treat both as empty.
        List<String> nodeIdList = new ArrayList<>(10);
        String fieldRuleCacheData = this.getPageCache().get("FIELD_RULE_TREE_DATA");
        if (SWCStringUtils.isEmpty(fieldRuleCacheData)) {
            return null;
        }
        List<TreeNode> firstLeverTreeNodes = SWCJSONUtils.cast(fieldRuleCacheData, List.class, TreeNode.class);
        List<TreeNode> secondLeverTreeNodes = PayRollActGrpHelper
                .getAllChildrenTreeNodeList(firstLeverTreeNodes);
        List<TreeNode> thirdChildrenTreeNodeList = PayRollActGrpHelper.getAllChildrenTreeNodeList(secondLeverTreeNodes);
        if (!CollectionUtils.isEmpty(thirdChildrenTreeNodeList)) {
            nodeIdList = thirdChildrenTreeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
        }
        return nodeIdList;
    }

    /**
     * Closes every tab inside the policy tab control by collecting their keys and closing them in
     * one batch.
     */
    private void closeAllPolicyTab() {
        Tab policyTab = this.getView().getControl("policytabap");
        List<Control> items = policyTab.getItems();
        List<String> keyList = items.stream().map(Control::getKey).collect(Collectors.toList());
        policyTab.batchCloseTabs(keyList);
    }

    /**
     * Invoked when some tabs(in tab control) are batch procs, and form plugin can do
     * something after batch close.
     *
     * @param tabBatchCloseEvent 批量关闭事件
     */
    @Override
    public void tabBatchClose(TabBatchCloseEvent tabBatchCloseEvent) {
    }

    /**
     * On activity change the pre-condition cache is rebuilt from the rows first, then both trees
     * are rebuilt with forcing unless the event carries no change data.
     */
    private void initMapRuleTree(PropertyChangedArgs args) throws IOException {
        // 如果"协作活动"初始化。执行前提条件也应该是空的
        this.reloadExePreRuleDesignCache();
        // 删除表格的时候也需要更新
        ChangeData[] changeSet = args.getChangeSet();
        if (null == changeSet || changeSet.length < 1) {
            return;
        }
        // 需要更新字段映射方案和字段规则树
        this.reloadMapRuleTreeView(null, true);
    }

    /**
     * Rebuilds the pre-condition cache from the rows: a row with a saved rule caches its JSON
     * under its number and shows its text and number; a row with only a number keeps the previous
     * cached JSON for it. Rows with neither are dropped, as the previous map is replaced rather
     * than merged.
     */
    private void reloadExePreRuleDesignCache() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Map<String, String> lastCacheMap = swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        Map<String, String> cacheDataMap = new HashMap<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject ruleDesignDy = dynamicObject.getDynamicObject("ruledesign");
            String ruleNumber = dynamicObject.getString("ruledesignnumber");
            if (null != ruleDesignDy) {
                HRRuleDTO rule = HRRuleDTO.fromDynamicObject(ruleDesignDy);
                String number = rule.getRuleNumber();
                // 规则存入缓存中
                cacheDataMap.put(number, rule.toJson());
                if (SWCStringUtils.isEmpty(number)) {
                    continue;
                }
                this.getModel().setValue("ruledesignstr",
                        PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), i);
                this.getModel().setValue("ruledesignnumber", number, i);
                // Filling display fields from the saved rule is not a user edit, so the dirty flag
                // is reset after each row.
                this.getModel().setDataChanged(false);
            } else if (!SWCStringUtils.isEmpty(ruleNumber) && !CollectionUtils.isEmpty(lastCacheMap)) {
                cacheDataMap.put(ruleNumber, lastCacheMap.get(ruleNumber));
            }
        }
        swcPageCache.put("CACHE_RULE_DESIGN_DATA", cacheDataMap);
    }

    /**
     * Builds the three-level rule tree: activities, then trigger entity objects, then fields taken
     * from each trigger's parameter entries found in the entity's metadata and from its result
     * parameters. Empty levels are dropped and the first leaf created gets focus. The tree JSON is
     * cached under "FIELD_RULE_TREE_DATA", which search, focus, validation and save all read.
     */
    private void reloadFieldRuleTree(DynamicObjectCollection dyList,
            Map<Long, Map<Long, Map<String, Object>>> fieldMap,
            boolean isClearSetData)
            throws IOException {
        TreeView filedRuleTreeView = (TreeView) this.getView().getControl("fieldruletree");
        filedRuleTreeView.deleteAllNodes();
        // With no rows, no field map data, no scene or no template, the tree stays empty, the rule
        // panel is hidden and the cached tree is cleared.
        if (CollectionUtils.isEmpty(dyList) || CollectionUtils.isEmpty(fieldMap) || PayRollActGrpHelper
                .isValueNull(this.getView(), "scene") || PayRollActGrpHelper.isValueNull(
                this.getView(), "payrollactgtpl")) {
            this.setMapRuleFlexVisible(null, Boolean.FALSE);
            this.getView().getPageCache().put("FIELD_RULE_TREE_DATA", null);
            return;
        }
        // 一次查询出所有协作事件，与协作活动之间取交集即可。
        List<Long> triggerIds = dyList
                .stream().filter(dy -> !CollectionUtils.isEmpty(dy.getDynamicObjectCollection("payrollact.entryentity")))
                .flatMap(dy -> dy.getDynamicObjectCollection("payrollact.entryentity").stream().map(en -> en.getLong("triggercolla.id"))).distinct()
                .collect(Collectors.toList());
        // All triggers of all rows are fetched once and looked up by id while the tree is built.
        DynamicObject[] query = PayRollActGrpHelper.getTriggerListByIds(triggerIds);
        Map<Long, DynamicObject> triggerMap = new HashMap<>();
        if (null != query && query.length > 0) {
            for (DynamicObject temp : query) {
                triggerMap.put(temp.getLong("id"), temp);
            }
        }
        TreeNode focusNode = null;
        List<TreeNode> nodes = new ArrayList<>(10);
        for (DynamicObject newValue : dyList) {
            Long payRollActId = newValue.getLong("payrollact.id");
            Map<Long, Map<String, Object>> map = fieldMap.get(payRollActId);
            // An activity is listed only if at least one of its triggers has "isMust" equal to
            // false; the mapping tree uses the opposite test.
            if (map == null || !isContain(map, Boolean.FALSE)) {
                continue;
            }
            // 协作活动 start
            TreeNode node = new TreeNode(null, "L1#" + payRollActId,
                    newValue.getString("payrollact.name"));
            node.setDisabled(true);
            node.setColor("black");
            node.setData(DynamicObjectJsonSerializer
                    .convertDynamicObjectToJson(newValue.getDynamicObject("payrollact")));
            node.setIsOpened(true);
            // 协作事件 start
            DynamicObjectCollection secondLever = newValue.getDynamicObjectCollection(
                    "payrollact.entryentity");
            if (CollectionUtils.isEmpty(secondLever)) {
                continue;
            }
            for (DynamicObject dynamicObject : secondLever) {
                Long triggerCollaId = dynamicObject.getLong("triggercolla.id");
                // Triggers with no entry in the per-activity map or with "isMust" true get no node
                // in this tree.
                if (map.get(triggerCollaId) == null || (Boolean) map.get(triggerCollaId).get("isMust")) {
                    continue;
                }
                dynamicObject.getDataEntityType();
                DynamicObject queryOne = triggerMap.get(triggerCollaId);
                if (null == queryOne) {
                    continue;
                }
                // 协作事件的实体对象
                DynamicObject dyobj = queryOne.getDynamicObject("entityobject");
                if (null == dyobj) {
                    continue;
                }
                Object objeId = dyobj.getPkValue();
                String name = dyobj.getString("name");
                StringBuilder secondLevelNodeId = new StringBuilder().append(payRollActId)
                        .append(PayRollActGrpConstants.RULE_DESIGN_NODE_ID_SEPARATOR_CHAR)
                        .append(triggerCollaId)
                        .append(PayRollActGrpConstants.RULE_DESIGN_NODE_ID_SEPARATOR_CHAR).append(objeId);
                // Second-level ids are "L2#" plus activity, trigger and object joined by the node
                // separator; leaf ids append "#" and the field, and later code splits them on "#".
                TreeNode treeNode = new TreeNode(node.getId(), "L2#" + secondLevelNodeId, name);
                treeNode.setDisabled(true);
                treeNode.setColor("black");
                treeNode.setIsOpened(true);
                treeNode.setData(DynamicObjectJsonSerializer.convertDynamicObjectToJson(dyobj));

                // 三级节点
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(
                        dyobj.getString("number"));
                // Only parameter fields that exist as properties of the trigger's entity become
                // leaves; unknown field keys are skipped.
                DataEntityPropertyCollection properties = entityType.getProperties();
                DynamicObjectCollection object = queryOne.getDynamicObjectCollection("paramentryentity");
                for (DynamicObject dyo : object) {
                    IDataEntityProperty property = properties.get(dyo.getString("fieldkey"));
                    if (property == null) {
                        continue;
                    }
                    String displayName = property.getDisplayName().toString();
                    // A field counts as must-input only when it is a plain field or a base-data
                    // field whose metadata says so; other property kinds never do.
                    boolean isMustInput =
                            (property instanceof FieldProp && ((FieldProp) property).isMustInput())
                                    || (property instanceof BasedataProp
                                    && ((BasedataProp) property).isMustInput());
                    // Leaf id "L3#" plus the second-level id plus the property name; the same
                    // shape is used as the key of cached policies.
                    String thirdLevelNodeId = secondLevelNodeId + "#" + property.getName();
                    TreeNode fieldNode = new TreeNode(treeNode.getId(), "L3#" + thirdLevelNodeId,
                            displayName);
                    Map<String, Object> thirdLevelData = new HashMap<>(16);
                    fieldNode.setData(thirdLevelData);
                    thirdLevelData.put("property", property.getName());
                    if (isMustInput) {
                        thirdLevelData.put("isMustInput", Boolean.TRUE);
                        fieldNode.setIcon("mustinput");
                    } else {
                        fieldNode.setIcon("notmustinput");
                    }
                    // The first leaf produced, parameter or result, becomes the focused node after
                    // the tree is loaded.
                    if (focusNode == null) {
                        focusNode = fieldNode;
                    }
                    treeNode.addChild(fieldNode);
                }

                // 执行事件结果参数
                DynamicObjectCollection exeParamEntryEntity = queryOne.getDynamicObjectCollection("exeparamentryentity");
                // Result parameters become leaves marked "isExeParam", carry their own rule-list
                // flag and are must-input only when flagged; unflagged ones get no icon.
                for (DynamicObject exeParam : exeParamEntryEntity) {
                    String pFieldKey = exeParam.getString("pfieldkey");
                    String pFieldName = exeParam.getString("pfieldname");
                    exeParam.getString("pfieldtype");
                    boolean pIsMustInput = exeParam.getBoolean("pismustinput");
                    boolean pIsSetRule = exeParam.getBoolean("pissetrule");
                    String thirdLevelNodeId = secondLevelNodeId + "#" + pFieldKey;
                    TreeNode fieldNode = new TreeNode(treeNode.getId(), "L3#" + thirdLevelNodeId,
                            pFieldName);
                    Map<String, Object> thirdLevelData = new HashMap<>(16);
                    fieldNode.setData(thirdLevelData);
                    thirdLevelData.put("property", pFieldKey);
                    thirdLevelData.put("isShowRuleList", pIsSetRule);
                    thirdLevelData.put("isExeParam", Boolean.TRUE);
                    if (pIsMustInput) {
                        thirdLevelData.put("isMustInput", Boolean.TRUE);
                        fieldNode.setIcon("mustinput");
                    }
                    if (focusNode == null) {
                        focusNode = fieldNode;
                    }
                    treeNode.addChild(fieldNode);
                }
                // A trigger with no leaves, and an activity with no trigger nodes, are left out so
                // every branch ends in a field.
                if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
                    node.addChild(treeNode);
                }
            }
            if (!CollectionUtils.isEmpty(node.getChildren())) {
                nodes.add(node);
            }
        }
        // The cache is written before the nodes reach the control because later handlers in the
        // same request read the tree from the cache.
        this.getView().getPageCache().put("FIELD_RULE_TREE_DATA", SWCJSONUtils.toString(nodes));
        filedRuleTreeView.addNodes(nodes);
        filedRuleTreeView.focusNode(focusNode);
    }

    /**
     * Builds a flat list of activities having at least one trigger with "isMust" true. Without
     * rows, map data or template it clears the mapping view entry, hides the panel and empties
     * both caches. The per-activity trigger flags are cached as JSON next to the tree.
     */
    private void reloadFieldMapTree(DynamicObjectCollection dyList,
            Map<Long, Map<Long, Map<String, Object>>> fieldMap,
            boolean isClearSettingData)
            throws IOException {
        TreeView filedMapTreeView = (TreeView) this.getView().getControl("fieldmaptree");
        filedMapTreeView.deleteAllNodes();
        if (CollectionUtils.isEmpty(dyList) || CollectionUtils.isEmpty(fieldMap) || PayRollActGrpHelper
                .isValueNull(this.getView(), "payrollactgtpl")) {
            this.getModel().deleteEntryData("fieldmapviewentryentity");
            this.setMapRuleFlexVisible(Boolean.FALSE, null);
            this.getView().getPageCache().put("FIELD_MAP_TREE_DATA", null);
            this.getView().getPageCache().put("IS_FIELD_MAP_ENABLED_DATA", null);
            return;
        }
        List<TreeNode> nodes = new ArrayList<>(10);
        for (DynamicObject newValue : dyList) {
            Long payRollActId = newValue.getLong("payrollact.id");
            Map<Long, Map<String, Object>> map = fieldMap.get(payRollActId);
            // Activities whose triggers all have "isMust" false appear only in the rule tree.
            if (map == null || !isContain(map, Boolean.TRUE)) {
                continue;
            }
            TreeNode node = new TreeNode(null, "L1#" + payRollActId,
                    newValue.getString("payrollact.name"));
            node.setData(DynamicObjectJsonSerializer
                    .convertDynamicObjectToJson(newValue.getDynamicObject("payrollact")));
            nodes.add(node);
        }
        this.getView().getPageCache().put("FIELD_MAP_TREE_DATA", SWCJSONUtils.toString(nodes));
        this.getView().getPageCache()
                .put("IS_FIELD_MAP_ENABLED_DATA", SWCJSONUtils.toString(fieldMap));
        filedMapTreeView.addNodes(nodes);
    }

    /**
     * True when any trigger entry's "isMust" equals the given value; an empty map gives false.
     */
    private Boolean isContain(Map<Long, Map<String, Object>> map, Boolean value) {
        if (CollectionUtils.isEmpty(map)) {
            return Boolean.FALSE;
        }
        long count = map.entrySet().stream()
                .filter(ma -> value.equals(ma.getValue().get("isMust"))).count();
        return count > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Returns false only when a policy exists for the node, fails the helper's result check and
     * the node has a full three-level path, after showing a tip naming that path; every other case
     * returns true.
     */
    private boolean validPolicyResultsAndNotify(String nodeId) throws IOException {
        if (SWCStringUtils.isEmpty(nodeId)) {
            return true;
        }
        HRPolicyDTO policy = this.getPolicyByNodeId(nodeId, null);
        if (PayRollActGrpHelper.validPolicyResults(policy)) {
            return true;
        }
        List<TreeNode> lastChildPath = PayRollActGrpHelper.getChildPathNodesByNodeId(
                this.getView(), nodeId);
        if (lastChildPath.size() == TREE_NODE_DEPTH) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写“字段取值设置>{0}>{1}”中“{2}”的默认值。",
                            "AbstractPayRollActGrpEdit_5",
                            "swc-hsas-formplugin",
                            lastChildPath.get(0).getText(), lastChildPath.get(1).getText(),
                            lastChildPath.get(2).getText()));
            return false;
        }
        return true;
    }

    /**
     * Returns false to keep the user on the previous leaf when that leaf's policy is invalid.
     * Otherwise records the new leaf as focus, looks for a saved policy id in the row's field-rule
     * sub-entry and opens or reactivates its policy page. Non-leaf clicks hide both panels; clicks
     * for activities without a row, or on the already focused node, do nothing.
     */
    private boolean clickFieldRuleTree(String nodeId) throws IOException {
        LOGGER.info("AbstractPayRollActGrpEdit.clickFieldRuleTree,nodeId = {}", nodeId);
        if (SWCStringUtils.isEmpty(nodeId)) {
            return true;
        }
        Integer index = PayRollActGrpHelper.getRowIndexByPayRollActId(this.getView(),
                nodeId.split("#")[1]);
        if (index == null) {
            return true;
        }
        String lastNodeId = this.getPageCache().get("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID");
        if (nodeId.equals(lastNodeId)) {
            return true;
        }

        // Leaving a leaf with an incomplete default value is blocked: focus goes back to it
        // without a click, so no page is opened again.
        if (!this.validPolicyResultsAndNotify(lastNodeId)) {
            this.focusFieldRuleNodeById(lastNodeId, false);
            return false;
        }

        // Only ids starting with "L3#" are field leaves; first and second level clicks just hide
        // the panels.
        if (!SWCStringUtils.startsWithIgnoreCase(nodeId, "L3#")) {
            this.setMapRuleFlexVisible(Boolean.FALSE, Boolean.FALSE);
            return true;
        }
        // The focus is recorded before the page opens so the next click can validate this leaf.
        this.getPageCache().put("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID", nodeId);
        Map<String, TreeNode> nodeDataMap = new HashMap<>(16);
        List<TreeNode> childPathNodes = PayRollActGrpHelper.getChildPathNodesByNodeId(
                this.getView(), nodeId);
        // Path nodes are stored by the sub-entry field they are compared with: activity, trigger
        // and field key.
        if (!CollectionUtils.isEmpty(childPathNodes) && childPathNodes.size() == TREE_NODE_DEPTH) {
            nodeDataMap.put("frpayrollact", childPathNodes.get(0));
            nodeDataMap.put("frtriggercolla", childPathNodes.get(1));
            nodeDataMap.put("frfieldkey", childPathNodes.get(2));
        }
        // 根据协作活动获取策略信息
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
        if (null == entryRowEntity) {
            return true;
        }
        DynamicObjectCollection fieldRuleEntryEntity = entryRowEntity.getDynamicObjectCollection(
                "fieldrulesubentryentity");
        if (CollectionUtils.isEmpty(fieldRuleEntryEntity) || CollectionUtils.isEmpty(
                nodeDataMap)) {
            this.filedRulePageFlexShowPage(nodeId, null);
            return true;
        }
        Long id = null;
        for (DynamicObject dynamicObject : fieldRuleEntryEntity) {
            long payRollActId = dynamicObject.getLong("frpayrollact.id");
            long triggerCollaId = dynamicObject.getLong("frtriggercolla.id");
            String fieldKey = dynamicObject.getString("frfieldkey");
            long policyId = dynamicObject.getLong("frpolicy.id");
            if (Long.toString(payRollActId)
                    .equals(nodeDataMap.get("frpayrollact").getId().substring(3))
                    && Long.toString(triggerCollaId).equals(
                    nodeDataMap.get("frtriggercolla").getId().split("#")[2])
                    && fieldKey.equals(nodeDataMap.get("frfieldkey").getData())) {
                id = policyId;
                break;
            }
        }
        // A null id, when no saved row matched, opens the page with the policy resolved by
        // getPolicyByNodeId alone.
        this.filedRulePageFlexShowPage(nodeId, id);
        return true;
    }

    /**
     * The clicked id is cached even when empty; the view entry is loaded from the row of the
     * activity in the id, then the mapping panel is shown.
     */
    private void clickFieldMapTree(TreeNodeEvent event) {
        String nodeId = (String) event.getNodeId();
        this.getPageCache().put("CACHE_CURRENT_FIELD_MAP_FOCUS_NODE_ID", nodeId);
        if (SWCStringUtils.isEmpty(nodeId)) {
            return;
        }
        fieldMapEntryLoadData(this.getCurrentEntryRowByNodeId(nodeId));
        this.setMapRuleFlexVisible(Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Takes the activity id after the first "#" ("L1#100" gives 100) and asks the helper for its
     * row; null for an empty id or an activity not in the rows.
     */
    private Integer getCurrentEntryRowByNodeId(String nodeId) {
        if (SWCStringUtils.isEmpty(nodeId) || nodeId.split("#").length < 1) {
            return null;
        }
        Integer index = PayRollActGrpHelper.getRowIndexByPayRollActId(this.getView(),
                nodeId.split("#")[1]);
        return index;
    }

    /**
     * Search runs in three steps: load the flattened tree and the last search state, find the next
     * match, then focus it or reset.
     */
    private void searchFieldRule(String searchText) {
        PayRollActSearchDTO search = this.beforeDoTreeSearch(searchText, "FIELD_RULE_TREE_DATA",
                "CACHE_FIELD_RULE_SEARCH_DATA", "fieldruletree");
        Integer resultindex = this.doTreeSearch(search);
        this.afterDoTreeSearch(search, resultindex, "CACHE_FIELD_RULE_SEARCH_DATA");
    }

    private void searchFieldMap(String searchText) {
        PayRollActSearchDTO search = this.beforeDoTreeSearch(searchText, "FIELD_MAP_TREE_DATA",
                "CACHE_FIELD_MAP_SEARCH_DATA", "fieldmaptree");
        Integer resultindex = this.doTreeSearch(search);
        this.afterDoTreeSearch(search, resultindex, "CACHE_FIELD_MAP_SEARCH_DATA");
    }

    /**
     * No match clears the remembered state, so the next search starts from the top. A match is
     * focused, expanded and clicked, which opens its panel, and its index is remembered for the
     * next press of Enter.
     */
    private void afterDoTreeSearch(PayRollActSearchDTO search, Integer resultindex,
            String cacheName) {
        if (null == resultindex) {
            this.clearTreeNodeSearchCache(cacheName);
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有更多搜索结果。",
                            "AbstractPayRollActGrpEdit_10",
                            "swc-hsas-formplugin"));
            return;
        }
        TreeNode treeNode = (TreeNode) search.getTreeNodeList().get(resultindex);
        TreeView treeView = getView().getControl(search.getTreeName());
        treeView.focusNode(treeNode);
        treeView.expand(treeNode.getId());

        // The click goes through the control so the normal click handler runs, including leaf
        // validation in the rule tree.
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        this.setTreeNodeSearchCache(cacheName, search.getSearchText(), resultindex);
    }

    /**
     * Stores the search text and the matched index under the given cache name for the next step.
     */
    private void setTreeNodeSearchCache(String cahceName, String searchText,
            Integer currentResultIndex) {
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("lastSearchText", searchText);
        cacheMap.put("currentResultIndex", currentResultIndex);
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        swcPageCache.put(cahceName, cacheMap);
    }

    private void clearTreeNodeSearchCache(String cahceName) {
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        swcPageCache.put(cahceName, null);
    }

    /**
     * Reads the cached tree, flattens all its levels for searching and copies the last text and
     * index from the search cache. A JSON failure becomes a business exception.
     */
    private PayRollActSearchDTO beforeDoTreeSearch(String searchText, String treeDataCacheName,
            String searchDataCacheName, String treeName) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<TreeNode> treeNodes = null;
        PayRollActSearchDTO search = new PayRollActSearchDTO();
        try {
            String treeDataCache = this.getView().getPageCache().get(treeDataCacheName);
            if (!SWCStringUtils.isEmpty(treeDataCache)) {
                treeNodes = SWCJSONUtils.cast(treeDataCache, List.class, TreeNode.class);
                List<TreeNode> allTreeNodes = PayRollActGrpHelper.getAllTreeNodes(treeNodes);
                search.setTreeNodeList(allTreeNodes);
            }
        } catch (IOException e) {
            LOGGER.error("json序列化错误", e);
            throw new KDBizException(e, PayRollActGrpHelper.getDefaultErrorCode());
        }
        search.setTreeName(treeName);
        search.setSearchText(searchText);
        Map<String, Object> fieldMapSearchCache = pageCache.get(searchDataCacheName, Map.class);

        if (!CollectionUtils.isEmpty(fieldMapSearchCache)) {
            search.setLastSearchText((String) fieldMapSearchCache.get("lastSearchText"));
            search.setCurrentResultIndex((Integer) fieldMapSearchCache.get("currentResultIndex"));
        }

        return search;
    }

    /**
     * Returns the index of the next node whose text contains the search text, starting after the
     * last match when the text is unchanged (ignoring case) and from the top otherwise. For nodes
     * [a, ab, b, abc] and text "ab" the first search returns 1, the next 3, then null. The
     * containment check itself is case-sensitive.
     */
    private Integer doTreeSearch(PayRollActSearchDTO search) {
        String searchText = search.getSearchText();
        // 上一次的搜索词
        String lastSearchText = search.getLastSearchText();
        // 搜索的节点列表
        List<TreeNode> treeNodeList = search.getTreeNodeList();
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return null;
        }
        // 搜索词，变更,搜索结果重置
        if (!SWCStringUtils.equalsIgnoreCase(lastSearchText, searchText)) {
            search.setCurrentResultIndex(-1);
        }

        // Starting at the last index plus one gives stepwise "find next"; a reset index of -1
        // starts at 0.
        for (int i = search.getCurrentResultIndex() + 1; i < treeNodeList.size(); i++) {
            TreeNode tempTreeNode = treeNodeList.get(i);
            if (tempTreeNode.getText().contains(searchText)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Opens the activity list limited to the template's activities not yet in the rows. Stops with
     * a tip when no template is set, the template has no activities or all of them are already
     * added.
     */
    private void showPayRollActSettingNewPage() {
        DynamicObject payRollActGrpTpl = this.getModel().getDataEntity().getDynamicObject("payrollactgtpl");
        if (null == payRollActGrpTpl) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择协作规则模板。",
                            "AbstractPayRollActGrpEdit_14",
                            "swc-hsas-formplugin"));
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollact",
                false);
        showParameter.setCloseCallBack(new CloseCallBack(this,
                "CALLBACK_SHOW_PAY_ROLL_ACT_SETTING_NEW_PAGE"));
        DynamicObjectCollection payRollActCollection = payRollActGrpTpl
                .getDynamicObjectCollection("entryentity");
        List<Long> inIds = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(payRollActCollection)) {
            for (DynamicObject payRollActEntry : payRollActCollection) {
                DynamicObject payRollAct = payRollActEntry.getDynamicObject("payrollact");
                if (null == payRollAct) {
                    continue;
                }
                inIds.add((Long) payRollAct.getPkValue());
            }
        }

        if (inIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的协作规则模板不包含协作活动，请重新选择。",
                            "AbstractPayRollActGrpEdit_9",
                            "swc-hsas-formplugin"));
            return;
        }

        List<Long> notInIds = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (DynamicObject entity : entryEntity) {
                DynamicObject payRollAct = entity.getDynamicObject("payrollact");
                if (null == payRollAct) {
                    continue;
                }
                notInIds.add((Long) payRollAct.getPkValue());
            }
        }

        // All template activities already being present ends here, so the list never opens empty.
        if (notInIds.containsAll(inIds)) {
            getView().showTipNotification(ResManager.loadKDString("已添加协作规则模板“{0}”中的所有协作活动。",
                    "AbstractPayRollActGrpEdit_8", "swc-hsas-formplugin",
                    this.getModel().getDataEntity().getString("payrollactgtpl.name")));
            return;
        }

        // Both filters apply: in the template and not yet in the rows.
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("id", "in", inIds));
        qFilters.add(new QFilter("id", "not in", notInIds));
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, "id");
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the cached pre-condition rule for a rule number, or null when the key, cache or
     * entry is empty; unparsable JSON raises a business exception.
     */
    protected HRRuleDTO getExePreRuleCacheById(String key) {
        if (SWCStringUtils.isEmpty(key)) {
            return null;
        }
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Map<String, String> map = swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        String ruleStr = map.get(key);
        if (SWCStringUtils.isEmpty(ruleStr)) {
            return null;
        }
        HRRuleDTO cast = null;
        try {
            cast = SWCJSONUtils.cast(ruleStr, HRRuleDTO.class);
        } catch (IOException e) {
            LOGGER.error("解析json字符串出现错误.", e);
            throw new KDBizException(e, PayRollActGrpHelper.getDefaultErrorCode());
        }
        return cast;
    }

    /**
     * Adds or replaces one rule in the pre-condition cache under its rule number, starting a new
     * map when the cache is empty.
     */
    private void putExePreRuleToCache(HRRuleDTO rule) {
        if (null == rule) {
            return;
        }
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        Map<String, String> map = swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        if (CollectionUtils.isEmpty(map)) {
            map = new HashMap<>();
        }

        map.put(rule.getRuleNumber(), rule.toJson());
        swcPageCache.put("CACHE_RULE_DESIGN_DATA", map);
    }

    /**
     * Removes the rows at the given indexes from the collection by object, so index shifts during
     * removal do not matter.
     */
    private void removeDeleteRows(int[] rowIndexs, DynamicObjectCollection entryEntity) {
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        List<DynamicObject> removeDynamisList = new ArrayList<>();
        if (null != rowIndexs && rowIndexs.length > 0) {
            // The loop stops at the first index that is out of range, so indexes after it are not
            // collected.
            for (int i = 0; i < rowIndexs.length && rowIndexs[i] < entryEntity.size(); i++) {
                removeDynamisList.add(entryEntity.get(rowIndexs[i]));
            }
        }
        entryEntity.removeAll(removeDynamisList);
    }

    /**
     * Limits field maps to those whose entry objects include any object picked in this view row;
     * with no objects picked no filter is added.
     */
    private List<QFilter> getFieldMapFilter(BeforeF7SelectEvent event) {
        int row = event.getRow();
        List<QFilter> filters = new ArrayList<>();
        DynamicObject fieldMapRow = this.getModel().getEntryRowEntity("fieldmapviewentryentity", row);
        DynamicObjectCollection dynamicObjectCollection = fieldMapRow.getDynamicObjectCollection(
                "actgfieldmapobjview");
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            List<Object> objIds = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toList());
            filters.add(new QFilter("entryentity.entityobject.number", "in", objIds));
        }
        return filters;
    }

    /**
     * Focuses a node in a tree rebuilt from its cached JSON. An empty id focuses, and when asked
     * clicks, the first leaf of the first root; otherwise each root is searched within three
     * levels. Returns false when the cache is empty or the node is not found.
     */
    private Boolean focusNodeById(TreeView treeView, String treeNodeCacheName, String nodeId,
            Boolean isClick) throws IOException {
        String fieldRuleTreeStr = this.getView().getPageCache().get(treeNodeCacheName);
        if (SWCStringUtils.isEmpty(fieldRuleTreeStr)) {
            return Boolean.FALSE;
        }
        List<TreeNode> treeNodes = SWCJSONUtils.cast(fieldRuleTreeStr, List.class, TreeNode.class);
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Boolean.FALSE;
        }
        for (TreeNode treeNode : treeNodes) {
            // Returning on the first root means the empty-id case always uses the first activity,
            // found or not.
            if (SWCStringUtils.isEmpty(nodeId)) {
                TreeNode leafChild = getFirstLeafChild(treeNode);
                if (isClick && leafChild != null) {
                    treeView.focusNode(leafChild);
                    treeView.treeNodeClick(
                            SWCStringUtils.isEmpty(leafChild.getParentid()) ? null
                                    : leafChild.getParentid(), leafChild.getId());
                }
                return Boolean.TRUE;
            }
            // The depth limit of three matches the tree's levels, so leaves are reachable from
            // their root.
            TreeNode tmpNode = treeNode.getTreeNode(nodeId, TREE_NODE_DEPTH);
            if (null != tmpNode) {
                treeView.focusNode(tmpNode);
                if (isClick) {
                    treeView.treeNodeClick(tmpNode.getParentid(), nodeId);
                }
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Follows first children down to a node with none; a node with no children is its own first
     * leaf.
     */
    public TreeNode getFirstLeafChild(TreeNode treeNode) {
        List<TreeNode> children = treeNode.getChildren();
        if (children == null || children.isEmpty()) {
            return treeNode;
        }
        return getFirstLeafChild(children.get(0));
    }

    /**
     * After a successful focus the mapping panel is shown and the field-map view entry is reloaded
     * from the row of whichever node the tree now reports as focused.
     */
    private Boolean focusFieldMapNodeById(String nodeId, Boolean isClick) throws IOException {
        Boolean result = focusNodeById(getControl("fieldmaptree"), "FIELD_MAP_TREE_DATA", nodeId,
                isClick);
        if (result) {
            this.setMapRuleFlexVisible(Boolean.TRUE, Boolean.FALSE);
            TreeView treeView = this.getControl("fieldmaptree");
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            fieldMapEntryLoadData(this.getCurrentEntryRowByNodeId(focusNodeId));
        }
        return result;
    }

    /**
     * The rule panel is shown only when focus succeeded on a leaf or on an empty id, which
     * resolves to the first leaf; other cases hide both panels.
     */
    private Boolean focusFieldRuleNodeById(String nodeId, Boolean isClick) throws IOException {
        Boolean result = focusNodeById(getControl("fieldruletree"), "FIELD_RULE_TREE_DATA", nodeId,
                isClick);
        if (result
                && (SWCStringUtils.isEmpty(nodeId) || SWCStringUtils.startsWithIgnoreCase(nodeId,
                "L3#"))) {
            this.setMapRuleFlexVisible(Boolean.FALSE, Boolean.TRUE);
        } else {
            this.setMapRuleFlexVisible(Boolean.FALSE, Boolean.FALSE);
        }
        return result;
    }

    private Boolean validateSlectedMsgSubcriber(Object msgId) {
        return this.validateSelectedMsgSubcriber(msgId, null);
    }

    /**
     * Returns false only when the subscriber exists but has no linked scene record; then it shows
     * a tip and puts lastMsgId back as the subscriber. A null id or an unknown subscriber passes.
     */
    private Boolean validateSelectedMsgSubcriber(Object msgSubscriberId, Object lastMsgId) {
        if (null == msgSubscriberId) {
            return Boolean.TRUE;
        }
        SWCDataServiceHelper msgSubscriberOrm = new SWCDataServiceHelper(
                "hrcs_msgsubscriber");
        DynamicObject msgSubscriberDy = msgSubscriberOrm.queryOne("name, msgpublisher.id",
                new QFilter[]{new QFilter("id", "=", msgSubscriberId)});
        if (null == msgSubscriberDy) {
            return Boolean.TRUE;
        }
        SWCDataServiceHelper msgSceneOrm = new SWCDataServiceHelper(
                "hsas_msgscene");
        DynamicObject msgSceneDy = msgSceneOrm.queryOne(
                "msgsubscriber,msgsubscriber.name,scene",
                new QFilter[]{new QFilter("msgsubscriber", "=", msgSubscriberDy.get("id"))});
        if (null == msgSceneDy) {
            getView().showTipNotification(ResManager.loadKDString("已订阅业务事件“{0}”没有关联的场景，请关联场景后重试。",
                    "AbstractPayRollActGrpEdit_15", "swc-hsas-formplugin",
                    msgSubscriberDy.getString("name")));
            this.getModel().setValue("msgsubscriber", lastMsgId);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 保存薪酬协作规则设置的策略
     *
     * @param operationKey operationKey
     * @return true：保存成功；false：保存失败
     * @throws IOException IOException
     */
    protected boolean savePayRollActGroupPolicy(String operationKey) throws IOException {
        // 获取执行前提条件
        HRPolicyDTO exePreRulePolicy = PayRollActGrpHelper
                .getExePreRulePolicyFromCache(this.getView());
        // Hooks run before the policies are combined, so subclasses can adjust or replace data
        // before ids are cleared and saved.
        this.afterGetExePreRulePolicy(exePreRulePolicy, operationKey);
        // 获取字段取值策略
        List<HRPolicyDTO> fieldRulePolicyList = getFieldRulePolicyList();
        this.afterGetFiledRulePolicyList(fieldRulePolicyList, operationKey);
        // The execution pre-condition policy goes first in the batch, followed by the field-rule
        // policies.
        List<HRPolicyDTO> policyList = new ArrayList<>();
        if (exePreRulePolicy != null) {
            policyList.add(exePreRulePolicy);
        }
        policyList.addAll(fieldRulePolicyList);
        // 规则引擎生效处理
        List<HRPolicyDTO> insertOrUpdatePolicyList = preHandlerRuleEngineDataId(policyList);
        // 执行前提条件策略和字段取值策略一起保存
        ResponseDTO<Map<String, Long>> response = PayRollActGrpHelper
                .batchInsertOrUpdateHrPolicy(insertOrUpdatePolicyList);
        // On success the returned number-to-id map gives ids to all policies, the pre-condition
        // policy's id goes back to the form, and field-rule ids go into the sub-entries; a failed
        // response changes nothing on the form.
        if (response.isSuccess()) {
            Map<String, Long> numberIdMap = response.getResult();
            // 回写id
            PayRollActGrpHelper.writeBackPolicyId(policyList, numberIdMap);
            PayRollActGrpHelper.writeBackExePreRulePolicyId(getView(), exePreRulePolicy);
            // 回写字段规则分录
            saveFieldRuleEntry(fieldRulePolicyList);
            return true;
        } else {
            return false;
        }
    }

    /**
     * In "NEW" mode, set on copy or change, clears ids on each policy and on its rules and usable
     * ranges so the batch save creates new records. Other modes, or an empty list, return the list
     * untouched. The same objects are changed in place, so the caller's list sees the cleared ids.
     */
    private List<HRPolicyDTO> preHandlerRuleEngineDataId(List<HRPolicyDTO> policyList) {
        if (policyList == null || policyList.isEmpty()) {
            return policyList;
        }

        // The mode comes from the form's custom parameters, set in initRuleEngineDataCache.
        String ruleEnginDataMode = (String) this.getView().getFormShowParameter().getCustomParam(RULE_ENGINE_DATA_MODE);
        // 复制或变更时重建规则引擎相关数据id，不能再使用原数据id
        if (ruleEnginDataMode == null || !"NEW".equals(ruleEnginDataMode)) {
            return policyList;
        }

        // Policies, their rules and ranges all lose ids; keeping any of them would point the save
        // back at the copied source.
        for (HRPolicyDTO hrPolicyDTO : policyList) {
            hrPolicyDTO.setId(null);
            List<HRRuleDTO> entryRuleList = hrPolicyDTO.getEntryRuleList();
            if (entryRuleList != null && entryRuleList.size() != 0) {
                entryRuleList.stream().forEach(item -> item.setId(null));
            }

            List<HRUsableRangeDTO> entryBuList = hrPolicyDTO.getEntryBuList();
            if (entryBuList != null && entryBuList.size() != 0) {
                entryBuList.stream().forEach(item -> item.setId(null));
            }

        }
        return policyList;
    }

    /**
     * 将字段规则策略回写到字段规则分录
     *
     * @param fieldRuleDyList 字段规则策略数据
     */
    private void saveFieldRuleEntry(List<HRPolicyDTO> fieldRuleDyList) {
        if (CollectionUtils.isEmpty(fieldRuleDyList)) {
            return;
        }
        String fieldRuleTreeStr = this.getView().getPageCache().get(
                "FIELD_RULE_TREE_DATA");
        for (HRPolicyDTO policy : fieldRuleDyList) {
            String nodeId = policy.getNodeId();
            List<TreeNode> childPathNodes = PayRollActGrpHelper
                    .getChildPathNodesByNodeId(this.getView(), nodeId, fieldRuleTreeStr);
            if (CollectionUtils.isEmpty(childPathNodes)) {
                // 如果此处为空则需要排查
                return;
            }
            // The activity id is the first-level id without its "L1#" prefix and the trigger id is
            // the third piece of the second-level id.
            String frPayRollActId = childPathNodes.get(0).getId().substring(3);
            String frTriggerCollaId = childPathNodes.get(1).getId().split("#")[2];
            Map<String, Object> data = (Map<String, Object>) childPathNodes.get(2)
                    .getData();
            String fieldKey = (String) data.get("property");
            this.getView().updateView("fieldrulesubentryentity");
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            int row = -1;
            // The target activity row is found by activity id; policies whose activity is no
            // longer among the rows are skipped.
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(
                        "entryentity", i);
                if (frPayRollActId.equals(entryRowEntity.getString("payrollact.id"))) {
                    row = i;
                    break;
                }
            }
            if (row == -1) {
                continue;
            }
            AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
            int currentRow = dataModel.getEntryCurrentRowIndex("entryentity");
            // An existing sub-entry row for the same activity, trigger, field and policy number
            // just receives the new policy id; otherwise a row is added.
            Integer ruleRowIndex = PayRollActGrpHelper.isPolicyDataExist(getView(),
                    frPayRollActId, frTriggerCollaId, fieldKey, policy.getNumber(), row);
            if (ruleRowIndex >= 0) {
                this.getModel().setValue("frpolicy", policy.getId(), ruleRowIndex, row);
            } else {
                // The new row is created under the target activity by moving the current row there
                // in init mode, after which the user's row is restored and the dirty flag reset.
                dataModel.beginInit();
                TableValueSetter setter = new TableValueSetter();
                setter.addField("frpayrollact");
                setter.addField("frtriggercolla");
                setter.addField("frfieldkey");
                setter.addField("frpolicy");
                setter.addRow(
                        new Object[]{frPayRollActId, frTriggerCollaId, fieldKey, policy.getId()});
                dataModel.setEntryCurrentRowIndex("entryentity", row);
                dataModel.batchCreateNewEntryRow("fieldrulesubentryentity", setter);
                dataModel.endInit();
                dataModel.setEntryCurrentRowIndex("entryentity", currentRow);
                this.getModel().setDataChanged(false);
            }
        }
        this.getView().updateView("fieldrulesubentryentity");
    }

    /**
     * Sets execution order to 1..n following the current row order.
     */
    private void abstractSortEntryEntity() {
        DynamicObjectCollection entryEntityObjs = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntityObjs.size(); i++) {
            this.getModel().setValue("executeseq", i + 1, i);
        }
    }

    /**
     * Returns true to cancel adding activities: no template, as many rows as template activities,
     * or no template activity left to add. Otherwise caches the missing activity ids under
     * "payrollactid".
     */
    private boolean validateBeforeNewPayrollactEntry() {
        DynamicObjectCollection doc = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        List<Long> existList = doc.stream().map(ee -> ee.getLong("payrollact.id"))
                .collect(Collectors.toList());
        long payrollactgtplId = this.getModel().getDataEntity().getLong("payrollactgtpl.id");
        if (0 == payrollactgtplId) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择协作规则模板。",
                            "AbstractPayRollActGrpEdit_14",
                            "swc-hsas-formplugin"));
            return true;
        }
        DynamicObject payRollObj = PayRollActGrpHelper.getPayRollActGrpTplById(payrollactgtplId);
        DynamicObjectCollection payRollCollections = payRollObj.getDynamicObjectCollection("entryentity");
        // Equal counts are taken as all added, without comparing ids.
        if (payRollCollections.size() == existList.size()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已添加协作规则模板“{0}”中的所有协作活动。",
                            "AbstractPayRollActGrpEdit_8",
                            "swc-hsas-formplugin",
                            this.getModel().getDataEntity().getString("payrollactgtpl.name")));
            return true;
        }
        Set<Long> idSet = payRollCollections.stream().map(ee -> ee.getLong("payrollact.id")).filter(
                ee -> !existList.contains(ee)).collect(Collectors.toSet());
        if (idSet.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的协作规则模板不包含协作活动，请重新选择。",
                            "AbstractPayRollActGrpEdit_9",
                            "swc-hsas-formplugin"));
            return true;
        }
        // The ids of template activities not yet present are cached for later steps of the add
        // flow.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("payrollactid", idSet);
        return false;
    }

    /**
     * Returns true to cancel deleting when any selected row is must-execute, after showing its
     * activity name.
     */
    private boolean validateBeforeDeletePayrollactEntry() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRowNumber = entryGrid.getSelectRows();
        // every selected row is checked, the first must-execute one is named
        int mustRow = -1;
        for (int row : selectRowNumber) {
            if (((DynamicObject) this.getModel().getEntryEntity("entryentity").get(row)).getBoolean("ismustexecute")) {
                mustRow = row;
                break;
            }
        }
        boolean isMustExecute = mustRow >= 0;
        if (isMustExecute) {
            String payrollactName = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(
                    mustRow)).getString("payrollact.name");
            this.getView().showTipNotification(
                    ResManager.loadKDString("协作活动“{0}”必须执行，不能删除。",
                            "AbstractPayRollActGrpEdit_7",
                            "swc-hsas-formplugin", payrollactName));
        }
        return isMustExecute;
    }

    /**
     * Each view row's field-map cell is editable only when the row has at least one entity object
     * selected.
     */
    private void fieldMapEntryRefreshLayout() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(
                "fieldmapviewentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryRowData = entryEntity.get(i);
            DynamicObjectCollection filedMapObjects = entryRowData.getDynamicObjectCollection(
                    "actgfieldmapobjview");
            this.getView().setEnable(!CollectionUtils.isEmpty(filedMapObjects), i, "fieldmapview");
        }
    }

    /**
     * Copies the given activity row's field-map sub-entry into the editable view entry, replacing
     * its rows; a null row does nothing. The current parent row stays on the given row afterwards,
     * and the copy does not mark the form dirty.
     */
    private void fieldMapEntryLoadData(Integer entryRowNum) {
        if (null == entryRowNum) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = getView();
        IEntryOperate entryOperate = model;
        // Sub-entry reads below act on the current parent row, so it is moved to the clicked
        // activity first.
        entryOperate.setEntryCurrentRowIndex("entryentity", entryRowNum);
        model.deleteEntryData("fieldmapviewentryentity");
        DynamicObjectCollection subEntryEntity = model.getEntryEntity("subentryentity");
        if (CollectionUtils.isEmpty(subEntryEntity)) {
            return;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("actgfieldmapobjview");
        setter.addField("fieldmapview");
        for (DynamicObject dynamicObject : subEntryEntity) {
            DynamicObjectCollection actgFiledMapObjs = dynamicObject.getDynamicObjectCollection(
                    "actgfieldmapobj");
            DynamicObject fieldMapDyObj = dynamicObject.getDynamicObject("fieldmap");
            setter.addRow(new Object[]{actgFiledMapObjs,
                    null == fieldMapDyObj ? null : fieldMapDyObj.get("id")});
        }
        dataModel.batchCreateNewEntryRow("fieldmapviewentryentity", setter);
        dataModel.endInit();
        model.setDataChanged(false);
        view.updateView("fieldmapviewentryentity");
        view.updateView("subentryentity");
        fieldMapEntryRefreshLayout();
    }

    /**
     * Empties the view entry and the field-map sub-entry of every activity row, visiting each row
     * as current, then restores the user's row.
     */
    private void fieldMapEntryClearData() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (!PayRollActGrpHelper.isValueNull(view, "fieldmapviewentryentity")) {
            model.deleteEntryData("fieldmapviewentryentity");
        }
        if (!PayRollActGrpHelper.isValueNull(view, "entryentity")) {
            int lastIndex = model.getEntryCurrentRowIndex("entryentity");
            int entryRowCount = model.getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                model.setEntryCurrentRowIndex("entryentity", i);
                model.deleteEntryData("subentryentity");
            }
            model.setEntryCurrentRowIndex("entryentity", lastIndex);
        }
    }

    /**
     * Writes the view entry back into the sub-entry of the activity focused in the mapping tree,
     * replacing it wholesale; without a focused activity nothing is saved. The user's current row
     * is restored afterwards.
     */
    private void fieldMapEntrySaveData() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntityView = model.getEntryEntity("fieldmapviewentryentity");
        TreeView treeView = view.getControl("fieldmaptree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        Integer index = this.getCurrentEntryRowByNodeId(focusNodeId);
        if (null == index) {
            return;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        int currentRow = dataModel.getEntryCurrentRowIndex("entryentity");
        IEntryOperate entryOperate = model;
        // The sub-entry is replaced for the focused activity, so the current parent row is
        // switched to it first.
        entryOperate.setEntryCurrentRowIndex("entryentity", index);
        model.deleteEntryData("subentryentity");
        dataModel.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("actgfieldmapobj");
        setter.addField("fieldmap");
        for (DynamicObject dynamicObject : entryEntityView) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(
                    "actgfieldmapobjview");
            DynamicObject fieldMapView = dynamicObject.getDynamicObject("fieldmapview");
            setter.addRow(new Object[]{dynamicObjectCollection,
                    null == fieldMapView ? null : fieldMapView.get("id")});
        }
        dataModel.batchCreateNewEntryRow("subentryentity", setter);
        dataModel.endInit();
        dataModel.setEntryCurrentRowIndex("entryentity", currentRow);
        view.updateView("subentryentity");
    }

    /**
     * Deletes sub-entry rows at the same indexes as the deleted view rows, skipping indexes beyond
     * its size.
     */
    private void fieldMapEntryRemoveDataRows(int[] rows) {
        int entryRowCount = this.getModel().getEntryRowCount("subentryentity");
        int[] sortedRows = rows.clone();
        Arrays.sort(sortedRows);
        // Deleting from the highest index down keeps lower indexes valid: for rows {3,1} with four
        // rows, row 3 goes first, then row 1.
        for (int i = sortedRows.length - 1; i >= 0; i--) {
            if (sortedRows[i] < entryRowCount) {
                this.getModel().deleteEntryRow("subentryentity", sortedRows[i]);
            }
        }
    }

    /**
     * Shows the rule panel and reuses an open policy tab for this node when its page id is still
     * among the tab's items; otherwise opens the policy form as a new tab inside the policy tab
     * control, records its page id for the node and returns it.
     */
    private String filedRulePageFlexShowPage(String nodeId, Long policyId) throws IOException {
        this.setMapRuleFlexVisible(Boolean.FALSE, Boolean.TRUE);
        // 已打开的策略页面直接激活
        String pageId = PayRollActGrpHelper.getPageIdByNodeIdFromCache(this.getView(), nodeId);
        Tab tab = this.getView().getControl("policytabap");
        List<Control> items = tab.getItems();
        List<String> keyList = items.stream().map(Control::getKey).collect(Collectors.toList());
        // A cached page id whose tab was closed is ignored and a new page is opened.
        if (!SWCStringUtils.isEmpty(pageId) && keyList.contains(pageId)) {
            tab.activeTab(pageId);
            return pageId;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setSendToClient(true);
        showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParameter.getOpenStyle().setTargetKey("policytabap");
        showParameter.setFormId("hsas_policyconfig");
        showParameter.setStatus(this.getPageStatus());
        showParameter.setCloseCallBack(new CloseCallBack(this, "HSAS_RULE_POLICY"));
        showParameter.setCustomParams(this.getPolicyParaMap(nodeId));
        this.getView().showForm(showParameter);
        String subPageId = showParameter.getPageId();
        // Recording the new page id lets later saves read the policy straight from this subpage.
        PayRollActGrpHelper.putPolicyPageMapCache(this.getView(), nodeId, subPageId);
        return subPageId;
    }

    /**
     * Parameters for the policy page: the node's current policy, the scene and the creating org;
     * for a full three-level path also the default result JSON, the rule-list flag and the entity
     * object and field taken from the leaf id.
     */
    private Map<String, Object> getPolicyParaMap(String nodeId) throws IOException {
        Map<String, Object> paraMap = new HashMap<>(16);
        paraMap.put("hrPolicy", this.getPolicyByNodeId(nodeId, null));
        paraMap.put("sceneId", PayRollActGrpHelper.getCurrentSceneId(getView()));
        paraMap.put("createOrg", this.getModel().getDataEntity().getString("createorg.id"));
        LOGGER.info("[payrollactg] get create Org id = {}:long",
                this.getModel().getDataEntity().getLong("createorg.id"));
        LOGGER.info("[payrollactg] get create Org id = {}:string",
                this.getModel().getDataEntity().getString("createorg.id"));

        List<TreeNode> childPathNodes = PayRollActGrpHelper.getChildPathNodesByNodeId(
                this.getView(), nodeId);
        if (CollectionUtils.isEmpty(childPathNodes)
                || childPathNodes.size() != TREE_NODE_DEPTH) {
            return paraMap;
        }
        TreeNode treeNode = childPathNodes.get(2);
        paraMap.put("resultParamStr", getResultParamValue(treeNode));
        // 规则列表状态
        paraMap.put("isShowRuleList", getIsSetRuleValue(treeNode));
        // Leaf id "L3#activity#trigger#object#field" splits into five pieces: index 3 is the
        // entity object and index 4 the field or parameter key.
        String[] split = nodeId.split("#");
        paraMap.put("entityobject", split[3]);// 约定pk
        paraMap.put("fieldnumber", split[4]);// 自添加字段，有可能是编号，有可能是字段
        return paraMap;
    }

    /**
     * Returns the leaf's "isShowRuleList" flag; it is set only on result-parameter leaves, so
     * field leaves give null.
     */
    private Boolean getIsSetRuleValue(TreeNode treeNode) {
        if (treeNode == null) {
            return null;
        }

        Map<String, Object> data = (Map<String, Object>) treeNode.getData();
        return (Boolean) data.get("isShowRuleList");
    }

    /**
     * 定位表达式:  协作事件.协作事件.字段标识
     *
     * @param treeNode 树节点
     * @return 定位表达式
     */
    private String getResultParamValue(TreeNode treeNode) {
        // Without scene output parameters no default result is built; the scene must be set for
        // this to run.
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("scene");
        DynamicObjectCollection outputParams = dynamicObject.getDynamicObjectCollection("sceneoutputparams");
        if (CollectionUtils.isEmpty(outputParams)) {
            return null;
        }

        String[] nodeIdSplit = treeNode.getId().split("#");
        String objectName = nodeIdSplit[3];
        String propertyName = nodeIdSplit[4];
        Map<String, Object> data = (Map<String, Object>) treeNode.getData();
        Boolean isExeParam = (Boolean) data.get("isExeParam");
        if (isExeParam != null && isExeParam) {
            return generateExeParamResult(objectName, propertyName);
        }
        return generateResult(objectName, propertyName);
    }

    /**
     * Result-parameter leaves use "object_field" as both display text and parameter: object "obj"
     * and key "f" give "obj_f".
     */
    private String generateExeParamResult(String objectName, String propertyName) {
        String param = objectName + "_" + propertyName;
        try {
            return getResultJson(objectName + "_" + propertyName, param);
        } catch (IOException e) {
            LOGGER.info("[payrollactg] parse json erro", e);
        }
        return null;
    }

    /**
     * Builds a default result for an entity field: display text "Entity.Field" in the current
     * locale, parameter "obj.obj.field". For a field whose type is DynamicObject, the entity's
     * primary key name is appended, giving "obj.obj.field.id" when the key is named "id". JSON
     * failure returns null.
     */
    private String generateResult(String objectName, String propertyName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(objectName);
        DynamicProperty property = dataEntityType.getProperty(propertyName);

        property.getPropertyType();
        // 展示名称：实体名称.字段名称
        String displayParam = dataEntityType.getDisplayName().getLocaleValue() + "."
                + property
                .getDisplayName().getLocaleValue();
        String param = objectName + "." + objectName + "." + propertyName;
        if (property.getPropertyType().equals(DynamicObject.class)) {
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            param = param + "." + primaryKey.getName();
        }
        String resultJson = "";
        try {
            resultJson = getResultJson(displayParam, param);
        } catch (IOException e) {
            LOGGER.error("设置默认结果字段出错.", e);
            return null;
        }
        return resultJson;
    }

    /**
     * Wraps one result entry, index 0 with operator "==" and value type "2", into a rule result
     * object and returns it as JSON.
     */
    private String getResultJson(String displayParam, String param) throws IOException {
        RuleResultInfo ruleResultInfo = new RuleResultInfo();
        // 将树的节点内容进行组合
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setDisplayParam(displayParam);
        resultInfo.setParam(param);
        resultInfo.setOperators("==");
        resultInfo.setValueType("2");
        resultInfo.setIndex(0);
        List<ResultInfo> resultDataList = new ArrayList<>();
        resultDataList.add(resultInfo);
        ruleResultInfo.setResultList(resultDataList);

        return SWCJSONUtils.toString(ruleResultInfo);
    }
}
