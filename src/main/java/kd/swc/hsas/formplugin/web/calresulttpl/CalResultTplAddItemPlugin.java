/*
 * Lets a user build an ordered list of items for a parent template page. The list is seeded from
 * the parent's rows, and items are picked from a tree grouped by category. Before binding, the
 * plugin copies the parent's current rows into the local entry "itemselectentry". It then loads
 * all items for the parent's org and builds the tree, which it caches together with the item data
 * in the page cache. The add, remove and move-to operations, and the tree-node lookups they use,
 * all read that cache back. Confirming returns the entry rows to the parent.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc 项目配置-选择项目列表插件
 */
public class CalResultTplAddItemPlugin extends SWCDataBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are handled in click; without registering them here their clicks would not
        // reach this plugin.
        this.addClickListeners("btncancel", "btnsave");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取父页面的组织id
        long orgId = ((DynamicObject) this.getView().getParentView().getModel().getValue("org")).getLong("id");
        // Accumulator items are included for every parent except the migration template.
        boolean needAccItem = true; //是否需要包含累加器项目
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String entityId = parentView.getEntityId();
            needAccItem = !SWCStringUtils.equals(entityId, "hsas_migrationtpl");
        }
        // Rows must be loaded before the tree is built, because initItemTree ends by checking the
        // tree nodes that match rows already in the entry.
        loadMainPageData();
        // 调用服务，查询组织下的所有项目数据
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        // The result is keyed first by a category key such as "salaryitemkey" or "ackey", then by
        // item name, and each value holds fields such as "number", "uniquecode" and "name".
        Map<String, Map<String, Map<String, Object>>> dataMap = helper.getAllItemData(orgId, needAccItem);
        // 初始化项目树
        initItemTree(dataMap);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Move-to is intercepted before the operation runs so that a bad selection can cancel it;
        // add and remove columns are handled after the operation in afterDoOperation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            case "do_moveto":
                // 移动到
                openMoveToPage(args);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opareateKey = args.getOperateKey();
        switch (opareateKey) {
            case "do_addcolumn":
                // 添加列
                addColumn();
                break;
            case "do_removecolumn":
                // 移除列
                removeColumn();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        switch (clickedKey) {
            case "btncancel":
                // 取消按钮处理点击事件
                this.getView().close();
                break;
            case "btnsave":
                // 确定按钮处理点击事件
                btnOkClickEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Only the move-to dialog registers a callback here, under the action id "movetoclosed".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "movetoclosed":
                moveToClosedEvent(evt);
                break;
            default:
                break;
        }
    }


    /**
     * @Description : 选中已经选择的项目节点
     */
    private void checkSelectedTreeNode(TreeView treeView, List<TreeNode> nodeList) {
        // Tree nodes are matched by the item unique codes in the entry, not by row position.
        DynamicObjectCollection selectDatas = this.getView().getModel().getEntryEntity("itemselectentry");
        Set<String> uniqueCodeSet = selectDatas.stream().map(selectData -> selectData.getString("itemunicodeid")).collect(Collectors.toSet());
        List<TreeNode> checkNodeList = FormulaItemOrFuncTreeHelper.getCheckTreeNodeList(nodeList, uniqueCodeSet);
        //将选择的节点勾选对应的checkbox选框
        if (CollectionUtils.isNotEmpty(checkNodeList)) {
            treeView.checkNodes(checkNodeList);
        }

    }

    /**
     * @Description : 加载主页面的已选择项目
     */
    public void loadMainPageData() {

        // A migration-template parent stores its items in a different entry with different field
        // names, so it has its own loader.
        if (SWCStringUtils.equals(this.getView().getParentView().getEntityId(), "hsas_migrationtpl")) {
            //父页面为迁移模板时，加载迁移模板的数据
            loadMainPageDataFromMigrationTempate();
            return;
        }
        // 若父页面有数据，则加载该数据
        IFormView parentView = this.getView().getParentView();
        // Each parent row becomes one local row in the same order; an empty parent leaves the
        // entry empty.
        DynamicObjectCollection resultContentDatas = parentView.getModel().getEntryEntity("resultlist");
        if (resultContentDatas == null || resultContentDatas.size() == 0) {
            return;
        }

        IDataModel model = this.getModel();
        for (DynamicObject dataObj : resultContentDatas) {
            int detailIndex = model.createNewEntryRow("itemselectentry");
            String itemCategory = (String) dataObj.get("itemcategory");
            // Parent categories "SI" and "BI" are stored here as "SL" and "BC"; addColumn applies
            // the same mapping to tree-node prefixes.
            if (SWCStringUtils.equals(itemCategory, "SI")) {
                itemCategory = "SL";
            } else if (SWCStringUtils.equals(itemCategory, "BI")) {
                itemCategory = "BC";
            }
            String itemNum = dataObj.getString("itemnumber");
            model.setValue("itemnumber", itemNum, detailIndex);
            model.setValue("itemcategory", itemCategory, detailIndex);
            String itemName = (String) dataObj.get("itemname");
            model.setValue("itemname", itemName, detailIndex);
            String uniqueCode = (String) dataObj.get("itemunicodeid");
            model.setValue("itemunicodeid", uniqueCode, detailIndex);
            //将唯一码复制到树节点id
            model.setValue("treenodeid", uniqueCode, detailIndex);
        }
        // Rows were written through the model, so the grid is refreshed explicitly to show them.
        this.getView().updateView("itemselectentry");
    }

    /**
     * @Description :父页面为迁移模板时，加载其匹配关系中的数据
     */
    private void loadMainPageDataFromMigrationTempate() {
        DynamicObjectCollection matchRelationDatas = this.getView().getParentView().getModel().getEntryEntity("hsas_migrationtplent");
        if (CollectionUtils.isEmpty(matchRelationDatas)) {
            return;
        }
        IDataModel model = this.getModel();
        for (DynamicObject matchRelationData : matchRelationDatas) {
            // Item type codes map as "1" to SL, "2" to SP, "3" to BS and "4" to FT; any other type
            // skips the row.
            String itemType = matchRelationData.getString("itemtype");
            String itemCategory;
            if (SWCStringUtils.equals("1", itemType)) {
                //薪酬项目
                itemCategory = "SL";
            } else if (SWCStringUtils.equals("2", itemType)) {
                //社保公积金项目
                itemCategory = "SP";
            } else if (SWCStringUtils.equals("3", itemType)) {
                //基础数据-属性
                itemCategory = "BS";
            } else if (SWCStringUtils.equals("4", itemType)) {
                //公式项目
                itemCategory = "FT";
            } else {
                //其它项目
                continue;
            }
            // The row is created only after the type is known, so the continue above leaves no
            // blank row behind.
            int detailIndex = model.createNewEntryRow("itemselectentry");
            model.setValue("itemnumber", matchRelationData.getString("itemnumber"), detailIndex);
            model.setValue("itemcategory", itemCategory, detailIndex);
            model.setValue("itemname", matchRelationData.getString("itemname"), detailIndex);
            model.setValue("itemunicodeid", matchRelationData.getString("uniquecode"), detailIndex);
            //将唯一码复制到树节点id
            model.setValue("treenodeid", matchRelationData.getString("uniquecode"), detailIndex);

        }
        this.getView().updateView("itemselectentry");

    }

    /**
     * @Description : “确定”按钮的处理点击事件
     */
    public void btnOkClickEvent() {
        // 返回数据给原始页面
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
        // An empty selection keeps the dialog open with a tip instead of returning nothing to the
        // parent.
        if (entryDatas == null || entryDatas.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先添加项目。",
                    "CalResultTplAddItemPlugin_4", "swc-hsas-formplugin"));
            return;
        }
        // The parent receives the whole entry collection, in the order shown in the grid, which is
        // the order set by move-to.
        this.getView().returnDataToParent(entryDatas);
        this.getView().close();
    }

    /**
     * @Description :“移动到”回调函数
     */
    public void moveToClosedEvent(ClosedCallBackEvent evt) {
        // 获取移动后的值
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();

        // Closing the dialog without data, or with any clickStatus other than "ok", leaves the
        // rows untouched.
        if (SWCObjectUtils.isEmpty(returnData)) {
            return;
        }
        String clickStatus = (String) returnData.get("clickStatus");
        if (!SWCStringUtils.equals("ok", clickStatus)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("itemselectentry");
        // openMoveToPage only opened the dialog when exactly one row was selected, so the first
        // selected row is the row being moved.
        int[] rows = entryGrid.getSelectRows();
        int oldRow = rows[0];
        // 这里的值是从1开始的，需要改为从0开始，故-1
        int newRow = (Integer) returnData.get("rownumber");
        newRow = newRow - 1;

        IDataModel model = this.getModel();
        DynamicObjectCollection datas = model.getEntryEntity("itemselectentry");
        int size = datas.size();

        // Targets beyond the end are clamped to the last row. For example, with 5 rows and a typed
        // row number of 9, newRow becomes 8 and is then clamped to 4.
        if (newRow > size - 1) {
            newRow = size - 1;
        }

        if (oldRow == newRow) {
            return;
        }

        // The row object is read before deletion and reinserted at the target index. Moving index
        // 1 to index 4 in 5 rows shifts the former rows 2 to 4 up by one.
        DynamicObject oldObj = (DynamicObject) datas.get(oldRow);
        model.deleteEntryRow("itemselectentry", oldRow);
        model.createNewEntryRow("itemselectentry", newRow, oldObj);
        EntryGrid grid = (EntryGrid) this.getView().getControl("itemselectentry");
        // The moved row is selected again so that a further move-to acts on the same item.
        grid.selectRows(newRow, true);

    }


    /**
     * @Description : 初始化项目树
     */
    private void initItemTree(Map<String, Map<String, Map<String, Object>>> dataMap) {
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        //读取树节点
        List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadFTTreeNodeList(null, false, dataMap);
        list.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap));
        list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
        list.addAll(FormulaItemOrFuncTreeHelper.loadSPTreeNodeList(null, false, dataMap));
        list.addAll(loadACTreeNodeList(null, false, dataMap));
        treeView.deleteAllNodes();
        treeView.addNodes(list);
        // 缓存树节点及项目数据，供后续添加、移除列时使用
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The map is keyed by each top-level node's id, and a duplicate id keeps the later node.
        // Children are reached only by walking this map through getTreeNodeByTreeId.
        Map<String, TreeNode> treeNodeMap = list.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        // The node map is stored as a Base64 string and deserialized again by addColumn and
        // removeCheckNode.
        pageCache.put("tree", SerializationUtils.serializeToBase64(treeNodeMap));
        pageCache.put("allItemData", dataMap);
        // 处理map，缩减为名称到唯一码的map
        Map<String, Map<String, String>> simpleDataMap = rebuildData(dataMap);
        pageCache.put("simpleAllItemData", simpleDataMap);
        //选中已经选择的项目节点
        checkSelectedTreeNode(treeView, list);
    }

    private Map<String, Map<String, String>> rebuildData(Map<String, Map<String, Map<String, Object>>> dataMap) {
        // An empty or null input yields null rather than an empty map; getItemUnicodeId treats an
        // empty cached value as "no code".
        if (dataMap == null || dataMap.size() == 0) {
            return null;
        }
        Map<String, Map<String, String>> retMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            Map<String, Map<String, Object>> value = entry.getValue();
            Map<String, String> innerMap = new HashMap<>(16);
            for (Map.Entry<String, Map<String, Object>> innerEntry : value.entrySet()) {
                String innerKey = innerEntry.getKey();
                Map<String, Object> innerValue = innerEntry.getValue();
                // Each item name maps to its unique code, so a duplicate name within one category
                // cannot occur here because names are the inner map keys.
                String uniqueCode = (String) innerValue.get("uniquecode");
                innerMap.put(innerKey, uniqueCode);
            }
            retMap.put(key, innerMap);
        }
        return retMap;
    }

    /**
     * 加载累加器树
     */
    public List<TreeNode> loadACTreeNodeList(String name, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        // A null name takes every accumulator item; otherwise only items matching the name are
        // searched for under "ackey".
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ackey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "ackey", dataMap);
        }

        if (result == null || result.size() == 0) {
            // No matching accumulators means no AC group at all, rather than an empty group node.
            return new ArrayList<>(10);
        }
        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> acc : result) {
            // Each accumulator leaf uses its unique code as node id and "_@_AC" as parent id, so
            // addColumn derives category "AC" from the prefix before the first underscore.
            treeNodeList.add(new TreeNode("_@_AC", String.valueOf(acc.get("uniquecode")), (String) acc.get("name")));
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        if (treeNodeList.size() > 0) {
            // The group node has an empty parent id, which is what makes addColumn skip it as a
            // root.
            TreeNode node = new TreeNode("", "_@_AC", ResManager.loadKDString("累加器-AC",
                    "CalResultTplAddItemPlugin_6", "swc-hsas-formplugin"));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * @Description : 添加列
     */
    public void addColumn() {
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        // Only the checked nodes are added, not the highlighted ones; the checked ids include
        // group nodes, which the loop below filters out.
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中数据。",
                    "CalResultTplAddItemPlugin_0", "swc-hsas-formplugin"));
            return;
        }
        Map<String, TreeNode> nodeMap;
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheTreeNodeStr = (String) pageCache.get("tree", String.class);
        Map<String, Map<String, Map<String, Object>>> dataMap;
        nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        dataMap = (Map<String, Map<String, Map<String, Object>>>) pageCache.get("allItemData", Map.class);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The batch insert is bracketed by beginInit and endInit, and the grid is refreshed
        // explicitly afterwards.
        model.beginInit();
        // The fields are added in the same order as the values in each addRow call below, so the
        // two lists must change together.
        TableValueSetter vs = new TableValueSetter(new String[]{});
        vs.addField("itemcategory", new Object[]{});
        vs.addField("itemnumber", new Object[]{});
        vs.addField("itemname", new Object[]{});
        vs.addField("itemunicodeid", new Object[]{});
        vs.addField("treenodeid", new Object[]{});
        List<TreeNode> checkNodeList = new ArrayList<>(selectNodeIds.size());
        for (String selectNodeId : selectNodeIds) {
            // The lookup never returns null; an id not found in the cached tree gives a node with
            // an empty id and is skipped.
            TreeNode treeNode = getTreeNodeByTreeId(nodeMap, selectNodeId);
            // 未找到对应节点时跳过
            if (treeNode == null || SWCStringUtils.isEmpty(treeNode.getId())) {
                continue;
            }
            String parentId = treeNode.getParentid();
            // Nodes with no parent id are the category roots, such as "_@_AC", and are never added
            // as rows.
            if (SWCStringUtils.isEmpty(parentId)) {
                continue;
            }
            List<TreeNode> childTrees = treeNode.getChildren();
            // 叶子节点，且不存在于已选列表
            if ((childTrees == null || childTrees.size() <= 0) && !isExistTreeNode(selectNodeId)) {
                String treeNodeId = treeNode.getId();
                // 跳过基础数据的分组节点
                if (treeNodeId.equals("0_@_BS") || treeNodeId.equals("1_@_BS")) {
                    continue;
                }
                // The category is the node-id prefix before the first underscore. For example, an
                // id "SI_001" gives "SI", which is then stored as "SL".
                String itemCategory = treeNodeId.substring(0, (treeNodeId.indexOf('_')));
                if (SWCStringUtils.equals(itemCategory, "SI")) {
                    itemCategory = "SL";
                } else if (SWCStringUtils.equals(itemCategory, "BI")) {
                    itemCategory = "BC";
                }

                String treeNodeName = treeNode.getText();
                // The number and unique code are resolved before the BS category is changed to
                // ATTBS, because getItemNumber and the data keys only know "BS".
                String itemNum = getItemNumber(dataMap, itemCategory, treeNodeName, treeNode);
                String itemUnicodeId = getItemUnicodeId(treeNodeId, treeNodeName);
                // A BS leaf directly under the group "0_@_BS" or "1_@_BS" is an attribute and is
                // stored as "ATTBS"; other BS leaves stay "BS".
                if (SWCStringUtils.equals(itemCategory, "BS") && (parentId.equals("0_@_BS") || parentId.equals("1_@_BS"))) {
                    itemCategory = "ATTBS";
                }
                vs.addRow(new Object[]{itemCategory, itemNum, treeNodeName, itemUnicodeId, treeNodeId});
                // The nodes just added are re-checked after the refresh so that the tree still
                // shows them as selected.
                checkNodeList.add(treeNode);
            }
        }
        model.batchCreateNewEntryRow("itemselectentry", vs);
        model.endInit();
        this.getView().updateView("itemselectentry");
        //选中对应的项目树节点
        if (CollectionUtils.isNotEmpty(checkNodeList)) {
            treeView.checkNodes(checkNodeList);
        }
    }

    private void removeCheckNode(int[] rows) {
        // The rows are read by index before removeColumn deletes them; the indices come straight
        // from the grid selection.
        DynamicObjectCollection selectDatas = this.getView().getModel().getEntryEntity("itemselectentry");
        List<String> removeCheckNodeList = new ArrayList<>(selectDatas.size());
        Map<String, TreeNode> nodeMap;
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheTreeNodeStr = (String) pageCache.get("tree", String.class);
        nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        for (int index : rows) {
            DynamicObject selectData = selectDatas.get(index);
            // A row's unique code is used as the tree node id, matching how addColumn and the
            // loaders copy the unique code into treenodeid.
            TreeNode treeNode = getTreeNodeByTreeId(nodeMap, selectData.getString("itemunicodeid"));
            if (treeNode != null) {
                removeCheckNodeList.add(treeNode.getId());
            }
        }
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        // Unchecking keeps the tree in step with the entry, so removed items can be checked and
        // added again.
        treeView.uncheckNodes(removeCheckNodeList);
    }

    /**
     * @Description : 根据项目名称获取项目对应的项目编号
     */
    private String getItemNumber(Map<String, Map<String, Map<String, Object>>> dataMap, String itemCategory, String treeNodeName, TreeNode treeNode) {
        // The category selects one bucket of the item data, and the tree-node text is the key
        // within that bucket.
        Map<String, Map<String, Object>> itemMap = null;
        if (SWCStringUtils.equals("SL", itemCategory)) {
            itemMap = dataMap.get("salaryitemkey");
        } else if (SWCStringUtils.equals("BS", itemCategory)) {
            String parentId = treeNode.getParentid();
            // BS items under an attribute group are looked up in "bsattitemkey"; all other BS
            // items are looked up in "bsitemkey".
            if (parentId.equals("0_@_BS") || parentId.equals("1_@_BS")) {
                itemMap = dataMap.get("bsattitemkey");
            } else {
                itemMap = dataMap.get("bsitemkey");
            }
        } else if (SWCStringUtils.equals("SP", itemCategory)) {
            itemMap = dataMap.get("spitemkey");
        } else if (SWCStringUtils.equals("AC", itemCategory)) {
            itemMap = dataMap.get("ackey");
        } else if (SWCStringUtils.equals("FT", itemCategory)) {
            itemMap = dataMap.get("ftitemkey");
        }
        // Categories without a bucket here, such as "BC", and names not found both yield an empty
        // number rather than null.
        if (itemMap == null) {
            return "";
        }
        Map<String, Object> nameMap = itemMap.get(treeNodeName);
        if (nameMap == null || nameMap.size() == 0) {
            return "";
        }
        String number = (String) nameMap.get("number");
        return SWCStringUtils.isEmpty(number) ? "" : number;
    }

    /**
     * @Description : 判断添加的节点是否存在
     */
    public boolean isExistTreeNode(String selectTreeNodeId) {
        // This is a linear scan over the entry's treenodeid column, repeated for each checked node
        // in addColumn.
        DynamicObjectCollection itemDatas = getModel().getEntryEntity("itemselectentry");
        for (DynamicObject itemData : itemDatas) {
            String treeNodeId = itemData.getString("treenodeid");
            if (SWCStringUtils.equals(treeNodeId, selectTreeNodeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @Description :根据树节点名称、项目id获取项目的唯一标识
     */
    public String getItemUnicodeId(String treeNodeId, String treeNodeName) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Map<String, String>> dataMap = (Map<String, Map<String, String>>) pageCache.get("simpleAllItemData", Map.class);
        if (SWCObjectUtils.isEmpty(dataMap)) {
            return "";
        }
        // Every category's name map is tried. The code is returned only if the name maps to
        // exactly this node id, so the result is either the node id itself or an empty string. For
        // example, a name mapped to "X" with node id "X" returns "X".
        for (Map.Entry<String, Map<String, String>> entry : dataMap.entrySet()) {
            Map<String, String> itemData = entry.getValue();
            String uniqueCode = itemData.get(treeNodeName);
            if (SWCStringUtils.equals(uniqueCode, treeNodeId)) {
                return uniqueCode;
            }
        }
        return "";
    }

    /**
     * @Description : 获取唯一码对应的树节点
     */
    public TreeNode getTreeNodeByTreeId(Map<String, TreeNode> nodeMap, String treeId) {
        // A fresh empty node is the result holder: it is filled only on a match, and callers test
        // for a non-empty id rather than for null.
        TreeNode treeNode = new TreeNode();
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            TreeNode value = entry.getValue();
            // Each top-level node is searched depth-first, and the search stops at the first root
            // under which a match was copied in.
            getSubTreeNode(treeNode, treeId, value);
            if (SWCStringUtils.isNotEmpty(treeNode.getId())) {
                return treeNode;
            }
        }
        return treeNode;
    }

    /**
     * @Description : 若树节点存在多层节点，则这儿可以递归不同的子节点获取对应的节点
     */
    public void getSubTreeNode(TreeNode treeNode, String treeId, TreeNode subTreeNode) {
        String subTreeId = subTreeNode.getId();
        // The traversal does not stop after a match, so if an id repeats within one subtree, the
        // last node visited is the one left copied.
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

    /**
     * @Description : 树节点赋值
     */
    public void copyTreeNode(TreeNode newTreeNode, TreeNode oldTreeNode) {
        // Fields are copied into the caller's holder node because getSubTreeNode returns nothing
        // and reports a match only through this object.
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

    /**
     * @Description : 移除列
     */
    public void removeColumn() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                    "CalResultTplAddItemPlugin_1", "swc-hsas-formplugin"));
            return;
        }
        // Tree checks are cleared first because removeCheckNode reads the selected rows by index,
        // and those rows would be gone or shifted after the delete.
        removeCheckNode(rows);
        // All selected rows are deleted in one call, so several rows can be removed at once,
        // unlike move-to.
        getModel().deleteEntryRows("itemselectentry", rows);
    }

    /**
     * @Description :将已选择的项目移动到指定的位置
     */
    public void openMoveToPage(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "CalResultTplAddItemPlugin_2", "swc-hsas-formplugin"));
            // Cancelling the operation keeps it from running with no valid row to move.
            args.setCancel(true);
            return;
        }
        // Move-to needs exactly one row, because moveToClosedEvent moves only the first selected
        // row.
        if (rows.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。",
                    "CalResultTplAddItemPlugin_3", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calitemmoveto");
        // The dialog is modal, and its result returns through closedCallBack with the action id
        // "movetoclosed".
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("移动到",
                "CalResultTplAddItemPlugin_5", "swc-hsas-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "movetoclosed"));
        this.getView().showForm(showParameter);

    }
}
