/*
 * Backs a dialog for picking items for a result check scheme: a tree lists salary items (SL) and
 * business items (BS) for the parent form's payroll group, and the entry grid itemselectentry
 * collects the chosen items. beforeBindData loads the item data once and caches it in the page
 * cache, together with the serialized tree. Later events read those caches instead of reloading:
 * tree search rebuilds the shown nodes from them, and addItem resolves checked node ids against
 * the cached tree, so both depend on binding having run first. Grid rows can be searched, removed
 * or moved through a modal dialog, and the save button hands all grid rows back to the parent
 * view.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.checkscheme.helper.ResultCheckSchemeHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Also listens to its own search boxes; the grid search and the tree search share one search
 * callback, which tells them apart by control key.
 */
public class ResultCheckSchemeSelectItemPlugin extends AbstractFormPlugin implements SearchEnterListener {

	/**
	 * Page-cache key for the Base64-serialized map of top-level tree nodes, written by
	 * initItemTree and read by addItem.
	 */
	public static final String CACHE_TREE = "tree";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Both search controls register this plugin, so search() must branch on the source key;
		// btnsave is wired for click().
		Search formSearch = this.getView().getControl("columnsearchap");
		formSearch.addEnterListener(this);
		Search treeSearch = this.getView().getControl("treesearchap");
		treeSearch.addEnterListener(this);

