/*
 * Runs a dialog for choosing sort columns over a parent view's column list. The left tree shows
 * the parent's fields that are not yet sorted. The right grid holds the chosen sort fields, at
 * most five. beforeBindData builds both from the parent's column entry. The add and remove buttons
 * and row moves renumber the sort priorities, then rebuild the tree so that fields already in the
 * grid are hidden. The page cache holds the current tree nodes as JSON and the last search text,
 * which the search, rebuild and root-check handlers share. Confirm puts the grid into the return
 * data and closes; beforeClosed then hands that data to the parent.
 */
package kd.swc.hsas.formplugin.web.calview;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description:薪酬核算-排序
 */
public class CalSortColumnPlugin extends AbstractBillPlugIn implements TreeNodeClickListener,
    SearchEnterListener, TreeNodeQueryListener, TreeNodeCheckListener {
    private static final Log logger = LogFactory.getLog(CalSortColumnPlugin.class);


    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ROOT = "root";
    private static final String SORT_PRIORITY = "sortpriority";
    private static final String FIELD_NAME = "fieldname";
    /**
     * Page-cache key for the JSON of the nodes under the root in the last built tree;
     * treeNodeCheck reads it to check or uncheck them all at once.
     */
    private static final String TREE_NODE = "treeNode";
    /**
     * Page-cache key for the last search text, so a rebuild after add or remove keeps the same
     * filter.
     */
    private static final String SEARCH_TEXT = "searchText";
    /**
     * 父页面字段分录标识
     */
    private static final String COLUMN_ENTRY_ENTITY = "columnentryentity";

    /**
     * Wires the add, remove and confirm buttons to click, the toolbar to item clicks, the search
     * box to search, and the tree to the query, click and check handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 树节点
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        this.addClickListeners("btn_add");
        this.addClickListeners("btn_remove");
        this.addClickListeners("btn_confirm");
        this.addItemClickListeners("advcontoolbarap");
        Search search = this.getView().getControl("searchap");
        // The search box is optional; without it, no enter listener is attached and search is
        // never raised.
        if (search != null) {
            search.addEnterListener(this);
        }
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);

    }

    /**
     * Fills the dialog from the parent's column entry. It collects the keys of fields already
     * marked as sorted, builds the unfiltered tree without them, caches that tree and an empty
     * search text, then fills the grid with the saved sort rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取父页面的字段分录
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        // With no parent view or an empty parent column entry, both the tree and the grid stay
        // empty.
        if (entryEntity == null) {
            return;
        }
        List<String> sortList = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            String fieldname = dynamicObject.getString("fieldname");
            String sort = dynamicObject.getString("sort");
            // A sort value of "0" marks an unsorted field, so that field stays in the tree.
            if ("0".equals(sort)) {
                continue;
            }
            // For the hsas_callistview parent, a field is identified by sourcekey.fieldkey,
            // matching the node ids that buildTree makes; otherwise the display name is used.
            if (SWCStringUtils.equals(getView().getParentView().getEntityId(),
                "hsas_callistview")) {
                String fieldKey =
                    dynamicObject.getString("sourcekey") + '.' + dynamicObject.getString("fieldkey");
                sortList.add(fieldKey);
            } else {
                sortList.add(fieldname);
            }
        }
        // 获取树
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);
        // An empty text means no filter; because isSearch is false, no "not found" tip can appear.
        String text = "";
        List<TreeNode> treeNodeList = buildTree(entryEntity, text, sortList, false);

        try {
            String treeNodeStr = null;
            treeNodeStr = SWCJSONUtils.toString(treeNodeList);
            this.getPageCache().put(TREE_NODE, treeNodeStr);
            this.getPageCache().put(SEARCH_TEXT, text);
        } catch (IOException exception) {
            logger.error(exception.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。",
                "CalSortColumnPlugin_5", "swc-hsas-formplugin", new Object[0]));
        }
        // 建表
        buildTable(entryEntity);
    }

    /**
     * Recreates the saved sort rows in the grid. It counts the parent rows whose sortpriority is
     * not "0", adds that many grid rows, then walks priorities 1 to 5 in ascending order and fills
     * the rows one after another.
     */
    private void buildTable(DynamicObjectCollection entryEntity) {
        int newSize = 0;
        // 将已保存sortpriority和值放入map
        Map<String, DynamicObject> resultMap = new HashMap<>();
        for (DynamicObject dynamicObject : entryEntity) {
            String sortpriority = dynamicObject.getString("sortpriority");
            if (!"0".equals(sortpriority)) {
                newSize++;
                // Keyed by the priority string, so the lookup below can walk priorities in order.
                resultMap.put(sortpriority, dynamicObject);
            }
        }
        if (newSize == 0) {
            return;
        }
        // 增加行
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.batchCreateNewEntryRow("entryentity", newSize);
        int index = 0;
        // Any gap in the saved priorities is closed. For example, saved priorities 2 and 5 fill
        // grid rows 0 and 1, and those rows get the new priorities 1 and 2.
        for (int i = 1; i <= 5; i++) {
            DynamicObject dynamicObject = resultMap.get(String.valueOf(i));
            if (dynamicObject != null) {
                if (SWCStringUtils.equals(getView().getParentView().getEntityId(),
                    "hsas_callistview")) {
                    String fieldKey =
                        dynamicObject.getString("sourcekey") + '.' + dynamicObject.getString("fieldkey");
                    // The grid's fieldkey is only set for hsas_callistview, because search and
                    // rebuildLeftTree match tree nodes by this value for that parent.
                    getModel().setValue("fieldkey", fieldKey, index);
                }
                getModel().setValue(FIELD_NAME, dynamicObject.getString(FIELD_NAME), index);
                // The priority written is the row position plus one, not the saved value.
                getModel().setValue(SORT_PRIORITY, index + 1, index);
                getModel().setValue("sort", dynamicObject.getString("sort"), index);
                index++;
            }
        }
    }

    /**
     * Adds a root node, then one child under it for each parent column that passes the filters,
     * and returns those children for caching. Columns whose field is listed as type "operation" in
     * hsbs_callistfieldcfg are always left out. Columns whose key is in sortList are left out too.
     * With a non-empty text, only columns whose name contains that text are kept.
     */
    private List<TreeNode> buildTree(DynamicObjectCollection entryEntity, String text,
        List<String> sortList, Boolean isSearch) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        List<TreeNode> nodes = new ArrayList<>();
        treeView.addNode(this.getRootNode());
        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.expand(KEY_ROOT);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        // The set of operation fields is queried again on every build, so each search or rebuild
        // makes one query.
        SWCDataServiceHelper calFieldHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter numberFilter = new QFilter("type", "=", "operation");
        DynamicObject[] fields =
            calFieldHelper.query("field,type,number", new QFilter[] {numberFilter});
        Set<String> operatFields =
            Arrays.stream(fields).map(o -> o.getString("field")).collect(Collectors.toSet());
        if (text.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
                String fieldkey = dynamicObject.getString("fieldkey");
                String field = dynamicObject.getString("field");
                // 如果是运算标识，不展示
                if (operatFields.contains(field)) {
                    continue;
                }
                String fieldname = dynamicObject.getString(FIELD_NAME);
                if (SWCStringUtils.equals(getView().getParentView().getEntityId(),
                    "hsas_callistview")) {
                    String key =
                        dynamicObject.getString("sourcekey") + '.' + dynamicObject.getString("fieldkey");
                    if (sortList.contains(key)) {
                        continue;
                    }
                    // Node id is sourcekey.fieldkey, which addSortEntryRow later copies into the
                    // grid's fieldkey.
                    nodes.add(new TreeNode(KEY_ROOT, key, dynamicObject.getString(FIELD_NAME)));
                } else {
                    // Outside hsas_callistview, the column whose fieldkey is salaryitem never
                    // appears in the tree.
                    if ("salaryitem".equals(fieldkey)) {
                        continue;
                    }
                    if (sortList.contains(fieldname)) {
                        continue;
                    }
                    // Node id is the column's index in the parent entry; rows added from it are
                    // matched later by display name, not by this id.
                    nodes.add(new TreeNode(KEY_ROOT, String.valueOf(i), dynamicObject.getString(FIELD_NAME)));
                }
            }
        } else {
            boolean flag = false;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
                String fieldkey = dynamicObject.getString("fieldkey");
                String field = dynamicObject.getString("field");
                if (operatFields.contains(field)) {
                    continue;
                }
                String fieldname = dynamicObject.getString(FIELD_NAME);
                if (SWCStringUtils.equals(getView().getParentView().getEntityId(),
                    "hsas_callistview")) {
                    String key =
                        dynamicObject.getString("sourcekey") + '.' + dynamicObject.getString("fieldkey");
                    // The match is a plain, case-sensitive substring test on the display name.
                    if (fieldname.contains(text)) {
                        if (sortList.contains(key)) {
                            continue;
                        }
                        nodes.add(new TreeNode(KEY_ROOT, key, dynamicObject.getString(FIELD_NAME)));
                        // flag is only set when a node is actually added, so a match whose field
                        // is already sorted still counts as not found.
                        flag = true;
                    }
                } else {
                    if (fieldname.contains(text)) {
                        if ("salaryitem".equals(fieldkey)) {
                            continue;
                        }
                        if (sortList.contains(fieldname)) {
                            continue;
                        }
                        nodes.add(new TreeNode(KEY_ROOT, String.valueOf(i), dynamicObject.getString(FIELD_NAME)));
                        flag = true;
                    }
                }
            }
            // The tip is shown only for a user search with a non-empty text that adds no node;
            // rebuilds after add or remove pass false and stay silent.
            if (!flag && Boolean.TRUE.equals(isSearch)) {
                getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。",
                    "CalSortColumnPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }
        }
        treeView.addNodes(nodes);
        return nodes;
    }

    /**
     * The root has id "root" and an empty parent id. Selection handling skips it, and
     * treeNodeCheck treats it as a check-all switch.
     */
    private TreeNode getRootNode() {
        TreeNode root = new TreeNode("", KEY_ROOT,
            ResManager.loadKDString("字段列表", "CalSortColumnPlugin_2", "swc-hsas-formplugin", new Object[0]));
        root.setChildren(new ArrayList<TreeNode>());
        return root;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Sends each button to its handler by its key; other keys are ignored.
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        switch (key) {
            // 添加排序列
            case "btn_add":
                checkIsNeedAddSortColumn(entryentity);
                break;
            case "btn_remove":
                removeSortColumn(entryentity);
                break;
            case "btn_confirm":
                saveSortColumn(entryentity);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the current grid collection under the key sortEntryEntity, then closes the view;
     * beforeClosed passes the data to the parent.
     */
    private void saveSortColumn(DynamicObjectCollection entryEntity) {
        Map<String, Object> sortColumnMap = new HashMap<>();
        sortColumnMap.put("sortEntryEntity", entryEntity);
        this.getView().setReturnData(sortColumnMap);
        this.getView().close();
    }

    /**
     * Renumbers each remaining grid row's sortpriority from its seq. It then rebuilds the tree, so
     * any field no longer in the grid shows there again, and refreshes the grid.
     */
    private void removeSortColumn(DynamicObjectCollection entryEntity) {
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
            int seq = dynamicObject.getInt("seq");
            // 重新赋值排序优先级
            dynamicObject.set(SORT_PRIORITY, seq);
        }
        rebuildLeftTree(false);
        getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * Checks the selection before adding rows. The root node is dropped from the selection. An
     * empty selection shows a tip. If the existing rows plus the selected nodes would exceed five,
     * a tip is shown and nothing is added. For example, 3 rows and 2 selected nodes give 5, which
     * is allowed; 3 and 3 give 6, which is rejected.
     */
    private void checkIsNeedAddSortColumn(DynamicObjectCollection entryEntity) {
        // 获取已经选中的节点
        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();

        List<Map<String, Object>> resultNodesList = new ArrayList<>();
        for (Map<String, Object> selectedNodes : selectedNodesList) {
            String id = (String)selectedNodes.get("id");
            if (!KEY_ROOT.equals(id)) {
                resultNodesList.add(selectedNodes);
            }
        }
        int selectSize = resultNodesList.size();
        if (selectSize == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalSortColumnPlugin_3",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 已有的行数
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int cunt = model.getEntryRowCount(KEY_ENTRYENTITY);

        // 总行数
        int totalSize = cunt + selectSize;
        if (totalSize > 5) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("为保证性能，可选择5个以内的字段作为排序字段，请重新选择。",
                    "CalSortColumnPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // After the rows are added, the tree is rebuilt so the chosen fields disappear from it.
        addSortEntryRow(entryEntity, resultNodesList, model, cunt);
        rebuildLeftTree(false);
    }

    /**
     * Appends one grid row for each selected node whose text is not in fieldNameMap. Rows start
     * after the cunt existing rows and get ascending priorities; for example, with 2 existing rows
     * and 2 selected nodes, the new rows sit at indices 2 and 3 with priorities 3 and 4.
     */
    private void addSortEntryRow(DynamicObjectCollection entryEntity,
        List<Map<String, Object>> resultNodesList, AbstractFormDataModel model, int cunt) {
        Map<String, String> fieldNameMap = new HashMap<>();
        int newSize = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            String fieldName = (String)selectedNodes.get("text");
            // fieldNameMap is empty when it is checked here, so every selected node counts toward
            // newSize.
            if (!fieldNameMap.containsKey(fieldName)) {
                newSize++;
            }
        }
        if (newSize == 0) {
            return;
        }
        // 增加行
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, newSize);
        int tag = 0;
        getParentEntryEntity();
        for (Map<String, Object> selectedNodes : resultNodesList) {
            final String fieldName = (String)selectedNodes.get("text");
            if (!fieldNameMap.containsKey(fieldName)) {
                if (SWCStringUtils.equals(getView().getParentView().getEntityId(),
                    "hsas_callistview")) {
                    // For hsas_callistview, the node id is sourcekey.fieldkey, which becomes the
                    // row's fieldkey.
                    String fieldKey = selectedNodes.get("id").toString();
                    getModel().setValue("fieldkey", fieldKey, cunt + tag);
                }
                getModel().setValue(FIELD_NAME, fieldName, cunt + tag);
                // New rows get the sort value "1".
                getModel().setValue("sort", "1", cunt + tag);
                getModel().setValue(SORT_PRIORITY, cunt + tag + 1, cunt + tag);
                tag++;
            }
        }
        this.getView().sendFormAction(this.getView());
    }

    /**
     * After moveentryup or moveentrydown, each row's sortpriority is reset to its seq, so the
     * priority follows the new row order. Each row's priority cell is then refreshed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if ("moveentryup".equals(opKey) || "moveentrydown".equals(opKey)) {
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
            for (DynamicObject dynamicObject : entryEntity) {
                int seq = dynamicObject.getInt("seq");
                // 重新赋值排序优先级
                dynamicObject.set(SORT_PRIORITY, seq);
            }
            entryEntity.size();
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().updateView(SORT_PRIORITY, i);
            }
        }
    }

    /**
     * Clears the tree and rebuilds it filtered by the entered text, without the fields already in
     * the grid. It also caches the text, so later rebuilds keep the filter.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // 1 删除树中所有节点
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        // The tree is cleared before the parent check, so with no parent columns the tree stays
        // empty.
        treeView.deleteAllNodes();
        // 2 根据查询文本更新树的节点
        // 获取搜索匹配的字符串
        String text = evt.getText();
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }
        DynamicObjectCollection rightEntryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<String> sortList = new ArrayList<>();
        for (DynamicObject dynamicObject : rightEntryEntity) {
            if (SWCStringUtils.equals(getView().getParentView().getEntityId(),
                "hsas_callistview")) {
                // For hsas_callistview, the grid's fieldkey holds sourcekey.fieldkey, the same
                // form as the node ids that buildTree skips.
                String key = dynamicObject.getString("fieldkey");
                sortList.add(key);
            } else {
                String fieldname = dynamicObject.getString(FIELD_NAME);
                sortList.add(fieldname);
            }
        }
        // isSearch true lets buildTree show the "not found" tip.
        updateTreeNodeCache(entryEntity, sortList, text, true);
    }

    // 当分组节点展开事件
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
    }

    /**
     * Return data exists only if confirm set it; closing any other way sends nothing to the
     * parent.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * Only checking the root does anything: it checks or unchecks every node in the cached list.
     * That list comes from the last build, so under an active search it covers only the filtered
     * nodes.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        Object nodeId = e.getNodeId();
        if (KEY_ROOT.equals(nodeId)) {
            TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
            String treeNodeStr = this.getPageCache().get(TREE_NODE);
            Boolean flag = e.getChecked();
            try {
                List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
                if (flag) {
                    treeView.checkNodes(treeNodeList);
                } else {
                    List<String> ids =
                        treeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
                    treeView.uncheckNodes(ids);
                }
            } catch (Exception exception) {
                logger.error(exception.getMessage());
                this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。",
                    "CalSortColumnPlugin_5", "swc-hsas-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Returns the parent's column entry, or null when there is no parent view or the entry is null
     * or empty; every caller treats null as nothing to show.
     */
    private DynamicObjectCollection getParentEntryEntity() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        // 获取动态模型属性
        IDataModel model = parentView.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(COLUMN_ENTRY_ENTITY);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return null;
        }
        return entryEntity;
    }

    /**
     * Rebuilds the tree from the parent columns and leaves out those whose keys are in the grid.
     * It reuses the cached search text, so the current filter survives an add or remove.
     */
    private void rebuildLeftTree(Boolean isSearch) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        DynamicObjectCollection entryEntity = getParentEntryEntity();
        if (entryEntity == null) {
            return;
        }
        DynamicObjectCollection rightEntryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<String> sortList = new ArrayList<>();
        for (DynamicObject dynamicObject : rightEntryEntity) {
            if (SWCStringUtils.equals(getView().getParentView().getEntityId(),
                "hsas_callistview")) {
                String fieldKey = dynamicObject.getString("fieldkey");
                sortList.add(fieldKey);
            } else {
                String fieldname = dynamicObject.getString(FIELD_NAME);
                sortList.add(fieldname);
            }
        }
        String text = this.getPageCache().get(SEARCH_TEXT);
        updateTreeNodeCache(entryEntity, sortList, text, isSearch);
    }

    /**
     * Builds the tree, then caches its nodes as JSON with the text, for treeNodeCheck and later
     * rebuilds. The tree is already drawn before the cache is written, so an error while writing
     * the JSON only leaves the cache out of date and shows a general error.
     */
    private void updateTreeNodeCache(DynamicObjectCollection entryEntity, List<String> sortList,
        String text, Boolean isSearch) {
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        treeView.setMulti(true);
        List<TreeNode> treeNodeList = buildTree(entryEntity, text, sortList, isSearch);
        try {
            String treeNodeStr = null;
            treeNodeStr = SWCJSONUtils.toString(treeNodeList);
            this.getPageCache().put(TREE_NODE, treeNodeStr);
            this.getPageCache().put(SEARCH_TEXT, text);
        } catch (IOException e) {
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系管理员。",
                "CalSortColumnPlugin_5", "swc-hsas-formplugin", new Object[0]));
        }
    }

}
