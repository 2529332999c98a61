/*
 * Drives a two-pane picker in which the user moves salary items from a checkable tree on the left
 * into an entry grid on the right, then confirms the choice back to the opening page. Before
 * binding, the item id-to-name map for the calculation rule is loaded from the task context the
 * parent page has cached. That map is trimmed by an extension point, drawn as the tree and kept as
 * JSON in the page cache. Each later rebuild re-reads that cached map and drops ids already in the
 * grid, so a rebuilt tree shows only unpicked items, filtered by the last search text. Confirming
 * writes the picked items to an application cache keyed by task id and parent page id before
 * returning to the parent.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Handles tree node checks, Enter in the search boxes, grid row clicks and button clicks. State
 * between requests lives in the page cache under the key constants below; the class declares no
 * instance fields.
 */
public class CalResultCoverSalaryItemPlugin extends AbstractBillPlugIn implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener, TreeNodeCheckListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(CalResultCoverSalaryItemPlugin.class);


    // 树控件Key
    private static final String KEY_TREEVIEW = "treeviewap";
    // 明细
    private static final String KEY_ENTRYENTITY = "entryentity";
    // 标记变量
    private static final String TREE_NODE = "treeNode";
    // 点击检索框变量
    private static final String SELECTED_TREE_NODE = "selectedTreeNode";
    // 检索变量
    private static final String SEARCH_TEXT = "searchText";
    // 检索次数变量
    private static final String SEARCH_COUNT = "searchCount";

    // 明细左侧总数
    private static final String KEY_LEFT_COUNT = "leftcount";
    // 明细左侧勾选
    private static final String KEY_LEFT_CHECK = "leftcheck";

    // 明细右侧总数
    private static final String KEY_RIGHT_COUNT = "rightcount";
    // 明细右侧勾选个数
    private static final String KEY_RIGHT_CHECK = "rightcheck";

    // 页面缓存所有薪酬项目数据
    private static final String CACHE_KEY_SALARYITEMMAP = "salaryitemmap";

    /**
     * Button keys dispatched by click.
     */
    private static final String BTN_ADD = "btn_add";

    private static final String BTN_REMOVE = "btn_remove";

    private static final String BTN_OK = "btnok";

    private static final String BTN_SELECTALL_LEFT = "btn_selectallleft";

    private static final String BTN_SELECTALL_RIGHT = "btn_selectallright";

    private static final String ADVCONTOOLBARAP = "advcontoolbarap";


    // 明细名称字段key
    private static final String KEY_ITEM_NAME = "itemname";

    // 明细id字段key
    private static final String KEY_ITEM_ID = "itemid";
    private static final String BTN_RESET = "btn_reset";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);

        // Buttons go through the shared click handler; the grid's row clicks only refresh the
        // right-hand checked count.
        addClickListeners(BTN_RESET, BTN_SELECTALL_LEFT, BTN_SELECTALL_RIGHT, BTN_ADD, BTN_REMOVE, BTN_OK);
        addItemClickListeners(ADVCONTOOLBARAP);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        // 过滤框添加回车事件
        Search treeSearch = this.getView().getControl("treesearchap");
        Search entrySearch = this.getView().getControl("entrysearchap");
        // Either search box may be absent from the form, so each is null-checked; both share one
        // search handler, which always filters the left tree.
        if (treeSearch != null) {
            treeSearch.addEnterListener(this);
        }
        if (entrySearch != null) {
            entrySearch.addEnterListener(this);
        }
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取业务参数
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // Only the first valid task is read; its operation parameters carry the calculation rule
        // version id as a string, parsed here.
        Map<String, String> operationParam = calPayRollTaskContext.getValidDatas().get(0).getOperationParam();
        Long calRuleVid = Long.valueOf(operationParam.get("calRuleHisId"));
        // 组装薪酬项目数据
        Map<String, Object> salaryItemMap = CalResultCoverHelper.assembleCoverSalaryItemMap(calRuleVid);
        // With no items, nothing below runs, so neither the tree nor the page-cache entries are
        // set.
        if (salaryItemMap.size() == 0) {
            return;
        }
        // Excluded items are removed by string key, since the map keys are ids in text form; a
        // failure here is only logged, leaving the full item list.
        try {
            List<Long> excludeItemIdList = CalResultCoverHelper.invokeResultCoverSalaryItemExtPoint(getTaskIdParam());
            logger.info("excludeItemIdList:{}", excludeItemIdList);
            if (!SWCListUtils.isEmpty(excludeItemIdList)) {
                for (long itemid : excludeItemIdList) {
                    salaryItemMap.remove(itemid + "");
                }
            }
        } catch (Exception e1) {
            logger.error("invokeResultCoverSalaryItemExtPoint error", e1);
        }


        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);

        // 将所有薪酬项目name-id保存到树中
        String text = "";
        buildTree(salaryItemMap, text, true);
        // 初始化汇总label
        initCountCheckLabel();

        // The trimmed map is the base every later rebuild starts from; the search text starts
        // empty so rebuilds show all items.
        try {
            String salaryItemMapStr = SWCJSONUtils.toString(salaryItemMap);
            getPageCache().put(CACHE_KEY_SALARYITEMMAP, salaryItemMapStr);
            getPageCache().put(SEARCH_TEXT, text);
        } catch (IOException e1) {
            logger.error(e1.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "CalResultCoverSalaryItemPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // 重建薪酬项目树
        Map<String, Object> lastestSalaryItemMap = getLastestSalaryItemMap();
        String searchText = getPageCache().get(SEARCH_TEXT);
        buildTree(lastestSalaryItemMap, searchText, true);
        this.getView().updateView(KEY_ENTRYENTITY);
        updateRightCheckedCount();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case BTN_ADD:
                addSalaryItemToRight();
                break;
            case BTN_REMOVE:
                // 刷新右侧总数并取消左侧勾选
                getLastestSalaryItemMap();
                break;
            case BTN_SELECTALL_LEFT:
                leftTreeSelectAll();
                break;
            case BTN_RESET:
                resetLeft();
                break;
            case BTN_OK:
                // Confirming needs at least one grid row.
                boolean flag = checkHasSelectedData();
                if (flag) {
                    // 获取业务参数
                    CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
                    Map<String, String> operationParam = calPayRollTaskContext.getValidDatas().get(0).getOperationParam();

                    // returnData carries only a flag and the open type; the selection itself
                    // travels through the application cache written here.
                    cacheSelectedSalaryItem();

                    Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
                    returnData.put("isOk", Boolean.TRUE);
                    returnData.put("openType", operationParam.get("openType"));
                    // 返回参数给父页面
                    getView().returnDataToParent(returnData);
                    getView().close();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择需要覆盖的薪酬项目。", "CalResultCoverSalaryItemPlugin_2", "swc-hsas-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * An absent or empty grid counts as no selection.
     */
    private boolean checkHasSelectedData() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (entryEntity == null || entryEntity.size() == 0) {
            return false;
        }
        return true;
    }

    private void cacheSelectedSalaryItem() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        // A LinkedHashMap keeps the grid's row order; each entry maps the item id to its name and
        // id as strings, and a repeated id replaces the earlier entry.
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            Map<String, String> itemMap = salaryItemMap.getOrDefault(obj.getString("itemid"), new HashMap<>(2));
            itemMap.put("itemname", obj.getString("itemname"));
            itemMap.put("itemid", obj.getString("itemid"));
            salaryItemMap.put(obj.getLong("itemid"), itemMap);
        }

        CalPayRollTask calPayRollTask = getCalPayRollTaskContext().getValidDatas().get(0);
        String pageId = calPayRollTask.getOperationParam().get("pageId");
        // Both cache entries live in an application cache scoped to the task id, and their keys
        // also carry the parent page id, so different pages of the same task use separate entries.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calPayRollTask.getCalPayRollTaskId()));
        String personSimpleDataCacheKey = String.format("personSimpleData_%d_%s", calPayRollTask.getCalPayRollTaskId(), pageId);
        // Reads the per-person map cached under this key; it is handed to the helper below and
        // written back under the same key.
        Map<Long, Map<String, String>> personSimpleDataMap = appCache.get(personSimpleDataCacheKey, Map.class);

        //组装薪酬项目数据
        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);
        //组装人员维度下的薪酬项目
        CalResultCoverHelper.assembleSelectedSalaryItemData(calPayRollTask.getCalPayRollTaskId(), salaryItemMap, personSimpleDataMap);

        String cacheKey = String.format("salaryItemTransfer_%d_%s", calPayRollTask.getCalPayRollTaskId(), pageId);

        appCache.put(cacheKey, salaryItemMap);
        appCache.put(personSimpleDataCacheKey, personSimpleDataMap);
    }

    /**
     * 左边所有项目全部选中
     */
    private void leftTreeSelectAll() {
        // Checks every node of the currently shown tree as saved by buildTree, so a filtered tree
        // selects only its matches; the count comes from the list size.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        String treeNodeStr = getPageCache().get(TREE_NODE);
        List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
        treeView.checkNodes(treeNodeList);
        updateLeftCheckCount(true, treeNodeList.size());
    }

    /**
     * 重置
     */
    private void resetLeft() {
        // Unchecks the visible nodes by id and sets the left check count to zero without reading
        // the tree state.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        String treeNodeStr = getPageCache().get(TREE_NODE);
        List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
        List<String> nodeIds = treeNodeList.stream().map(t -> t.getId()).collect(Collectors.toList());
        treeView.uncheckNodes(nodeIds);
        updateLeftCheckCount(true, 0);
    }


    /**
     * 左到右
     */
    private void addSalaryItemToRight() {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        // Each selected node arrives as a map read for its id and text keys.
        List<Map<String, Object>> selectedNodesList = treeView.getTreeState().getSelectedNodes();
        // 判断要插入的树节点在右边是不是已存在
        List<Map<String, Object>> validNodesList = checkNodesExist(selectedNodesList);
        if (SWCListUtils.isEmpty(validNodesList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中数据。", "CalResultCoverSalaryItemPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // After the rows are added, the tree is rebuilt without them and the search-stepping state
        // is cleared, so the next Enter in search starts again at the first match.
        addEntryRow(validNodesList);
        // 重建薪酬项目树
        rebuildLeftTree();
        updateLeftCheckCount(false, 0);
        getPageCache().batchRemove(Arrays.asList(SEARCH_COUNT, SELECTED_TREE_NODE));

    }

    /**
     * 如果明细中已保存该薪酬项目，则不能添加
     */
    private List<Map<String, Object>> checkNodesExist(List<Map<String, Object>> selectedNodesList) {
        // Ids are compared as strings: the grid's itemid text against the node id's toString.
        // Example: nodes 101, 102 and 103 selected with 102 already in the grid returns 101 and
        // 103.
        List<Map<String, Object>> validNodesList = new ArrayList<Map<String, Object>>(10);
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        // With an empty grid every selected node passes.
        if (entryEntity == null || entryEntity.size() <= 0) {
            validNodesList.addAll(selectedNodesList);
        } else {
            List<String> selectedItemIdList = entryEntity.stream().map(entry -> entry.getString(KEY_ITEM_ID)).collect(Collectors.toList());
            for (Map<String, Object> map : selectedNodesList) {
                String itemId = map.get("id").toString();
                if (!selectedItemIdList.contains(itemId)) {
                    validNodesList.add(map);
                }
            }
        }
        return validNodesList;
    }

    /**
     * 添加明细行
     */
    private void addEntryRow(List<Map<String, Object>> selectedNodesList) {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // New rows are appended after the existing ones. Example: with 2 rows and 3 nodes, rows 2,
        // 3 and 4 are filled and the right total becomes 5.
        int count = model.getEntryRowCount(KEY_ENTRYENTITY);
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, selectedNodesList.size());
        for (int i = 0; i < selectedNodesList.size(); i++) {
            String fieldName = (String) selectedNodesList.get(i).get("text");
            String fieldKey = selectedNodesList.get(i).get("id").toString();
            // Each node's id goes to itemid and its text to itemname.
            this.getModel().setValue(KEY_ITEM_ID, fieldKey, count + i);
            this.getModel().setValue(KEY_ITEM_NAME, fieldName, count + i);
        }

        this.getView().sendFormAction(this.getView());
        updateRightTotalCount(count + selectedNodesList.size());
    }

    /**
     * 更新明细右侧总数
     */
    private void updateRightTotalCount(int count) {
        Label rightCount = this.getView().getControl(KEY_RIGHT_COUNT);
        rightCount.setText(count + "");
    }


    /**
     * 明细右侧选中个数
     */
    private void updateRightCheckedCount() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        // The label shows how many grid rows are selected at call time.
        int[] selectRows = entryGrid.getSelectRows();
        Label rightCheck = this.getView().getControl(KEY_RIGHT_CHECK);
        rightCheck.setText(selectRows.length + "");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }


    /**
     * 重建左边薪酬项目树
     */
    private void rebuildLeftTree() {
        // Passes false for the manual flag, so an empty filtered result shows no not-found tip
        // here; any failure is logged and shown as a generic error.
        try {
            Map<String, Object> salaryItemMap = getLastestSalaryItemMap();
            logger.info("lastestSalaryItemMap:{}", salaryItemMap.toString());
            String searchText = getPageCache().get(SEARCH_TEXT);
            buildTree(salaryItemMap, searchText, false);
        } catch (Exception e) {
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "CalResultCoverSalaryItemPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * 初始化汇总label
     */
    private void initCountCheckLabel() {
        // All three labels start at zero; the left total is set by buildTree.
        Label rightCount = this.getView().getControl(KEY_RIGHT_COUNT);
        Label leftCheck = this.getView().getControl(KEY_LEFT_CHECK);
        Label rightCheck = this.getView().getControl(KEY_RIGHT_CHECK);
        leftCheck.setText("0");
        rightCount.setText("0");
        rightCheck.setText("0");
    }

    /**
     * 将薪酬项目map值保存到树中
     */
    private List<TreeNode> buildTree(Map<String, Object> salaryItemMap, String text, boolean isManul) {
        // Clears the tree, then adds one node per item with an empty parent id, the map key as id
        // and the item name as text.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        List<TreeNode> nodes = new ArrayList<>(salaryItemMap.size());

        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);

        // Filtering is a case-sensitive substring match on the item name via String.contains.
        // Example: text "base" keeps "base pay" but drops "Base pay".
        if (text.isEmpty()) {
            for (Map.Entry<String, Object> entry : salaryItemMap.entrySet()) {
                TreeNode node = new TreeNode("", entry.getKey(), entry.getValue().toString(), false);
                treeView.addNode(node);
                nodes.add(node);
            }
        } else {
            for (Map.Entry<String, Object> entry : salaryItemMap.entrySet()) {
                if (String.valueOf(entry.getValue()).contains(text)) {
                    TreeNode node = new TreeNode("", entry.getKey(), entry.getValue().toString(), false);
                    treeView.addNode(node);
                    nodes.add(node);
                }
            }
            // Only manual rebuilds report an empty search result.
            if (isManul && nodes.size() == 0 && SWCStringUtils.isNotEmpty(text)) {
                this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "CalSortColumnPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }
        }

        // 左侧树数据来源更新
        Label leftCount = this.getView().getControl(KEY_LEFT_COUNT);
        // The left total counts only the nodes shown after filtering.
        leftCount.setText(nodes.size() + "");

        //存到缓存中
        try {
            // The visible node list is saved so select-all, reset and search stepping work on
            // exactly what is shown.
            String treeNodeStr = SWCJSONUtils.toString(nodes);
            getPageCache().put(TREE_NODE, treeNodeStr);
        } catch (IOException e) {
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "CalSortColumnPlugin_5", "swc-hsas-formplugin", new Object[0]));
        }
        return nodes;
    }


    /**
     * 左边树选中项目
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Recounts from the tree state rather than reading the event.
        updateLeftCheckCount(false, 0);
    }

    /**
     * 左侧选中个数
     */
    private void updateLeftCheckCount(boolean selectAll, int size) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        Label leftCheck = this.getView().getControl(KEY_LEFT_CHECK);
        int checked;
        // selectAll trusts the given size, as passed by select-all and reset; otherwise the
        // checked ids are read from the tree state.
        if (selectAll) {
            checked = size;
        } else {
            checked = treeView.getTreeState().getCheckedNodeIds().size();
        }
        leftCheck.setText(checked + "");
    }

    /**
     * 获取排除掉右边的薪酬项目之后的最新薪酬项目
     */
    private Map<String, Object> getLastestSalaryItemMap() {
        // Starts from the full cached map each time, so items deleted from the grid come back.
        String salaryItemMapStr = getPageCache().get(CACHE_KEY_SALARYITEMMAP);
        Map<String, Object> salaryItemMap = SWCJSONUtils.jsonToMap(salaryItemMapStr);
        // 获取右边已选中的薪酬项目ID
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);

        // 清除所有薪酬项目中已经选中的
        if (entryEntity != null && entryEntity.size() > 0) {
            List<String> selectedItemIdList = entryEntity.stream().map(entry -> entry.getString(KEY_ITEM_ID)).collect(Collectors.toList());
            // Grid ids are removed from the map, and ids not in it are ignored. Example: 5 items
            // with 2 in the grid returns 3 and sets the right total to 2.
            selectedItemIdList.stream().forEach(salaryItemMap::remove);
            updateRightTotalCount(entryEntity.size());
        } else {
            updateRightTotalCount(0);
        }
        // 取消剩余项目的勾选
        List<String> nodesIdList = salaryItemMap.keySet().stream().collect(Collectors.toList());
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.uncheckNodes(nodesIdList);
        return salaryItemMap;
    }

    /**
     * 点击回车重建树，实现检索功能
     */
    public void search(SearchEnterEvent evt) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        String text = evt.getText();
        // This unchecks all items, so matches checked by earlier presses are re-checked in
        // setNodeFocus.
        Map<String, Object> lastestSalaryItemMap = getLastestSalaryItemMap();
        List<TreeNode> treeNodeList = buildTree(lastestSalaryItemMap, text, true);
        // Stored so later rebuilds keep the same filter.
        getPageCache().put(SEARCH_TEXT, text);
        // Stepping runs only for a non-empty text with at least one match.
        if (SWCStringUtils.isNotEmpty(text) && treeNodeList.size() > 0) {
            setNodeFocus(treeView, treeNodeList.size());
        }
        updateLeftCheckCount(false, 0);
    }

    /**
     * 重建树后选中搜索给属性，并改变焦点
     */
    private void setNodeFocus(TreeView treeView, int nodeSize) {
        // Each Enter checks one more match and keeps the earlier ones checked. Example: with 3
        // matches, presses check node 0, then 0 and 1, then 0 to 2; a fourth press gets index 3,
        // not below 3, and only re-checks the three.
        String indexStr = getPageCache().get(SEARCH_COUNT);
        String selectedTreeNodeStr = getPageCache().get(SELECTED_TREE_NODE);
        // 已经选中检索出的焦点
        List<TreeNode> selectTreeNodeList;
        if (SWCStringUtils.isEmpty(selectedTreeNodeStr)) {
            selectTreeNodeList = new ArrayList<>(10);
        } else {
            selectTreeNodeList = JSON.parseArray(selectedTreeNodeStr, TreeNode.class);
        }

        int index;
        if (SWCStringUtils.isEmpty(indexStr)) {
            index = 0;
        } else {
            index = Integer.parseInt(indexStr) + 1;
        }
        // 检索结果已全部选中
        if (index >= nodeSize) {
            treeView.checkNodes(selectTreeNodeList);
            updateLeftCheckCount(false, 0);
            return;
        }
        // Indexes into the node list buildTree just saved, which holds only the current matches.
        String treeNodeStr = getPageCache().get(TREE_NODE);
        List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
        TreeNode treeNode = treeNodeList.get(index);
        selectTreeNodeList.add(treeNode);
        treeView.checkNodes(selectTreeNodeList);
        // The step counter and checked list stay in the page cache until an add clears them,
        // including across changes of search text.
        getPageCache().put(SEARCH_COUNT, index + "");
        updateLeftCheckCount(false, 0);
        try {
            getPageCache().put(SELECTED_TREE_NODE, SWCJSONUtils.toString(selectTreeNodeList));
        } catch (IOException e) {
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。", "CalResultCoverSalaryItemPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * No children are loaded on demand; buildTree adds every node directly.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    public CalPayRollTaskContext getCalPayRollTaskContext() {
        // Deserializes on every call the task context the parent page keeps in its page cache, so
        // a parent view is required.
        return SerializationUtils.fromJsonString(getView().getParentView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks change the grid selection, so the checked count is refreshed.
        updateRightCheckedCount();
    }


    private Long getTaskIdParam() {
        // Returns null when the first valid task is null; the id is passed to the exclusion
        // extension point.
        CalPayRollTask task = this.getCalPayRollTaskContext().getValidDatas().get(0);
        if (task == null) {
            return null;
        }
        return task.getCalPayRollTaskId();
    }
}
