/*
 * Rebuilds the item tree of a calculation-result template form each time the user presses Enter in
 * the search box. A search reads a cached item map from the page cache. Five loaders then turn its
 * fetch, salary, business, support and accumulator categories into top-level branches, filtered by
 * the search text and expanded only when text is given. The branches replace the whole tree in
 * that order. Tree nodes whose codes already appear in the selected-item entry are then checked
 * again. registerListener must run before any search can arrive, and the search reads the
 * "allItemData" cache entry without loading it first.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin that listens for the search control's Enter event. It keeps no fields, so all of its
 * state comes from the page cache and the form model.
 */
public class CalResultTplItemTreePlugin extends AbstractFormPlugin implements SearchEnterListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here ties the search box's Enter key to search below; without it the tree
        // would never be rebuilt.
        Search search = this.getView().getControl("treesearchap");
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The same text serves as the filter for every loader and as the switch that decides
        // whether nodes are expanded.
        String searchText = searchEnterEvent.getText();
        List<TreeNode> nodeItemList = null;
        Map<String, Map<String, Map<String, Object>>> dataMap;
        
        // 查询时才全部展开
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The cached map has three levels: category key (such as "ftitemkey" or "salaryitemkey")
        // to item key to the field map of one item. Every loader reads this one map instead of
        // querying the items again.
        dataMap = pageCache.get("allItemData", Map.class);
        
        // Nodes are expanded only for a non-empty search so that matches are visible at once; an
        // empty text rebuilds the tree collapsed.
        boolean isExpend = false;
        if (!SWCStringUtils.isEmpty(searchText)) {
            isExpend = true;
        }
        // loadFTTreeNodeList always returns a new ArrayList, so the following addAll calls can
        // append to it. The call order fixes the order of the top-level branches: FT, SL, BS, SP,
        // AC.
        nodeItemList = loadFTTreeNodeList(searchText, isExpend, dataMap);
        
        nodeItemList.addAll(loadSLItemChildNode(searchText, isExpend, dataMap));
        nodeItemList.addAll(loadBSTreeNodeList(searchText, isExpend, dataMap));
        nodeItemList.addAll(loadSPTreeNodeList(searchText, isExpend, dataMap));
        nodeItemList.addAll(loadACTreeNodeList(searchText, isExpend, dataMap));
        
        // When nothing matches, only the tip is shown and the tree keeps its previous nodes rather
        // than being emptied.
        if (ObjectUtils.isEmpty(nodeItemList)) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "CalResultTplItemTreePlugin_0",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        TreeView formulaTree = this.getView().getControl("treeviewap");
        // Clearing first stops the new branches from being added beside the old ones.
        formulaTree.deleteAllNodes();
        formulaTree.addNodes(nodeItemList);
        // 根据选择的进行勾选
        checkSelectedTreeNode(formulaTree, nodeItemList);
    }
    
    /**
     * Restores check marks after the rebuild, because the deleted nodes took their check state
     * with them. The helper receives the new node list and the set of itemunicodeid values taken
     * from the rows of "itemselectentry".
     */
    private void checkSelectedTreeNode(TreeView treeView, List<TreeNode> nodeList) {
        DynamicObjectCollection selectDatas = this.getView().getModel().getEntryEntity("itemselectentry");
        Set<String> uniqueCodeSet =
            selectDatas.stream().map(e -> e.getString("itemunicodeid")).collect(Collectors.toSet());
        List<TreeNode> checkNodeList = FormulaItemOrFuncTreeHelper.getCheckTreeNodeList(nodeList, uniqueCodeSet);
        // checkNodes is called only when the helper found at least one node to check.
        if (CollectionUtils.isNotEmpty(checkNodeList)) {
            treeView.checkNodes(checkNodeList);
        }
    }
    
    /**
     * 加载累加器
     */
    private List<TreeNode> loadACTreeNodeList(String name, boolean isExpend,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        // A null name loads every accumulator; any other value goes through the substring filter
        // in findItemByName.
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ackey"));
        } else {
            result = findItemByName(name, "ackey", dataMap);
        }
        if (result == null || result.size() == 0) {
            return new ArrayList<>(10);
        }
        // Each accumulator becomes a leaf whose parent id "_@_AC" equals the id of the category
        // node built below, which is how the two levels are linked.
        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> acc : result) {
            treeNodeList.add(
                    new TreeNode("_@_AC",
                            String.valueOf(acc.get("uniquecode")),
                            (String)acc.get("name")));
        }
        // 二级根节点
        List<TreeNode> nodeList = new ArrayList<>(10);
        // The category node is added only when it has children, so a search with no accumulator
        // match leaves out the whole AC branch.
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("",
                    "_@_AC",
                    ResManager.loadKDString("累加器-AC", "FormulaItemOrFuncTreeHelper_11",
                            "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 加载取数项目
     */
    private List<TreeNode> loadFTTreeNodeList(String name, boolean isExpend,
                                               Map<String, Map<String, Map<String, Object>>> dataMap) {
        // A null name loads every fetch item; any other value is filtered by findItemByName.
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ftitemkey"));
        } else {
            result = findItemByName(name, "ftitemkey", dataMap);
        }
        if (result == null || result.size() == 0) {
            return new ArrayList<>(10);
        }
        // The LinkedHashMap keeps group nodes in the order their groups are first seen, while the
        // HashMap collects the item nodes of each group. For example, items A(G1), B(G2), C(G1)
        // give groups G1 with [A, C] and G2 with [B].
        Map<String, List<TreeNode>> ftNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> ftGroupNodeMap = new LinkedHashMap<>(result.size());
        // 取数项目分组
        List<TreeNode> ftNodeList = null;
        String ftItemGroupNumber = null;
        for (Map<String, Object> ftItem : result) {
            ftItemGroupNumber = (String)ftItem.get("ftItemGroupNumber");
            ftNodeList = ftNodeMap.get(ftItemGroupNumber);
            if (ftNodeList == null) {
                ftNodeList = new ArrayList<>(10);
            }
            // The item's parent id is the group number plus "_@_FT", which is the same id the
            // group node gets below. For example, group "G1" gives "G1_@_FT".
            ftNodeList.add(new TreeNode(ftItemGroupNumber + "_@_" + "FT",
                    String.valueOf(ftItem.get("uniquecode")),
                    (String)ftItem.get("name")));
            ftNodeMap.put(ftItemGroupNumber, ftNodeList);
            // The group node takes its label from the first item seen in that group.
            if (!ftGroupNodeMap.containsKey(ftItemGroupNumber)) {
                ftGroupNodeMap.put(ftItemGroupNumber,
                        new TreeNode("_@_FT",
                                ftItemGroupNumber + "_@_" + "FT",
                                (String)ftItem.get("ftItemGroupName")));
            }
        }
        TreeNode ftGroupNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(ftGroupNodeMap.size());
        // Children are attached only after all items are grouped, so each group node receives its
        // complete list.
        for (Map.Entry<String, TreeNode> entry : ftGroupNodeMap.entrySet()) {
            ftGroupNode = entry.getValue();
            ftNodeList = ftNodeMap.get(entry.getKey());
            ftGroupNode.setChildren(ftNodeList);
            ftGroupNode.setExpend(isExpend);
            ftGroupNode.setIsOpened(isExpend);
            treeNodeList.add(ftGroupNode);
        }
        // 二级根节点
        List<TreeNode> nodeList = new ArrayList<>(10);
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("",
                    "_@_FT",
                    ResManager.loadKDString("取数项目-FT", "FormulaItemOrFuncTreeHelper_8",
                            "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 加载薪资项的薪资项类型树节点子节点数据
     */
    private List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,
                                               Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> childNodes = new ArrayList<>(10);
        List<Map<String, Object>> salaryItemList = null;
        // Here the test is for emptiness rather than null, so an empty search text loads every
        // salary item.
        if (SWCStringUtils.isEmpty(name)) {
            salaryItemList = FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey"));
        } else {
            salaryItemList = findItemByName(name, "salaryitemkey", dataMap);
        }
        if (salaryItemList == null || salaryItemList.size() == 0) {
            return childNodes;
        }
        // Salary items are grouped by item type in the same way as fetch items: the types keep the
        // order they are first seen, and the items are collected per type.
        Map<String, TreeNode> itemTypeNodeMap = new LinkedHashMap<>(salaryItemList.size());
        Map<String, List<TreeNode>> salaryItemNodeMap = new HashMap<>(16);
        List<TreeNode> treeNodeList = null;
        String itemTypeNum = null;
        for (Map<String, Object> map : salaryItemList) {
            itemTypeNum = (String)map.get("salaryitemtype_number");
            String itemTypeName = (String)map.get("salaryitemtype_name");
            treeNodeList = salaryItemNodeMap.get(itemTypeNum);
            if (treeNodeList == null) {
                treeNodeList = new ArrayList<>(10);
                salaryItemNodeMap.put(itemTypeNum, treeNodeList);
            }
            // The parent id is the type number plus "_@_SL", matching the id of the type node
            // created just below.
            treeNodeList.add(new TreeNode(itemTypeNum + "_@_" + "SL",
                    String.valueOf(map.get("uniquecode")),
                    (String)map.get("name")));

            if (!itemTypeNodeMap.containsKey(itemTypeNum)) {
                // The type node's parent id "SL" matches the id of the "SL" root built at the end,
                // and its label is the type name of the first item of that type.
                TreeNode itemTreeNode =
                        new TreeNode("SL", itemTypeNum + "_@_" + "SL", itemTypeName);
                itemTreeNode.setExpend(isExpend);
                itemTreeNode.setIsOpened(isExpend);
                itemTypeNodeMap.put(itemTypeNum, itemTreeNode);
            }
        }
        treeNodeList = new ArrayList<>(itemTypeNodeMap.size());
        TreeNode typeNode = null;
        for (Map.Entry<String, TreeNode> eachNode : itemTypeNodeMap.entrySet()) {
            typeNode = eachNode.getValue();
            // Children are set after grouping so that every type receives all of its items.
            typeNode.setChildren((salaryItemNodeMap.get(eachNode.getKey())));
            treeNodeList.add(typeNode);
        }
        if (!ObjectUtils.isEmpty(treeNodeList)) {
            TreeNode itemRoot =
                    new TreeNode("", "SL", ResManager.loadKDString("薪酬项目-SL",
                            "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business", new Object[0]));
            itemRoot.setChildren(treeNodeList);
            itemRoot.setExpend(isExpend);
            itemRoot.setIsOpened(isExpend);
            childNodes.add(itemRoot);
        }
        return childNodes;
    }

    /**
     * 加载业务项目
     */
    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
                                             Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Both lists start empty, so the size checks below work when integration is off and the
        // attendance list is never filled.
        List<Map<String, Object>> result = new ArrayList<>(0);
        List<Map<String, Object>> attResult = new ArrayList<>(0);
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
            // isEnableWtcInte reads the salary parameter on each call, so it is evaluated up to
            // three times per load.
            if (isEnableWtcInte()) {
                attResult = FormulaDataServiceHelper.mapToList(dataMap.get("bsattitemkey"));
            }
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "bsitemkey", dataMap);
            if (isEnableWtcInte()) {
                attResult = FormulaDataServiceHelper.findItemByName(name, "bsattitemkey", dataMap);
            }
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        // The branch is left out only when both lists are empty. If only attendance items match,
        // the root still appears, with an empty business sub-node.
        if (result.size() == 0 && attResult.size() == 0) {
            return nodeList;
        }
        // The root id "_@_ALL" is the parent id given to both sub-nodes built in the integration
        // branch.
        TreeNode node = new TreeNode("", "_@_ALL",
                ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3",
                        "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        List<TreeNode> bsNodeList = null;
        String bizTypNumber = null;
        // Business items are grouped by type whether or not integration is enabled. Only where the
        // resulting list is attached depends on the switch.
        List<TreeNode> treeNodeList = getTreeNodes(isExpend, result);
        if(isEnableWtcInte()) {
            // 业务项目、考勤业务项目分组
            List<TreeNode> childrenList = new ArrayList<>(10);
            TreeNode bizItemNode = new TreeNode("_@_ALL", "_@_BS",
                    ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_13",
                            "swc-hsas-business", new Object[0]));
            bizItemNode.setExpend(isExpend);
            bizItemNode.setIsOpened(isExpend);
            childrenList.add(bizItemNode);
            // The id "ATT_@_BS" equals the parent id that the "ATT_@_" prefix gives to the
            // attendance type nodes in getTreeNodeList.
            TreeNode attItemNode = new TreeNode("_@_ALL", "ATT_@_BS",
                    ResManager.loadKDString("考勤业务项目", "FormulaItemOrFuncTreeHelper_14",
                            "swc-hsas-business", new Object[0]));
            attItemNode.setExpend(isExpend);
            attItemNode.setIsOpened(isExpend);
            childrenList.add(attItemNode);
            node.setChildren(childrenList);
            bizItemNode.setChildren(treeNodeList);

            Map<String, List<TreeNode>> attBsNodeMap = new HashMap<>(result.size());
            Map<String, TreeNode> attBsTypeNodeMap = new LinkedHashMap<>(result.size());
            if(!ObjectUtils.isEmpty(attResult)) {
                for (Map<String, Object> bsItem : attResult) {
                    bizTypNumber = (String)bsItem.get("bizTypeNumber");
                    // The "ATT_@_" prefix makes each attendance type node hang under attItemNode
                    // instead of the business sub-node.
                    getTreeNodeList(attBsNodeMap, attBsTypeNodeMap, bizTypNumber, bsItem, "ATT_@_");
                }
            }
            TreeNode attTypeNode = null;
            List<TreeNode> attTreeNodeList = new ArrayList<>(attBsTypeNodeMap.size());
            // The type nodes are expanded with the same flag as the rest of the tree, and their
            // children are attached once all attendance items are grouped.
            for (Map.Entry<String, TreeNode> entry : attBsTypeNodeMap.entrySet()) {
                attTypeNode = entry.getValue();
                bsNodeList = attBsNodeMap.get(entry.getKey());
                attTypeNode.setChildren(bsNodeList);
                attTypeNode.setExpend(isExpend);
                attTypeNode.setIsOpened(isExpend);
                attTreeNodeList.add(attTypeNode);
            }
            attItemNode.setChildren(attTreeNodeList);
        } else {
            // Without integration there are no intermediate sub-nodes, so the business type nodes
            // become direct children of the root.
            node.setChildren(treeNodeList);
        }
        return nodeList;
    }

    @NotNull
    private static List<TreeNode> getTreeNodes(boolean isExpend, List<Map<String, Object>> result) {
        Map<String, List<TreeNode>> bsNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap<>(result.size());
        // 业务项目根据业务项目类型-》业务项目进行分组
        for (Map<String, Object> bsItem : result) {
            String bizTypNumber = (String)bsItem.get("bizTypeNumber");
            getTreeNodeList(bsNodeMap, bsTypeNodeMap, bizTypNumber, bsItem, "_@_");
        }
        TreeNode bsTypeNode = null;
        List<TreeNode> bsNodeList;
        List<TreeNode> treeNodeList = new ArrayList<>(bsTypeNodeMap.size());
        for (Map.Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
            bsTypeNode = entry.getValue();
            bsNodeList = bsNodeMap.get(entry.getKey());
            bsTypeNode.setChildren(bsNodeList);
            bsTypeNode.setExpend(isExpend);
            bsTypeNode.setIsOpened(isExpend);
            treeNodeList.add(bsTypeNode);
        }
        return treeNodeList;
    }

    // 已启用考勤集成且方案为一或二时才展示考勤业务项目
    private static boolean isEnableWtcInte() {
        // Reads the attendance-integration settings from the salary parameters.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        // A missing parameter map leaves the result false.
        if (paramMap != null) {
            Boolean wtcinte = (Boolean) paramMap.get("enableWtcInte");
            // A missing scheme defaults to scheme three, which fails the test below, so only
            // schemes one and two with the switch on return true.
            Integer scheme = (Integer) paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme)
                    || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }

    /**
     * Adds one business item to the two maps passed in. The item node is appended to its type's
     * list, and the type node is created the first time that type is seen, labelled with that
     * item's bizTypeName and given the parent id prefixKey plus "BS".
     */
    private static void getTreeNodeList(Map<String, List<TreeNode>> bsNodeMap, Map<String, TreeNode> bsTypeNodeMap,
                                        String bizTypNumber, Map<String, Object> bsItem, String prefixKey) {
        TreeNode bsNode = new TreeNode(bizTypNumber + "_@_" + "BS",
                String.valueOf(bsItem.get("uniquecode")),
                (String)bsItem.get("name"));
        // getOrDefault allocates a list on every call, but the new list is kept only for a type
        // seen for the first time; the put stores it, or stores the existing list again.
        List<TreeNode> bsNodeList = bsNodeMap.getOrDefault(bizTypNumber, new ArrayList<>(10));
        bsNodeList.add(bsNode);
        bsNodeMap.put(bizTypNumber, bsNodeList);
        if (!bsTypeNodeMap.containsKey(bizTypNumber)) {
            bsTypeNodeMap.put(bizTypNumber,
                    new TreeNode(prefixKey + "BS",
                            bizTypNumber + "_@_" + "BS",
                            (String)bsItem.get("bizTypeName")));
        }
    }

    /**
     * 加载支持项目
     */
    private List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,
                                              Map<String, Map<String, Map<String, Object>>> dataMap) {
        // A null name loads every support item; any other value is filtered by findItemByName.
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("spitemkey"));
        } else {
            result = findItemByName(name, "spitemkey", dataMap);
        }
        if (result == null || result.size() == 0) {
            return new ArrayList<>(10);
        }
        // Support items form a flat list of leaves under "_@_SP", like accumulators, with no
        // grouping level.
        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> spItem : result) {
            treeNodeList.add(new TreeNode("_@_SP",
                    String.valueOf(spItem.get("uniquecode")),
                    (String)spItem.get("name")));

        }
        // 二级根节点
        List<TreeNode> nodeList = new ArrayList<>(10);
        // The SP category node is added only when at least one support item remains.
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("",
                    "_@_SP",
                    ResManager.loadKDString("支持项目-SP", "FormulaItemOrFuncTreeHelper_5",
                            "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 根据名称查找对应项目
     */
    private List<Map<String, Object>> findItemByName(String name, String itemName,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Returns the items of one category whose item key or "number" field contains the text.
        // The match is a case-sensitive substring test; the "name" field is never searched. For
        // example, text "01" keeps an item under key "SP001" even if its number is "X".
        List<Map<String, Object>> filterItemsList = new ArrayList<>();
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        // A category missing from the cache yields an empty list, so the caller's loader leaves
        // out its branch.
        if(result == null) {
            return new ArrayList<>(0);
        }
        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            Map<String, Object> itemMap = entry.getValue();
            // An item with a null or empty field map can match only on its key, since it has no
            // number to test.
            if (itemMap == null || itemMap.size() == 0) {
                if (entry.getKey().contains(name)) {
                    filterItemsList.add(entry.getValue());
                }
                continue;
            }
            String number = (String)itemMap.get("number");
            // An item whose number is empty is skipped even when its key contains the text.
            if (SWCStringUtils.isNotEmpty(number)) {
                if (number.contains(name) || entry.getKey().contains(name)) {
                    filterItemsList.add(entry.getValue());
                }
            }
        }
        return filterItemsList;
    }
}
