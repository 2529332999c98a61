/*
 * Builds a selection tree of salary items grouped by item type, payroll-person fields and
 * salary-file fields when the form's new data is created, and hands the chosen node's text back to
 * the parent form. Clicking a node stores its text in the page cache under "selectName" if the
 * node id starts with 'A', or an empty string otherwise. The "saveselect" operation reads that
 * value, returns it to the parent and closes the view, so a click has to come before saving for a
 * name to be returned. A Base64-serialized map of all nodes by id is kept under "tree" so click
 * handling can look nodes up, and the linked root list is kept under "rootnode".
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.approve.ApproveSettingService;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 审批设置新增节点时，选择数据的插件
 */
public class ApproveSelectValuePlugin extends SWCDataBaseEdit implements TreeNodeClickListener, TreeNodeCheckListener,
		SearchEnterListener {
	/**
	 * Page cache key for the text of the most recently clicked selectable node.
	 */
	private static final String SELECTNAME = "selectName";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		TreeView treeView;
		// The search box and tree are registered here so that search, treeNodeCheck and
		// treeNodeClick on this plugin receive their events.
		Search treeColumnSearch = this.getControl("treesearchap");
		treeColumnSearch.addEnterListener(this);
		treeView = this.getControl("treeviewap");
		treeView.addTreeNodeCheckListener(this);
		treeView.addTreeNodeClickListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		buildSelectValueTree();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		switch (key) {
		case "saveselect":
			// Returns whatever the last click stored, which is an empty string if that click was
			// on a grouping node.
			this.getView().returnDataToParent(getSelectName());
			this.getView().close();
			break;
		default:
			break;
		}
	}
	
	private String getSelectName() {
		return this.getView().getPageCache().get(SELECTNAME);
		
	}
	
	private void setSelectName(String selectName) {
		this.getView().getPageCache().put(SELECTNAME, selectName);
	}
	


	private void buildSelectValueTree() {

		TreeView treeView = this.getControl("treeviewap");
		// 添加节点
		buildApproveTreeNodes(treeView);

		// Filling the tree is not meant to count as an edit of the model, so the changed flag is
		// reset afterwards.
		this.getModel().setDataChanged(false);
	}

	private void buildApproveTreeNodes(TreeView treeView) {

		List<TreeNode> treeNodes = new ArrayList<>(10);
		List<TreeNode> nodeList;

		// 获取薪酬项目
		nodeList = assembleSalaryItemTreeNodeText();
		treeNodes.addAll(nodeList);
		// 获取人员信息
		nodeList = assemblePersonTreeNodeText();
		treeNodes.addAll(nodeList);
		// 获取薪资档案
		nodeList = assembleSalaryFileTreeNodeText();
		treeNodes.addAll(nodeList);
        // The three lists are joined into one flat list, and parent links are resolved later by
        // matching node ids.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 存储树结构
        Map<String, TreeNode> treeNodeMap = treeNodes.stream().collect(Collectors
            .toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        // This map is serialized before buildTreeHierarchy attaches children, so the cached copy
        // holds nodes without their child lists.
        pageCache.put("tree", SerializationUtils.serializeToBase64(treeNodeMap));
		List<TreeNode> rootNodes = buildTreeHierarchy(treeNodes, treeNodeMap);
        treeView.addNodes(rootNodes);
        // Unlike "tree", this copy is taken after linking, so it holds the full hierarchy.
        pageCache.put("rootnode", SerializationUtils.serializeToBase64(rootNodes));
	}

	/**
	 * Each salary-item row for the orgId passed by the opener becomes a leaf under its type group.
	 * For example, item 123 of type 7 gives leaf "A123" under "type_7", which sits under
	 * "hsbs_salaryitem". The data storage type is passed as the fourth TreeNode argument.
	 */
	private List<TreeNode> assembleSalaryItemTreeNodeText() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long orgId = (Long) ObjectConverter.convert(formShowParameter.getCustomParam("orgId"), Long.class, false);

		// 1.薪酬项目分组
		List<TreeNode> treeNodes = new ArrayList<TreeNode>(10);
		Map<Long, List<TreeNode>> salaryItemTreeNodeMap = new HashMap<Long, List<TreeNode>>(16);
		Map<Long, String> salaryItemTypeMap = new HashMap<Long, String>(16);
		DataSet salaryItem = ApproveSettingService.getSalaryItem(orgId);
		for (Row row : salaryItem) {
			Long salaryItemTypeId = row.getLong("salaryitemtypeid");
			// The type name is overwritten by each row of the same type, so the last row read
			// supplies it.
			salaryItemTypeMap.put(salaryItemTypeId, row.getString("salaryitemtypename"));
			List<TreeNode> leafTreeNodes = salaryItemTreeNodeMap.get(salaryItemTypeId);
			TreeNode leafNode = null;
			if (leafTreeNodes == null) {
				leafTreeNodes = new ArrayList<TreeNode>(10);
				salaryItemTreeNodeMap.put(salaryItemTypeId, leafTreeNodes);
			}
			leafNode = new TreeNode("type_" + salaryItemTypeId, "A" + row.getLong("id"), row.getString("name"),
					row.getString("datatype.storagetype"));
			leafNode.setLeaf(true);

			leafTreeNodes.add(leafNode);
		}
		// The iteration order of a HashMap is not defined, so the order of the type groups is not
		// fixed.
		salaryItemTreeNodeMap.forEach((typeId, leafNodes) -> {
			String salaryItemTypeName = salaryItemTypeMap.get(typeId);
			// 第二层节点
			TreeNode secondaryTreeNode = new TreeNode("hsbs_salaryitem", "type_" + typeId, salaryItemTypeName);
			treeNodes.add(secondaryTreeNode);
			// 添加叶子节点
			treeNodes.addAll(leafNodes);
		});

		// 第一层节点 薪酬项目
		String nodeText = ResManager.loadKDString("薪酬项目", "ApproveSettingPlugin_0", "swc-hsas-formplugin");
		// The top node is added last, but this does not matter because the hierarchy is linked by
		// id rather than by list position.
		TreeNode salaryItemNode = new TreeNode("", "hsbs_salaryitem", nodeText);
		treeNodes.add(salaryItemNode);

		return treeNodes;
	}

	private List<TreeNode> assemblePersonTreeNodeText() {

		List<TreeNode> treeNodes = new ArrayList<>(10);

		// 第一层节点 人员信息
		String nodeText = ResManager.loadKDString("计薪人员", "CalApproveBillTplEdit_29", "swc-hsas-formplugin");
		TreeNode personNode = new TreeNode("", "hsas_person", nodeText);
		treeNodes.add(personNode);

		// 第二层节点 人员信息中，具体字段
		TreeNode node1 = new TreeNode("hsas_person", "A001",
				ResManager.loadKDString("工号", "CalApproveBillTplEdit_16", "swc-hsas-formplugin"), "text");
		TreeNode node2 = new TreeNode("hsas_person", "A002",
				ResManager.loadKDString("姓名", "CalApproveBillTplEdit_17", "swc-hsas-formplugin"), "text");
		treeNodes.add(node1);
		treeNodes.add(node2);

		return treeNodes;
	}

	private List<TreeNode> assembleSalaryFileTreeNodeText() {

		List<TreeNode> treeNodes = new ArrayList<TreeNode>(10);

		// 第一层节点 人员薪资档案
		String nodeText = ResManager.loadKDString("人员薪资档案", "ApproveSettingPlugin_4", "swc-hsas-formplugin");
		TreeNode personNode = new TreeNode("", "hsbs_salarymfile", nodeText);
		treeNodes.add(personNode);

		// 第二层节点 薪资档案中，具体字段
		TreeNode node1 = new TreeNode("hsbs_salarymfile", "A0001",
				ResManager.loadKDString("档案编号", "CalApproveBillTplEdit_19", "swc-hsas-formplugin"), "text");
		treeNodes.add(node1);

		return treeNodes;
	}

	/**
	 * 构建树结构
	 */
	private List<TreeNode> buildTreeHierarchy(List<TreeNode> treeNodes, Map<String, TreeNode> nodeMap) {

		// A node whose parent id is not found in the map becomes a root with its parent id reset
		// to "", and this includes the three top nodes whose parent id is empty. Every other node
		// is added as a child of its parent.
		List<TreeNode> rootNodes = new ArrayList<>(10);
		TreeNode rootNode = new TreeNode();
		rootNode.setIsOpened(true);

		treeNodes.forEach(treeNode -> {
			TreeNode parentNode = nodeMap.get(treeNode.getParentid());
			if (parentNode == null) {
				treeNode.setParentid("");
				rootNodes.add(treeNode);
			} else {
				parentNode.addChild(treeNode);
			}
		});
		return rootNodes;
	}

    @SuppressWarnings("unchecked")
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // The nodes read back here were serialized before linking, so only their own fields such
        // as the text are used.
        String allTreeNodeStr = swcPageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>)SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        if (nodeMap != null && !nodeMap.isEmpty()) {
            TreeNode node = nodeMap.get(nodeId);
            // Only leaf ids begin with 'A' ("A"+item id, A001, A002, A0001), while group ids begin
            // with "type_", "hsbs_" or "hsas_". Clicking a group therefore clears the selection.
            if ('A' == nodeId.charAt(0)) {
                this.setSelectName(node.getText());
            } else {
            	this.setSelectName("");
            }
        }
    }

	/**
	 * Checkbox events are ignored, so the selection comes only from node clicks.
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {

	}


	@Override
	public void search(SearchEnterEvent searchEnterEvent) {

		String searchText = searchEnterEvent.getText();
		Search search = (Search) searchEnterEvent.getSource();

		String key = search.getKey();

		// Only the tree's own search box starts a tree search.
		if ("treesearchap".equals(key)) {
			ApproveSettingHelper.searchTreeNode(searchText, getView(), true);
		}
	}

}
