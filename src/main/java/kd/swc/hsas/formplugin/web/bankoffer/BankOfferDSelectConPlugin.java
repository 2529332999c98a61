/*
 * Dialog that shows a tree of query fields from two query entities and returns the leaf the user
 * picks. When new data is created, each entity gets a top node with an empty parent id. Its join
 * entities become group nodes, and each select field becomes a leaf, placed under the first join
 * entity whose name its alias starts with, otherwise under the entity node. All nodes are cached
 * by id under "tree". Clicking a leaf caches it under "selectField", and clicking any other node
 * clears that key. OK then reads the cached leaf, climbs the cached map to its top node, and
 * returns the field id, text and top node id.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资银行发放文件 选值(下拉选择类型)
 *
 */
public class BankOfferDSelectConPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //节点搜索
        Search treeColumnSearch = this.getView().getControl("treesearchap");
        treeColumnSearch.addEnterListener(this);

        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addTreeNodeCheckListener(this);
        treeView.addTreeNodeClickListener(this);

        //主界面操作按钮监听
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        this.buildSelectValueTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();

        switch (sControl.getKey()) {
            case "btnok":
                // The key is blank when nothing was clicked or the last click hit a non-leaf node;
                // the dialog then closes without returning data.
                String nodeStr = this.getView().getPageCache().get("selectField");
                if (StringUtils.isBlank(nodeStr)){
                    getView().close();
                    return;
                }
                TreeNode node = (TreeNode) SerializationUtils.deSerializeFromBase64(nodeStr);
                TreeNode rootNode = this.getSelectRootNode(node);
                Map<String, String> selectMap = new HashMap<>(16);
                selectMap.put("fieldselect", node.getId());
                selectMap.put("fieldvalue", node.getText());
                // rootNode is null when the leaf's parent id is not in the cached map, and then an
                // empty string is returned as the query table.
                selectMap.put("fieldquerytable", rootNode == null ? "" : rootNode.getId());
                getView().returnDataToParent(selectMap);
                getView().close();
                break;

            default:
                break;
        }
    }



    /**
     * 构建选值字段树
     */
    private void buildSelectValueTree() {

        TreeView treeView = this.getView().getControl("treeviewap");
        this.buildApproveTreeNodes(treeView);
        IDataModel model = this.getModel();
        // Marks the model as unchanged once the tree has been filled in.
        model.setDataChanged(false);
    }


    /**
     * 构建字段树
     *   ------(发放明细)
     *           -------TreeNode(发放明细查询字段)
     *   ------(人员信息)
     *           -------TreeNode(人员信息查询字段)
     * @param treeView
     */
    private void buildApproveTreeNodes(TreeView treeView) {
        // 取发放明细查询字段
        final QueryEntityType dataEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_bankofferexport");
        List<TreeNode> treeNodes = new ArrayList<>(10);
        // Each top node has an empty parent id and uses the entity name as its id.
        // getSelectRootNode relies on the empty parent id to know where to stop climbing.
        TreeNode payDetailNode = new TreeNode("", dataEntityType.getName(),
                ResManager.loadKDString("发放明细", "BankOfferTpl_13", "swc-hsas-formplugin", new Object[0]));
        payDetailNode.setIsOpened(true);
        treeNodes.add(payDetailNode);

        List<TreeNode> payDetailNodes = this.assemblePayDetailTreeNodeText(dataEntityType, payDetailNode);
        treeNodes.addAll(payDetailNodes);

        final QueryEntityType detailPersonEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_bankofferexport_person");
        TreeNode detailPersonNode = new TreeNode("", detailPersonEntityType.getName(),
                ResManager.loadKDString("人员信息", "BankOfferTpl_24", "swc-hsas-formplugin", new Object[0]));
        detailPersonNode.setIsOpened(true);
        treeNodes.add(detailPersonNode);
        List<TreeNode> detailPersonNodes = this.assemblePayDetailTreeNodeText(detailPersonEntityType, detailPersonNode);
        treeNodes.addAll(detailPersonNodes);

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // On duplicate ids the later node wins. The map is serialized before buildTreeHierarchy
        // links children, so the cached copies carry parent ids but no child lists.
        Map<String, TreeNode> treeNodeMap = treeNodes.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(),  (entity1, entity2) -> entity2));
        pageCache.put("tree", SerializationUtils.serializeToBase64(treeNodeMap));
        List<TreeNode> rootNodes = this.buildTreeHierarchy(treeNodes, treeNodeMap);
        // 加入树的相应节点
        treeView.addNodes(rootNodes);
        pageCache.put("rootnode", SerializationUtils.serializeToBase64(rootNodes));
    }

    /**
     * 装配 字段节点
     *
     * @param dataEntityType 要装配的查询实体
     * @param parentNode
     */
    private List<TreeNode> assemblePayDetailTreeNodeText(QueryEntityType dataEntityType, TreeNode parentNode) {
        List<TreeNode> treeNodes = new ArrayList<>(10);
        // Each join entity becomes a group node whose id is the join entity name. Leaves are
        // matched against these names below.
        final List<JoinEntity> joinEntity = dataEntityType.getJoinEntitys();
        List<String> entityList = new ArrayList<>(10);
        for (JoinEntity entity : joinEntity) {
            // 子表集合作为父节点
            TreeNode node = new TreeNode(parentNode.getId(),  entity.getEntityName(), entity.getDisplayName());
            treeNodes.add(node);
            entityList.add(entity.getEntityName());
        }
        final List<QuerySelectField> selectFields = dataEntityType.getSelectFields();
        for (QuerySelectField selectField : selectFields) {
            // 别名
            String alias = selectField.getAlias();
            // The first join entity name that prefixes the alias is used, in join-entity order.
            // For example, with a join entity "x", the alias "x_name" goes under "x", while the
            // alias "y_code" falls back to the entity node's id.
            String key = entityList.stream().filter(alias::startsWith).findFirst().orElseGet(parentNode::getId);
            // 字段节点
            TreeNode node = new TreeNode(key, alias, selectField.getDisplayName());
            // Only leaf nodes are stored as a selection by treeNodeClick, so group and entity
            // nodes can never be returned.
            node.setLeaf(true);
            treeNodes.add(node);
        }
        return treeNodes;
    }

    /**
     * 构建树层级
     * @param comparedTreeNodes
     * @param comparedTreeNodeMap
     */
    private List<TreeNode> buildTreeHierarchy(List<TreeNode> comparedTreeNodes, Map<String, TreeNode> comparedTreeNodeMap) {
        List<TreeNode> rootNodes = new ArrayList<>(10);
        TreeNode rootNode = new TreeNode();
        rootNode.setIsOpened(true);
        comparedTreeNodes.forEach(treeNode -> {
            // The map holds the same instances as the list, so addChild here links the real nodes
            // into the returned trees.
            TreeNode parentNode = comparedTreeNodeMap.get(treeNode.getParentid());
            // The entity nodes have parent id "", which is not a key in the map, so they become
            // the roots. Any other node whose parent is missing is also promoted to a root, with
            // its parent id reset to "".
            if (parentNode == null) {
                treeNode.setParentid("");
                rootNodes.add(treeNode);
            } else {
                parentNode.addChild(treeNode);
            }
        });
        return rootNodes;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();

        // 缓存获取 所有树节点
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        String allTreeNodeStr = (String) swcPageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        // Without a cached tree, the click leaves the current selection untouched.
        if (nodeMap == null || nodeMap.isEmpty()) {
            return;
        }
        TreeNode node = nodeMap.get(nodeId);
        // Putting null for a non-leaf clears any earlier leaf selection, so OK will close without
        // returning a stale field.
        if (node.isLeaf()) {
            getView().getPageCache().put("selectField", SerializationUtils.serializeToBase64(node));
        } else {
            getView().getPageCache().put("selectField", null);
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

    /**
     * 搜索字段树节点
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        Search search =(Search)searchEnterEvent.getSource();
        String key = search.getKey();
        if("treesearchap".equals(key)){
            ApproveSettingHelper.searchTreeNode(searchText, this.getView(), true);
        }
    }

    // <editor-fold desc="字段树节点选择相关方法">
    /**
     * 得到选择字段的所属根节点
     */
    private TreeNode getSelectRootNode(TreeNode node) {
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        String allTreeNodeStr = swcPageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>)SerializationUtils.deSerializeFromBase64(allTreeNodeStr);


        // The climb starts at the leaf's parent and stops at the first node with an empty parent
        // id. For a leaf under join group "x" under entity node "E", "x" has parent "E", so the
        // loop moves to "E", whose parent id is "", and returns "E". A leaf directly under "E"
        // returns "E" without looping.
        TreeNode treeNode = nodeMap.get(node.getParentid());
        // 得到根节点
        while(treeNode != null && SWCStringUtils.isNotEmpty(treeNode.getParentid())){
            treeNode = nodeMap.get(treeNode.getParentid());
        }
        return treeNode;
    }
    // </editor-fold>
}
