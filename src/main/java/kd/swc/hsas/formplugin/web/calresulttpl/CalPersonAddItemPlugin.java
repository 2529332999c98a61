/*
 * Runs a dialog in which the user picks fields from a tree and collects them as rows of the
 * "itemselectentry" grid, which is handed back to the parent view on save. Before binding, the
 * tree is built by the service helper, shown, and stored Base64-serialized in the page cache under
 * "cal_person_tree". The add and tree-search paths read that cached copy rather than rebuilding
 * it. After binding, rows already in the parent's "payrolllist" entry are copied in. Operations
 * then add, remove or move grid rows, and the two search boxes either filter the tree or step
 * through matching grid rows; moving opens a modal page whose close callback relocates the
 * selected row.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.calresulttpl.helper.CalPersonAddItemServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 选择添加核算项
 */
public class CalPersonAddItemPlugin extends SWCDataBaseEdit implements SearchEnterListener {

    /**
     * 树控件标识
     */
    private static final String KEY_TREE_VIEW = "treeviewap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btncancel", "btnsave");
        // Both search boxes use this plugin as their enter listener; search() tells them apart by
        // control key.
        Search search = (Search)this.getView().getControl("treesearchap");
        search.addEnterListener(this);

        Search tableSearch = (Search)this.getView().getControl("columnsearchap");
        tableSearch.addEnterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The tree and its cache entry are created before binding, so both exist when later
        // operations deserialize "cal_person_tree".
        this.initTreeNode();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadMainPageData();
    }

    /**
     * Copies every row of the parent view's "payrolllist" entry into a new grid row, mapping
     * fieldname to itemname and fieldtype to itemcategory, and writing fieldnumber to both
     * treenodeid and number. Because fieldnumber lands in treenodeid, isExistTreeNode treats these
     * preloaded rows as already-added tree nodes. Requires a parent view; nothing is copied when
     * the list is null or empty.
     */
    public void loadMainPageData() {
        IFormView parentView = this.getView().getParentView();

        DynamicObjectCollection calPersonDatas = parentView.getModel().getEntryEntity("payrolllist");
        if (calPersonDatas == null || calPersonDatas.size() == 0) {
            return;
        }

        IDataModel model = this.getModel();

        for (DynamicObject dataObj : calPersonDatas) {
            int detailIndex = model.createNewEntryRow("itemselectentry");
            model.setValue("fieldsource", dataObj.get("fieldsource"), detailIndex);
            model.setValue("itemname", dataObj.get("fieldname"), detailIndex);
            model.setValue("itemcategory", dataObj.get("fieldtype"), detailIndex);
            model.setValue("treenodeid", dataObj.get("fieldnumber"), detailIndex);
            model.setValue("field", dataObj.get("field"), detailIndex);
            model.setValue("number", dataObj.get("fieldnumber"), detailIndex);
            model.setValue("perruleobj", dataObj.get("perruleobj"), detailIndex);
        }
        this.getView().updateView("itemselectentry");
    }

    /***
     * 初始化树（只创建一次），并缓存
     *
     */
    private void initTreeNode() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());

        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE_VIEW);
        CalPersonAddItemServiceHelper helper = new CalPersonAddItemServiceHelper();
        TreeNode rootNode = helper.queryAndBuildTreeNode(pageCache);
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);

        //缓存所有节点
        List<TreeNode> list = new ArrayList<>(10);
        list.add(rootNode);
        Map<String, TreeNode> treeNodeMap = list.stream().collect(
                Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        pageCache.put("cal_person_tree", SerializationUtils.serializeToBase64(treeNodeMap));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String clickedKey = source.getKey();

        // Cancel closes without returning data; save goes through btnOkClickEvent, which may
        // refuse.
        switch (clickedKey) {
            case "btncancel":
                this.getView().close();
                break;
            case "btnsave":
                this.btnOkClickEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Column add and remove are dispatched by operation key once the operation has run; other
        // keys pass through.
        switch (args.getOperateKey()) {
            case "do_addcolumn":
                this.addColumn();
                break;
            case "do_removecolumn":
                this.removeColumn();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String optKey = formOperate.getOperateKey();
        // "do_moveto" is handled before the operation so openMoveToPage can cancel it when the
        // selection is not exactly one row.
        switch (optKey) {
            case "do_moveto":
                this.openMoveToPage(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the "movetoclosed" action, registered by openMoveToPage, is handled here.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "movetoclosed":
                this.moveToClosedEvent(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 移动到页面关闭后，处理移动后数据逻辑
     *
     * @param evt 关闭回调事件信息
     */
    public void moveToClosedEvent(ClosedCallBackEvent evt) {
        // Empty return data, or a clickStatus other than "ok", leaves the grid unchanged.
        Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
        if (SWCObjectUtils.isEmpty(returnData)) {
            return;
        }
        String clickStatus = (String)returnData.get("clickStatus");
        if (!SWCStringUtils.equals("ok", clickStatus)) {
            return;
        }

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("itemselectentry");
        // The row to move is the first selected index at close time; openMoveToPage admitted
        // exactly one selected row.
        int[] rows = entryGrid.getSelectRows();

        //原始行号
        int oldRow = rows[0];

        //移动后的行号
        int newRow = (int)returnData.get("rownumber");
        // "rownumber" is 1-based and is turned into a 0-based index: entering 3 gives index 2.
        newRow--;//修正移动后的行号

        IDataModel model = this.getModel();
        DynamicObjectCollection datas = model.getEntryEntity("itemselectentry");
        int size = datas.size();
        //修正行号
        if (newRow > size - 1) {
            newRow = size - 1;
        }
        //修正值相等就不做处理
        if (oldRow == newRow) {
            return;
        }
        // 删除旧值并将旧值复制到新行
        DynamicObject oldObj = (DynamicObject)datas.get(oldRow);
        model.deleteEntryRow("itemselectentry", oldRow);
        model.createNewEntryRow("itemselectentry", newRow, oldObj);
        EntryGrid grid = (EntryGrid)this.getView().getControl("itemselectentry");
        //选中目标行
        grid.selectRows(newRow, true);
    }

    /**
     * 打开移动到页面
     *
     * @param args 前端操作处理事件信息
     */
    public void openMoveToPage(BeforeDoOperationEventArgs args) {
        // Cancels the operation with a tip when no row, or more than one row, is selected.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "CalPersonAddItemPlugin_4", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }
        if (rows.length != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条记录。", "CalPersonAddItemPlugin_5", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        // Opens the move-to form modally; its close callback key "movetoclosed" routes the result
        // back through closedCallBack.
        showParameter.setFormId("hsas_calitemmoveto");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("移动到", "CalPersonAddItemPlugin_6", "swc-hsas-formplugin"));

        showParameter.setCloseCallBack(new CloseCallBack(this, "movetoclosed"));
        this.getView().showForm(showParameter);
    }

    /***
     * 添加数据
     *
     */
    public void addColumn() {
        // Adds one grid row per checked leaf node of the tree.
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE_VIEW);
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中数据。", "CalPersonAddItemPlugin_0", "swc-hsas-formplugin"));
            return;
        }

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Relies on initTreeNode having stored the serialized tree in the page cache.
        String cacheTreeNodeStr = pageCache.get("cal_person_tree", String.class);
        Map<String, TreeNode> rootMap = SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in one batch between beginInit and endInit. The TableValueSetter field
        // order here must match the order of values in every addRow array below.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("itemname");
        vs.addField("treenodeid");
        vs.addField("number");
        vs.addField("fieldsource");
        vs.addField("itemcategory");
        vs.addField("perruleobj");
        vs.addField("field");

        // Per-node attributes keyed by node id; each value may carry "type", "perruleobjId" and
        // "alias".
        Map<String, Map<String, Object>> cacheMap = pageCache.get("cal_person_data", Map.class);

        for (String selectNodeId : selectNodeIds) {
            TreeNode treeNode = this.getTreeNodeByTreeId(rootMap, selectNodeId);
            // getTreeNodeByTreeId returns an empty node rather than null for an unknown id, so the
            // blank-id check is what skips ids missing from the cached tree.
            if (treeNode == null || SWCStringUtils.isEmpty(treeNode.getId())) {
                continue;
            }
            List<TreeNode> childTrees = treeNode.getChildren();
            // Checked group nodes with children are skipped, as is any node whose id is already a
            // treenodeid in the grid, so adding again does not duplicate rows.
            if ((childTrees != null && childTrees.size() > 0) || this.isExistTreeNode(selectNodeId)) {
                continue;
            }

            Map<String, Object> dataMap = cacheMap.get(selectNodeId);
            // Passing the parent id makes getDataSourceByTreeId return the grandparent's text. For
            // root → source → group → item, the item's fieldsource becomes the source's text.
            String dataSource = this.getDataSourceByTreeId(rootMap, treeNode.getParentid());
            if (dataMap != null && dataMap.size() > 0) {
                String type = (String)dataMap.get("type");

                Object idObj = dataMap.get("perruleobjId");
                Long perruleobjId = null;
                // The cached id is accepted as Integer or Long; an Integer is widened, and
                // anything else is cast to Long.
                if (idObj instanceof Integer) {
                    perruleobjId = ((Integer)idObj).longValue();
                } else {
                    perruleobjId = (Long)dataMap.get("perruleobjId");
                }
                String alias = (String)dataMap.get("alias");
                // The node id is written to both treenodeid and number.
                vs.addRow(new Object[] {treeNode.getText(), selectNodeId, selectNodeId, dataSource, type, perruleobjId,
                        alias});
            } else {
                // Without cached attributes only name, ids and data source are filled; category,
                // rule object and field stay empty.
                vs.addRow(new Object[] {treeNode.getText(), selectNodeId, selectNodeId, dataSource, null, null, null});
            }
        }
        model.batchCreateNewEntryRow("itemselectentry", vs);
        model.endInit();
        this.getView().updateView("itemselectentry");
    }

    /**
     * 删除选中的明细行
     */
    public void removeColumn() {
        // Deletes all selected rows in one call, or shows a tip when nothing is selected.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length != 0) {
            this.getModel().deleteEntryRows("itemselectentry", rows);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行再进行操作。", "CalPersonAddItemPlugin_1", "swc-hsas-formplugin"));
        }
    }

    /***
     * 获取选中节点的父节点名称
     *
     * @param treeId 树节点id
     */
    public String getDataSourceByTreeId(Map<String, TreeNode> nodeMap, String treeId) {
        // Finds the node for treeId and returns its parent's text. An unknown treeId yields an
        // empty node whose blank parent id returns "".
        String dataSource = "";
        TreeNode treeNode = this.getTreeNodeByTreeId(nodeMap, treeId);
        if (treeNode == null || StringUtil.isEmpty(treeNode.getParentid())) {
            return dataSource;
        }

        TreeNode parentNode = this.getTreeNodeByTreeId(nodeMap, treeNode.getParentid());
        if (parentNode != null) {
            dataSource = parentNode.getText();
        }
        return dataSource;
    }

    /***
     * 校验列表数据是否重复
     */
    public boolean isExistTreeNode(String selectTreeNodeId) {
        // Linear scan comparing each row's treenodeid with the given id.
        DynamicObjectCollection itemDatas = this.getModel().getEntryEntity("itemselectentry");
        for (DynamicObject itemData : itemDatas) {
            String treeNodeId = itemData.getString("treenodeid");
            if (SWCStringUtils.equals(treeNodeId, selectTreeNodeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通过树的节点id查询树节点
     *
     * @param nodeMap 缓存中的树集合
     * @param treeId 树的节点id
     * @return 树节点
     */
    public TreeNode getTreeNodeByTreeId(Map<String, TreeNode> nodeMap, String treeId) {
        // Fills a fresh TreeNode by searching each cached root and returns it at the first root
        // that yields an id. It never returns null, so callers detect a miss by a blank getId().
        TreeNode treeNode = new TreeNode();
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            TreeNode value = entry.getValue();
            // The recursion keeps visiting other branches after a match, so if an id occurred
            // twice, the later copy would overwrite the earlier one.
            getSubTreeNode(treeNode, treeId, value);
            if (SWCStringUtils.isNotEmpty(treeNode.getId())) {
                return treeNode;
            }
        }
        return treeNode;
    }

    /***
     * 递归查找指定id的节点，并复制到treeNode中
     *
     * @param treeNode 接收结果的树节点
     * @param treeId 树的节点id
     * @param subTreeNode 子节点树形结构
     */
    public void getSubTreeNode(TreeNode treeNode, String treeId, TreeNode subTreeNode) {
        // Depth-first search that copies a matching node into treeNode and does not descend into
        // that node.
        String subTreeId = subTreeNode.getId();
        if (SWCStringUtils.equals(treeId, subTreeId)) {
            copyTreeNode(treeNode, subTreeNode);
        } else {
            List<TreeNode> childTrees = subTreeNode.getChildren();
            if (childTrees != null && childTrees.size() > 0) {
                for (TreeNode childTree : childTrees) {
                    getSubTreeNode(treeNode, treeId, childTree);
                }
            }
        }
    }

    /***
     * 复制树型结构
     */
    public void copyTreeNode(TreeNode newTreeNode, TreeNode oldTreeNode) {
        // Copies field by field; the children list and data object are the same references as in
        // the source. Giving the copy a new list, as treeSearch does with setChildren(null),
        // leaves the source untouched, whereas adding to the shared list would change it.
        newTreeNode.setId(oldTreeNode.getId());
        newTreeNode.setText(oldTreeNode.getText());
        newTreeNode.setParentid(oldTreeNode.getParentid());
        newTreeNode.setData(oldTreeNode.getData());
        newTreeNode.setChildren(oldTreeNode.getChildren());
        newTreeNode.setExpend(oldTreeNode.isExpend());
        newTreeNode.setIsOpened(oldTreeNode.getIsOpened());
        newTreeNode.setType(oldTreeNode.getType());
        newTreeNode.setColor(oldTreeNode.getColor());
        newTreeNode.setLongNumber(oldTreeNode.getLongNumber());
        newTreeNode.setLeaf(oldTreeNode.isLeaf());
        newTreeNode.setCheckable(oldTreeNode.isCheckable());
        newTreeNode.setIcon(oldTreeNode.getIcon());
    }

    @Override
    public void search(SearchEnterEvent arg) {
        // Routes by search-box key; other keys are ignored.
        String searchText = arg.getText();
        Search search = (Search)arg.getSource();
        String key = search.getKey();
        if (SWCStringUtils.equals(key, "treesearchap")) {
            treeSearch(searchText);
        } else if (SWCStringUtils.equals(key, "columnsearchap")) {
            tableSearch(searchText);
        }
    }

    /***
     * 列搜索功能
     */
    private void tableSearch(String searchText) {
        // Implements "find next" over the grid's item names; empty text does nothing.
        if (SWCStringUtils.isEmpty(searchText)) {
            return;
        }
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
        if (SWCObjectUtils.isEmpty(entryDatas)) {
            return;
        }
        EntryGrid grid = (EntryGrid)this.getView().getControl("itemselectentry");
        int[] selectRows = grid.getSelectRows();

        // Indices of rows whose itemname contains the text, in ascending grid order.
        List<Integer> matchLine = getMatchColumn(entryDatas, searchText);

        // 没有选中，或者选中多行
        if (selectRows.length == 0 || selectRows.length > 1) {
            if (matchLine.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("搜索已完成，未找到搜索项。", "CalPersonAddItemPlugin_2", "swc-hsas-formplugin"));
                return;
            }
            grid.selectRows(matchLine.get(0), true);
            return;
        }
        if (matchLine.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("搜索已完成，未找到搜索项。", "CalPersonAddItemPlugin_2", "swc-hsas-formplugin"));
            return;
        }
        // A single match is simply selected.
        if (matchLine.size() == 1) {
            grid.selectRows(matchLine.get(0), true);
            return;
        }
        // When the selected row is itself a match, selection moves to the next match and wraps
        // from the last back to the first. With matches [1,4,7]: selected 1 goes to 4, 4 goes to
        // 7, and 7 goes to 1. A selected row that is not a match jumps to the first match.
        if (isMatch(selectRows, matchLine)) {
            if (selectRows[0] == matchLine.get(0)) {
                grid.selectRows(matchLine.get(1), true);
            } else if (selectRows[0] == matchLine.get(matchLine.size() - 1)) {
                grid.selectRows(matchLine.get(0), true);
            } else {
                for (int i = 0; i < matchLine.size(); i++) {
                    if (matchLine.get(i) == selectRows[0]) {
                        grid.selectRows(matchLine.get(i + 1), true);
                        return;
                    }
                }
            }
            return;
        }
        grid.selectRows(matchLine.get(0), true);
    }

    /***
     * 选中的首行在匹配行中时返回true
     */
    public boolean isMatch(int[] selectRows, List<Integer> matchLine) {
        // Only the first selected index is checked against the matches.
        int selectRow = selectRows[0];
        for (Integer index : matchLine) {
            if (selectRow == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取匹配的行号
     */
    public List<Integer> getMatchColumn(DynamicObjectCollection entryDatas, String searchText) {
        // Case-sensitive substring test on itemname; the returned indices ascend.
        List<Integer> matchLine = new ArrayList<>(10);
        int size = entryDatas.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = entryDatas.get(i);
            String itemName = dataObj.getString("itemname");
            if (itemName.contains(searchText)) {
                matchLine.add(i);
            }
        }
        return matchLine;
    }

    /***
     * 树搜索功能
     */
    private void treeSearch(String searchText) {
        // Rebuilds the tree view so it shows only matching leaves with their parent and
        // grandparent under a new root.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheTreeNodeStr = pageCache.get("cal_person_tree", String.class);
        Map<String, TreeNode> rootMap = SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        // With empty text the full cached tree is redrawn. The matching below still runs, and
        // every leaf name contains the empty string, so every leaf matches.
        if (SWCStringUtils.isEmpty(searchText)) {
            for (Map.Entry<String, TreeNode> entry : rootMap.entrySet()) {
                TreeNode treeNode = entry.getValue();
                TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
                treeView.deleteAllNodes();
                treeView.addNode(treeNode);
            }
        }
        // 搜索符合内容的叶子节点
        List<TreeNode> fourthList = new ArrayList<>(10);
        getTreeNodeBySearchText(fourthList, rootMap, searchText);
        if (fourthList == null || fourthList.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("搜索已完成，未找到搜索项。", "CalPersonAddItemPlugin_2", "swc-hsas-formplugin"));
            return;
        }
        // 查询到的节点的父节点为key,挂有子节点的父节点为value ,找出对应的父节点
        Map<String, TreeNode> thirdMap = new LinkedHashMap<>(16);
        for (TreeNode treeNode : fourthList) {
            String parentId = treeNode.getParentid();
            TreeNode thirdNode = thirdMap.get(parentId);
            if (thirdNode == null) {
                thirdNode = getTreeNodeByTreeId(rootMap, parentId);
                // Each parent copy is expanded and its children set to null, so only matching
                // descendants are added back, not its full child list.
                thirdNode.setIsOpened(true);
                thirdNode.setChildren(null);
            }
            thirdNode.addChild(treeNode);
            thirdMap.put(parentId, thirdNode);
        }
        Map<String, TreeNode> secondMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, TreeNode> entry : thirdMap.entrySet()) {
            TreeNode thirdNode = entry.getValue();
            String parentId = thirdNode.getParentid();
            TreeNode secondNode = secondMap.get(parentId);
            if (secondNode == null) {
                secondNode = getTreeNodeByTreeId(rootMap, parentId);
                secondNode.setIsOpened(true);
                secondNode.setChildren(null);
            }
            secondNode.addChild(thirdNode);
            secondMap.put(parentId, secondNode);
        }
        // A new root with id "all" replaces the cached root in the rebuilt view.
        TreeNode root = new TreeNode();
        root.setId("all");
        root.setParentid("");
        root.setText(ResManager.loadKDString("字段来源", "CalPersonAddItemPlugin_3", "swc-hsas-formplugin"));
        root.setIsOpened(true);
        for (Map.Entry<String, TreeNode> entry : secondMap.entrySet()) {
            TreeNode secondNode = entry.getValue();
            root.addChild(secondNode);
        }
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }

    /***
     * 查询出所有符合条件的叶子节点
     *
     * @param searchText 搜索框中的内容
     */
    private void getTreeNodeBySearchText(List<TreeNode> fourthList, Map<String, TreeNode> rootMap, String searchText) {
        // Walks every cached root; here that is only the one root stored by initTreeNode.
        for (Map.Entry<String, TreeNode> entry : rootMap.entrySet()) {
            TreeNode treeNode = entry.getValue();
            getSubTreeNodeBySearchText(fourthList, treeNode, searchText);
        }
    }

    /***
     * 查询树节点（递归），查出最末层子节点并添加到集合fourthList中
     *
     * @param fourthList 所有符合搜索内容的最末层子节点
     * @param treeNode 当前树节点
     * @param searchText 搜索框中的内容
     */
    private void getSubTreeNodeBySearchText(List<TreeNode> fourthList, TreeNode treeNode, String searchText) {
        // A node with null or empty children counts as a leaf; its text gets a case-sensitive
        // substring test.
        List<TreeNode> childNodes = treeNode.getChildren();
        if (childNodes != null && childNodes.size() > 0) {
            for (TreeNode childNode : childNodes) {
                getSubTreeNodeBySearchText(fourthList, childNode, searchText);
            }
        } else {
            // 当 childNodes 为 null 或者 childNodes的size为0时，表示该节点进入末级子节点
            String name = treeNode.getText();
            if (name.contains(searchText)) {
                TreeNode newNode = new TreeNode();
                copyTreeNode(newNode, treeNode);
                fourthList.add(newNode);
            }
        }
    }

    /**
     * 保存
     */
    public void btnOkClickEvent() {
        // Requires at least one row, then returns the whole entry collection to the parent view
        // and closes the dialog.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
        if (entryDatas == null || entryDatas.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先添加项目。", "CalPersonAddItemPlugin_7", "swc-hsas-formplugin"));
            return;
        }
        this.getView().returnDataToParent(entryDatas);
        this.getView().close();
    }

}