		this.addClickListeners("btnsave");
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);

		// The payroll group is read from the parent view's data entity, so this form expects a
		// parent whose entity has a payrollgroup field.
		DynamicObject payrollgroupObj = (DynamicObject) this.getView().getParentView().getModel().getDataEntity()
				.get("payrollgroup");
		ResultCheckSchemeHelper helper = new ResultCheckSchemeHelper();
		IDataModel model = this.getModel();
		Map<String, Map<String, Map<String, Object>>> dataMap = helper.getAllItemData(model, payrollgroupObj);

		this.initItemTree(dataMap);
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String optKey = formOperate.getOperateKey();

		// The move-to operation is handled before it executes so that a bad selection can cancel
		// it through args.setCancel; add and remove are handled in afterDoOperation instead.
		switch (optKey) {
		case "donothing_moveto":
			this.openMoveToPage(args);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		switch (args.getOperateKey()) {
		case "donothing_additem":
			this.addItem();
			break;
		case "donothing_removeitem":
			this.removeItem();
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
		case "btnsave":
			this.btnOkClickEvent();
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Only the callback registered by openMoveToPage is handled; other child forms closing are
		// ignored.
		switch (actionId) {
		case "movetoclosed":
			this.moveToClosedEvent(evt);
			break;
		default:
			break;
		}
	}

	@Override
	public void search(final SearchEnterEvent arg) {
		String searchText = arg.getText();
		Search search = (Search) arg.getSource();
		String key = search.getKey();
		// Text is passed on unchanged: tableSearch ignores empty text, while treeSearch rebuilds
		// the tree collapsed.
		if (SWCStringUtils.equals(key, "treesearchap")) {
			this.treeSearch(searchText);
		} else if (SWCStringUtils.equals(key, "columnsearchap")) {
			this.tableSearch(searchText);
		}
	}

	/**
	 * 点击确定按钮
	 */
	public void btnOkClickEvent() {
		DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
		// Saving with an empty grid is refused with a tip and the dialog stays open; otherwise the
		// whole entry collection goes back to the parent before the view closes.
		if (entryDatas == null || entryDatas.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先添加项目。", "ResultCheckSchemeEdit_7", "swc-hsas-formplugin"));
			return;
		}
		this.getView().returnDataToParent(entryDatas);
		this.getView().close();
	}

	/**
	 * 对明细项目搜索
	 *
	 * @param searchText
	 */
	private void tableSearch(final String searchText) {
		// Empty search text or an empty grid ends the search without any message.
		if (SWCStringUtils.isEmpty(searchText)) {
			return;
		}

		DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
		if (SWCObjectUtils.isEmpty(entryDatas)) {
			return;
		}

		EntryGrid grid = this.getView().getControl("itemselectentry");
		int[] selectRows = grid.getSelectRows();
		// matchLine holds zero-based row indexes in grid order, so its first element is the
		// topmost match and cycling runs downward.
		List<Integer> matchLine = this.getMatchColumn(entryDatas, searchText);

		// With no selected row or several selected rows there is no single position to continue
		// from, so the search starts at the first match.
		if (selectRows.length == 0 || selectRows.length > 1) {
			// 没有选中的；选中多行的
			if (matchLine.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "ResultCheckSchemeEdit_15",
						"swc-hsas-formplugin"));
			} else {
				// 定位第一行
				grid.selectRows(matchLine.get(0), true);
			}
			return;
		} else if (matchLine.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "ResultCheckSchemeEdit_15",
					"swc-hsas-formplugin"));
			return;
		} else if (matchLine.size() == 1) {
			// 只有一个
			grid.selectRows(matchLine.get(0), true);
			return;
		}

		// With one selected row and at least two matches the search cycles: for matches [2, 5, 9],
		// row 2 selects 5, row 5 selects 9, row 9 wraps to 2, and a selected row that is not a
		// match, such as 4, restarts at 2.
		if (this.isMatch(selectRows, matchLine)) {
			if (selectRows[0] == matchLine.get(0)) {
				// 定位下一个满足条件的行
				grid.selectRows(matchLine.get(1), true);
			} else if (selectRows[0] == matchLine.get(matchLine.size() - 1)) {
				// 定位到最后一个满足条件的行回到第一个
				grid.selectRows(matchLine.get(0), true);
			} else {
				// Reached only for a match that is neither first nor last, so i + 1 stays inside
				// the list.
				for (int i = 0; i < matchLine.size(); i++) {
					if ((int) matchLine.get(i) == selectRows[0]) {
						// 在集合中找到当前选中的行标记，定位下一个满足条件的行
						grid.selectRows(matchLine.get(i + 1), true);
						return;
					}
				}
			}

		} else {
			// 定位第一行
			grid.selectRows(matchLine.get(0), true);
		}

	}

	/**
	 * 获取匹配上的行集合
	 *
	 * @param entryDatas
	 * @param searchText
	 * @return
	 */
	public List<Integer> getMatchColumn(DynamicObjectCollection entryDatas, String searchText) {
		// Matching is a case-sensitive substring test on either item name or item number; the
		// collected indexes are entry positions, which are also the row indexes passed to
		// selectRows.
		List<Integer> matchLine = new ArrayList<>(10);
		int size = entryDatas.size();
		for (int i = 0; i < size; i++) {
			DynamicObject dataObj = entryDatas.get(i);

			String itemName = dataObj.getString("itemname");
			String itemNumber = dataObj.getString("itemnumber");
			if (itemName.contains(searchText) || itemNumber.contains(searchText)) {
				matchLine.add(i);
			}
		}

		return matchLine;
	}

	public boolean isMatch(int[] selectRows, List<Integer> matchLine) {
		// Only the first selected row is tested; tableSearch calls this only when exactly one row
		// is selected.
		int selectRow = selectRows[0];
		for (Integer index : matchLine) {
			if (selectRow == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 树形列表搜索
	 *
	 * @param searchText
	 */
	private void treeSearch(final String searchText) {
		List<TreeNode> nodeItemList = null;
		// 从缓存中获取数据,重新加载树形列表
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		// Works only on the item data cached by initItemTree, not on freshly loaded data.
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get("allItemData", Map.class);
		// A non-empty search expands every node so matches are visible; an empty search leaves the
		// tree collapsed.
		boolean isExpend = false;
		if (!SWCStringUtils.isEmpty(searchText)) {
			isExpend = true;
		}
		// 薪酬项目
		nodeItemList = this.loadSLItemChildNode(searchText, isExpend, dataMap);
		// 业务数据
		nodeItemList.addAll(this.loadBSTreeNodeList(searchText, isExpend, dataMap));

		// When nothing matches, the current tree is left as it is and only a tip is shown.
		if (ObjectUtils.isEmpty(nodeItemList)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("搜索已完成，未找到搜索项。", "ResultCheckSchemeEdit_6", "swc-hsas-formplugin"));
			return;
		}
		final TreeView treeView = this.getView().getControl("treeviewap");
		// The CACHE_TREE entry is not rewritten here, so addItem still resolves checked ids
		// against the tree built at bind time.
		treeView.deleteAllNodes();
		treeView.addNodes(nodeItemList);
	}

	/**
	 * 获取业务项目树根节点
	 *
	 * @param name
	 * @param isExpend
	 * @param dataMap
	 * @return
	 */
	private List<TreeNode> loadBSTreeNodeList(final String name, final boolean isExpend,
			final Map<String, Map<String, Map<String, Object>>> dataMap) {
		List<Map<String, Object>> result = null;
		// Only a null name loads the whole bsitemkey group; an empty string goes through
		// findItemByName, where every key contains it, so an empty search keeps entries with a
		// non-empty number and entries whose data map is empty.
		if (name == null) {
			result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
		} else {
			result = this.findItemByName(name, "bsitemkey", dataMap);
		}
		if (result == null || result.size() == 0) {
			return new ArrayList<>(10);
		}
		// Builds three levels: a root with id _@_BS, one group per bizTypeNumber with id
		// <bizTypeNumber>_@_BS and parent _@_BS, and leaves whose id is the item's uniquecode and
		// whose parent is their group id.
		Map<String, List<TreeNode>> bsNodeMap = new HashMap<>(result.size());
		// LinkedHashMap keeps the groups in the order in which each type's first item appears in
		// result.
		Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap<>(result.size());
		List<TreeNode> bsNodeList = null;
		String funcTypNumber = null;
		for (Map<String, Object> bsItem : result) {
			funcTypNumber = (String) bsItem.get("bizTypeNumber");
			bsNodeList = bsNodeMap.get(funcTypNumber);
			if (bsNodeList == null) {
				bsNodeList = new ArrayList<>(10);
			}
			bsNodeList.add(new TreeNode(funcTypNumber + "_@_" + "BS", String.valueOf(bsItem.get("uniquecode")),
					(String) bsItem.get("name")));
			bsNodeMap.put(funcTypNumber, bsNodeList);
			// Each group node is made from the first item of its type, so its caption is that
			// item's bizTypeName.
			if (!bsTypeNodeMap.containsKey(funcTypNumber)) {
				bsTypeNodeMap.put(funcTypNumber,
						new TreeNode("_@_BS", funcTypNumber + "_@_" + "BS", (String) bsItem.get("bizTypeName")));
			}
		}
		TreeNode bsTypeNode = null;
		List<TreeNode> treeNodeList = new ArrayList<>(bsTypeNodeMap.size());
		// Children are attached once grouping is complete; the expand flags set here apply to
		// group nodes only, and leaves keep their defaults.
		for (Map.Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
			bsTypeNode = entry.getValue();
			bsNodeList = bsNodeMap.get(entry.getKey());
			bsTypeNode.setChildren(bsNodeList);
			bsTypeNode.setExpend(isExpend);
			bsTypeNode.setIsOpened(isExpend);
			treeNodeList.add(bsTypeNode);
		}

		List<TreeNode> nodeList = new ArrayList<>(10);
		// The root is added only when at least one group exists, so a search with no business
		// matches adds no BS root.
		if (treeNodeList.size() > 0) {
			// 创建跟节点
			TreeNode node = new TreeNode("", "_@_BS",
					ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"));
			node.setChildren(treeNodeList);
			node.setExpend(isExpend);
			node.setIsOpened(isExpend);
			nodeList.add(node);
		}
		return nodeList;

	}

	/**
	 * 获取薪酬项目树根节点
	 *
	 * @param name
	 * @param isExpend
	 * @param dataMap
	 * @return
	 */
	private List<TreeNode> loadSLItemChildNode(final String name, final boolean isExpend,
			final Map<String, Map<String, Map<String, Object>>> dataMap) {
		List<TreeNode> childNodes = new ArrayList<>(10);
		List<Map<String, Object>> salaryItemList = null;
		// Unlike the BS method, an empty name here also loads the whole salaryitemkey group.
		if (SWCStringUtils.isEmpty(name)) {
			salaryItemList = FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey"));
		} else {
			salaryItemList = this.findItemByName(name, "salaryitemkey", dataMap);
		}
		if (salaryItemList == null || salaryItemList.size() == 0) {
			return childNodes;
		}
		// Same three-level shape as the BS tree, but the root id is SL, group ids are
		// <salaryitemtype_number>_@_SL with parent SL, and leaves are keyed by uniquecode.
		Map<String, TreeNode> itemTypeNodeMap = new LinkedHashMap<>(salaryItemList.size());
		Map<String, List<TreeNode>> salaryItemNodeMap = new HashMap<>(16);
		List<TreeNode> treeNodeList = null;

		// 找出所有薪酬项目子节点
		TreeNode itemTreeNode;
		String itemTypeNum = null;
		for (Map<String, Object> map : salaryItemList) {
			itemTypeNum = (String) map.get("salaryitemtype_number");
			String itemTypeName = (String) map.get("salaryitemtype_name");
			treeNodeList = salaryItemNodeMap.get(itemTypeNum);
			if (treeNodeList == null) {
				treeNodeList = new ArrayList<>(10);
				salaryItemNodeMap.put(itemTypeNum, treeNodeList);
			}
			treeNodeList.add(new TreeNode(itemTypeNum + "_@_" + "SL", String.valueOf(map.get("uniquecode")),
					(String) map.get("name")));
			// One group node per item type number, made from the first item seen of that type; it
			// gets its expand flags when created.
			if (!itemTypeNodeMap.containsKey(itemTypeNum)) {
				itemTreeNode = new TreeNode("SL", itemTypeNum + "_@_" + "SL", itemTypeName);
				itemTreeNode.setExpend(isExpend);
				itemTreeNode.setIsOpened(isExpend);
				itemTypeNodeMap.put(itemTypeNum, itemTreeNode);
			}

		}

		treeNodeList = new ArrayList<>(itemTypeNodeMap.size());
		TreeNode typeNode = null;
		for (Map.Entry<String, TreeNode> entry : itemTypeNodeMap.entrySet()) {
			typeNode = entry.getValue();
			typeNode.setChildren(salaryItemNodeMap.get(entry.getKey()));
			treeNodeList.add(typeNode);
		}
		if (ObjectUtils.isEmpty(treeNodeList)) {
			return childNodes;
		}
		// 薪酬项目主节点
		TreeNode itemRoot = new TreeNode("", "SL",
				ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"));
		itemRoot.setChildren(treeNodeList);
		itemRoot.setExpend(isExpend);
		itemRoot.setIsOpened(isExpend);
		childNodes.add(itemRoot);

		return childNodes;
	}

	private List<Map<String, Object>> findItemByName(final String name, final String itemName,
			final Map<String, Map<String, Map<String, Object>>> dataMap) {
		List<Map<String, Object>> filterItemsList = new ArrayList<>();
		// The group must exist in dataMap. Its keys are the values that getItemNumber and
		// getItemId look up by node text. An entry with no data matches on its key alone;
		// otherwise it needs a non-empty number, and the text must occur in that number or in the
		// key. Example: searching "Base" matches key "Base pay" or number "Base01", but an entry
		// whose number is empty is dropped even when its key matches.
		Map<String, Map<String, Object>> result = dataMap.get(itemName);
		for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
			Map<String, Object> itemMap = entry.getValue();
			if (itemMap == null || itemMap.size() == 0) {
				if (entry.getKey().contains(name)) {
					filterItemsList.add(entry.getValue());
				}
				continue;
			}
			String number = (String) itemMap.get("number");
			if (SWCStringUtils.isNotEmpty(number) && (number.contains(name) || entry.getKey().contains(name))) {
				filterItemsList.add(entry.getValue());
			}
		}
		return filterItemsList;
	}

	/**
	 * 删除项目明细
	 */
	public void removeItem() {
		EntryGrid entryGrid = this.getView().getControl("itemselectentry");
		int[] rows = entryGrid.getSelectRows();
		// All selected rows are deleted in one call; with nothing selected a tip is shown and the
		// model is not touched.
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选中一行再进行操作。", "ResultCheckSchemeEdit_5", "swc-hsas-formplugin"));
			return;
		}
		this.getModel().deleteEntryRows("itemselectentry", rows);
	}

	public void moveToClosedEvent(final ClosedCallBackEvent evt) {
		@SuppressWarnings("unchecked")
		Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
		// Closing the move dialog without confirming (no data, or a clickStatus other than ok)
		// leaves the grid unchanged.
		if (SWCObjectUtils.isEmpty(returnData)) {
			return;
		}
		String clickStatus = (String) returnData.get("clickStatus");
		if (!SWCStringUtils.equals("ok", clickStatus)) {
			return;
		}
		EntryGrid entryGrid = this.getView().getControl("itemselectentry");
		int[] rows = entryGrid.getSelectRows();
		// openMoveToPage opens the dialog only when exactly one row is selected, so rows[0] is
		// that row.
		int oldRow = rows[0];
		// rownumber is a 1-based position that must arrive as an Integer; it is made zero-based
		// and capped at the last index, so with 5 rows an entry of 8 becomes 7 and then 4.
		int newRow = (int) returnData.get("rownumber");
		newRow--;
		IDataModel model = this.getModel();
		DynamicObjectCollection datas = model.getEntryEntity("itemselectentry");
		int size = datas.size();
		if (newRow > size - 1) {
			newRow = size - 1;
		}
		// 选中行和新行一样,不做移动
		if (oldRow == newRow) {
			return;
		}
		// The row object is taken before deletion. After the delete, later rows shift up, so
		// inserting at newRow leaves the row at index newRow of the final list: moving A to
		// rownumber 3 in A B C D gives B C A D.
		DynamicObject oldObj = datas.get(oldRow);
		// 删除旧行
		model.deleteEntryRow("itemselectentry", oldRow);
		// 新增行
		model.createNewEntryRow("itemselectentry", newRow, oldObj);

		EntryGrid grid = this.getView().getControl("itemselectentry");
		// The moved row is selected again so that a further move or search continues from it.
		grid.selectRows(newRow, true);

	}

	/**
	 * 添加项目明细
	 */
	public void addItem() {

		TreeView treeView = this.getView().getControl("treeviewap");
		// Checked ids can include root and group nodes; the loop below keeps only leaves.
		List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();

		if (CollectionUtils.isEmpty(selectNodeIds)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选中数据。", "ResultCheckSchemeEdit_4", "swc-hsas-formplugin"));
			return;
		}

		SWCPageCache pageCache = new SWCPageCache(this.getView());
		// Nodes are resolved from the tree cached at bind time, not from what the tree view shows
		// now.
		String cacheTreeNodeStr = pageCache.get(CACHE_TREE, String.class);
		@SuppressWarnings("unchecked")
		Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils
				.deSerializeFromBase64(cacheTreeNodeStr);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get("allItemData", Map.class);

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are batch-created while the model is in init mode, which is why the grid is
		// refreshed explicitly with updateView after endInit.
		model.beginInit();
		// The order of these addField calls fixes the value order of each addRow below.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("itemcategory");
		vs.addField("itemnumber");
		vs.addField("itemname");
		vs.addField("itemunicodeid");
		vs.addField("treenodeid");
		vs.addField("itemid");
		for (String selectNodeId : selectNodeIds) {

			TreeNode treeNode = this.getTreeNodeByTreeId(nodeMap, selectNodeId);
			// An id missing from the cached tree yields a blank holder with no id and is skipped;
			// roots are skipped by their empty parent id, and groups because they have children.
			if (treeNode == null || SWCStringUtils.isEmpty(treeNode.getId())) {
				continue;
			}
			String parentId = treeNode.getParentid();
			if (SWCStringUtils.isEmpty(parentId)) {
				continue;
			}
			List<TreeNode> childTrees = treeNode.getChildren();
			if (childTrees != null && childTrees.size() > 0) {
				// 叶子节点才加入项目明细
				continue;
			}

			// An item already in the grid, matched by treenodeid, is not added again.
			if (this.isExistTreeNode(selectNodeId)) {
				continue;
			}

			String treeNodeId = treeNode.getId();
			// The category is the part of the node id before the first underscore, so the id must
			// contain '_'; an SI prefix becomes SL and BI becomes BC, so an id starting with SI_
			// yields category SL.
			String itemCategory = treeNodeId.substring(0, treeNodeId.indexOf('_'));
			if (SWCStringUtils.equals(itemCategory, "SI")) {
				itemCategory = "SL";
			} else if (SWCStringUtils.equals(itemCategory, "BI")) {
				itemCategory = "BC";
			}

			String treeNodeName = treeNode.getText();

			// Number and id are looked up by node text in the salaryitemkey or bsitemkey group;
			// any other category, including BC, gets empty strings.
			String itemNum = this.getItemNumber(dataMap, itemCategory, treeNodeName);

			String itemUnicodeId = this.getItemUnicodeId(treeNodeId, treeNodeName);

			String itemId = this.getItemId(dataMap, itemCategory, treeNodeName);
			vs.addRow(itemCategory, itemNum, treeNodeName, itemUnicodeId, treeNodeId, itemId);

		}
		model.batchCreateNewEntryRow("itemselectentry", vs);

		model.endInit();
		this.getView().updateView("itemselectentry");
	}

	/**
	 * 根据树节点获取项目唯一编码
	 *
	 * @param treeNodeId
	 * @param treeNodeName
	 * @return
	 */
	public String getItemUnicodeId(String treeNodeId, String treeNodeName) {
		// Scans each group of the simplified cache for an entry named treeNodeName whose unique
		// code equals the node id. The result is therefore treeNodeId itself, or an empty string
		// when the name is absent or maps to another code.
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> dataMap = pageCache.get("simpleAllItemData", Map.class);
		if (SWCObjectUtils.isEmpty(dataMap)) {
			return "";
		}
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
	 * 根据缓存中的项目数据获取项目id
	 *
	 * @param dataMap
	 * @param itemCategory
	 * @param treeNodeName
	 */
	public String getItemId(Map<String, Map<String, Map<String, Object>>> dataMap, String itemCategory,
			String treeNodeName) {
		Map<String, Map<String, Object>> itemMap = null;
		// Only the categories SL and BS have item maps. The id is turned into text by string
		// concatenation, so a found item with no id entry gives the text "null".
		if (SWCStringUtils.equals("SL", itemCategory)) {
			itemMap = dataMap.get("salaryitemkey");
		} else if (SWCStringUtils.equals("BS", itemCategory)) {
			itemMap = dataMap.get("bsitemkey");
		}
		if (itemMap == null) {
			return "";
		}
		Map<String, Object> nameMap = itemMap.get(treeNodeName);
		if (nameMap == null || nameMap.size() == 0) {
			return "";
		}
		return nameMap.get("id") + "";
	}

	/**
	 * 根据缓存中的项目获取项目编码
	 *
	 * @param dataMap
	 * @param itemCategory
	 * @param treeNodeName
	 * @return
	 */
	private String getItemNumber(Map<String, Map<String, Map<String, Object>>> dataMap, String itemCategory,
			String treeNodeName) {
		Map<String, Map<String, Object>> itemMap = null;
		if (SWCStringUtils.equals("SL", itemCategory)) {
			itemMap = dataMap.get("salaryitemkey");
		} else if (SWCStringUtils.equals("BS", itemCategory)) {
			itemMap = dataMap.get("bsitemkey");
		}
		if (itemMap == null) {
			return "";
		}
		Map<String, Object> nameMap = itemMap.get(treeNodeName);
		if (nameMap == null || nameMap.size() == 0) {
			return "";
		}
		// A missing or empty number is returned as an empty string.
		String number = (String) nameMap.get("number");
		return SWCStringUtils.isEmpty(number) ? "" : number;
	}

	/**
	 * 判断节点是否存在项目明细列表中
	 *
	 * @param selectTreeNodeId
	 * @return
	 */
	public boolean isExistTreeNode(String selectTreeNodeId) {
		DynamicObjectCollection itemDatas = this.getModel().getEntryEntity("itemselectentry");
		// Linear scan of the grid rows, comparing the treenodeid that addItem stores for each row.
		for (DynamicObject itemData : itemDatas) {
			String treeNodeId = itemData.getString("treenodeid");
			if (SWCStringUtils.equals(treeNodeId, selectTreeNodeId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 通过树id获取对应的节点
	 *
	 * @param nodeMap
	 * @param treeId
	 */
	public TreeNode getTreeNodeByTreeId(Map<String, TreeNode> nodeMap, String treeId) {
		// Searches each cached top-level node in turn and stops at the first whose subtree filled
		// the holder; when no node has the id, the blank holder is returned and callers test its
		// empty id.
		TreeNode treeNode = new TreeNode();
		for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
			TreeNode value = entry.getValue();
			this.getSubTreeNode(treeNode, treeId, value);
			if (SWCStringUtils.isNotEmpty(treeNode.getId())) {
				return treeNode;
			}
		}
		return treeNode;
	}

	/**
	 * 获取子节点中对应id的节点
	 *
	 * @param treeNode
	 * @param treeId
	 * @param subTreeNode
	 */
	public void getSubTreeNode(TreeNode treeNode, String treeId, TreeNode subTreeNode) {
		String subTreeId = subTreeNode.getId();

		// Depth-first search that copies a match into the caller's holder instead of returning it.
		// The walk does not stop at a match, so if an id occurs twice in one subtree the last
		// match visited wins; a matching node's own children are not searched.
		if (SWCStringUtils.equals(treeId, subTreeId)) {
			// 找到节点
			this.copyTreeNode(treeNode, subTreeNode);
		} else {
			// 继续递归查找
			List<TreeNode> childTrees = subTreeNode.getChildren();
			if (childTrees != null && childTrees.size() > 0) {
				for (TreeNode childTree : childTrees) {
					this.getSubTreeNode(treeNode, treeId, childTree);
				}
			}
		}
	}

	/**
	 * 复制节点内容
	 *
	 * @param newTreeNode
	 * @param oldTreeNode
	 */
	public void copyTreeNode(TreeNode newTreeNode, TreeNode oldTreeNode) {
		// Copies each property onto the holder, so getId, getParentid, getText and getChildren on
		// it answer like the matched node.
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
	 * 打开移动到界面
	 *
	 * @param args
	 */
	public void openMoveToPage(final BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = this.getView().getControl("itemselectentry");
		int[] rows = entryGrid.getSelectRows();
		// Exactly one selected row is required, otherwise the operation is cancelled; this keeps
		// moveToClosedEvent's use of the first selected row valid.
		if (rows == null || rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ResultCheckSchemeEdit_1",
					"swc-hsas-formplugin"));
			args.setCancel(true);
			return;
		}
		if (rows.length != 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能选择一条记录。", "ResultCheckSchemeEdit_2", "swc-hsas-formplugin"));
			args.setCancel(true);
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_calitemmoveto");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.setCaption(
				ResManager.loadKDString("移动到", "ResultCheckSchemeEdit_3", "swc-hsas-formplugin"));
		// The action id movetoclosed routes the dialog's close back through closedCallBack to
		// moveToClosedEvent.
		showParameter.setCloseCallBack(new CloseCallBack(this, "movetoclosed"));
		this.getView().showForm(showParameter);

	}

	/**
	 * 初始化基础数据
	 */
	private void initItemTree(Map<String, Map<String, Map<String, Object>>> dataMap) {

		final TreeView treeView = this.getView().getControl("treeviewap");
		// The initial tree is built by the shared helper builders with no name filter and with
		// nodes collapsed.
		List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap);
		// 业务数据
		list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeListWithoutAttBizItem(null, false, dataMap));
		treeView.deleteAllNodes();
		treeView.addNodes(list);

		// 缓存树数据,项目数据
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		// Only top-level nodes are keyed by id, and deeper nodes are reached through their
		// children during addItem's search; on a duplicate id the later node replaces the earlier
		// one.
		Map<String, TreeNode> treeNodeMap = list.stream()
				.collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
		// The tree is stored as a Base64 string for addItem to deserialize; the raw item data and
		// its simplified form are cached for treeSearch, addItem and getItemUnicodeId.
		pageCache.put(CACHE_TREE, SerializationUtils.serializeToBase64(treeNodeMap));
		pageCache.put("allItemData", dataMap);
		Map<String, Map<String, String>> simpleDataMap = this.rebuildData(dataMap);
		pageCache.put("simpleAllItemData", simpleDataMap);
	}

	/**
	 * 简化数据,只保留项目名称与唯一编码的对应关系
	 *
	 * @param dataMap
	 * @return
	 */
	private Map<String, Map<String, String>> rebuildData(final Map<String, Map<String, Map<String, Object>>> dataMap) {
		// Empty input gives null rather than an empty map.
		if (dataMap == null || dataMap.size() == 0) {
			return null;
		}
		Map<String, Map<String, String>> retMap = Maps.newHashMapWithExpectedSize(16);
		for (Map.Entry<String, Map<String, Map<String, Object>>> entry : dataMap.entrySet()) {
			String key = entry.getKey();
			Map<String, Map<String, Object>> value = entry.getValue();
			Map<String, String> innerMap = new HashMap<>(16);
			// Each group becomes a map from item key to uniquecode; every inner value must be
			// non-null, since get is called on it directly.
			for (Map.Entry<String, Map<String, Object>> innerEntry : value.entrySet()) {
				String innerKey = innerEntry.getKey();
				Map<String, Object> innerValue = innerEntry.getValue();
				String uniqueCode = (String) innerValue.get("uniquecode");
				innerMap.put(innerKey, uniqueCode);
				// The single id entry is overwritten on every pass, so it ends up holding the id
				// of whichever item the map's iteration visits last.
				innerMap.put("id", innerValue.get("id") + "");
			}
			retMap.put(key, innerMap);
		}
		return retMap;
	}
}
