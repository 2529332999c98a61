/*
 * Drives the formula editor's item tree and the float panel beside it. A click on an FT_ node, or
 * on a child of one, reads that node's fetch configuration through the page cache. It fills the
 * float panel with the candidate values the configuration points to: a source entity's field
 * values or an enum configuration's entry names. A double click builds a bracketed item reference
 * from the cached uniqueCodeRelMap and sends it to the formula editor control, and a value picked
 * in the float panel is sent back as a quoted string. Search rebuilds the whole tree from the
 * helper's loaders, choosing which node groups to load by the formula's usetype.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.formula.FormulaViewServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 公式-编辑项目树形列表
 */
public class FormulaItemTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final Log LOGGER = LogFactory.getLog(FormulaItemTreePlugin.class);
    /**
     * Control keys on this form: the item tree, the search box, the formula editor custom control
     * and the float panel custom control that lists candidate values.
     */
    private static final String ITEMTREEVIEW = "itemtreeview";
    private static final String SEARCHAP = "searchap";
    private static final String FORMULAEDITOR = "formulaeditor";
    private static final String FLOAT = "float";

    @Override
    public void registerListener(EventObject e) {
        // Both subscriptions are needed here; without them treeNodeClick, treeNodeDoubleClick and
        // search never receive events from the tree and the search box.
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        // 添加树节点click事件
        treeView.addTreeNodeClickListener(this);
        // 搜索框注册搜索事件监听
        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // Root nodes carry no parent id, so clicks on them are ignored.
        String parentId = (String) evt.getParentNodeId();
        if (SWCStringUtils.isEmpty(parentId)) {
            return;
        }

        // 只展示FT_树节点下的薪资项目
        boolean isFTNode = StringUtils.containsAny(parentId, "FT_");
        boolean isEntityItem = StringUtils.containsAny(nodeId, "FT_"); // 点中的节点是薪资项目大类
        // The float panel is only touched for FT_-related nodes; it is shown when showItem returns
        // values and hidden when the result is empty.
        if (isFTNode || isEntityItem) {
            List<String> showItemList = showItem(nodeId, parentId);
            if (!ObjectUtils.isEmpty(showItemList)) {
                // 显示
                this.getView().setVisible(Boolean.TRUE, new String[] {FLOAT});
                this.showFloat(showItemList);
            } else {
                // 隐藏
                this.getView().setVisible(Boolean.FALSE, new String[] {FLOAT});
            }
        }
    }

    /***
     *
     * @param nodeId
     *            当前节点id
     * @param parentId
     *            父级节点id
     */
    private List<Map<String, Object>> getItemValue(String nodeId, String parentId) {

        // Without a page id there is no page cache to read from, so an empty list is returned.
        String pageId = this.getView().getPageId();
        if (pageId == null) {
            return new ArrayList<>();
        }
        SWCPageCache pageCache = new SWCPageCache(getView());

        // Each cache entry is a one-element list wrapping the fetch-config rows; a hit is looked
        // up under the node id.
        List<Map<String, Object>> resultList = pageCache.get(nodeId, List.class);
        // 缓存不存在，则再取一次
        if (ObjectUtils.isEmpty(resultList)) {

            // 以父级id作为key
            DynamicObjectCollection dynamicObjects =
                FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode(nodeId);
            // On a miss the rows are fetched by the node's unique code, stored under the parent id
            // and read back from the cache under that same key.
            pageCache.put(parentId, Collections.singletonList(dynamicObjects));
            resultList = pageCache.get(parentId, List.class);
        }

        // 缓存中包装了一层列表，取出其中的取数配置
        resultList = (List<Map<String, Object>>) ((List<?>) resultList).get(0);

        return resultList;

    }

    /***
     * 点击展示项目
     * 
     * @param nodeId
     *            当前节点id
     * @param parentId
     *            父级节点id
     */
    private List<String> showItem(String nodeId, String parentId) {
        // Returns the distinct candidate values for the clicked node, gathered from its
        // fetch-config rows, and pushes them to the float panel.
        List<Map<String, Object>> itemList = getItemValue(nodeId, parentId);
        List<String> valueList = new ArrayList<>();
        if (ObjectUtils.isEmpty(itemList)) {
            return valueList;
        }
        // Values from every matching row pile up in one valueList, and the panel is refreshed
        // after each row, so an FT_ node shows the combined values of all its rows.
        for (Map<String, Object> itemMap : itemList) {
            // A row is used when its uniquecode equals the node id; when the node id itself
            // contains FT_, every row is used.
            if (!nodeId.equals(itemMap.get("uniquecode")) && !nodeId.contains("FT_")) {
                continue;
            }
            String srcType = (String)itemMap.get("srctype");// 取字段标识，然后定位字段显示
            String srcField = ((String)itemMap.get("srcfield")).trim();
            // Source type 0 stops the walk at once, type 1 reads an entity field, and type 2 reads
            // enum entry names; any other type adds nothing but still refreshes the panel.
            if (SWCStringUtils.equals(srcType, "0")) {// 手工录入
                return null; // 什么也不显示
            } else if (SWCStringUtils.equals(srcType, "1")) {// 实体
                Map<String, Object> srcentityMap = (Map<String, Object>)itemMap.get("srcentity");
                if (CollectionUtils.isEmpty(srcentityMap)) {
                    return null;
                }
                // The entity number comes from the nested srcentity map; the walk stops if that
                // map, the number or srcfield is empty.
                String srcEntity = (String)srcentityMap.get("number");

                String field = (String)itemMap.get("field");

                if (SWCStringUtils.isEmpty(srcEntity)) {// 实体为空
                    return null;
                }
                if (SWCStringUtils.isEmpty(srcField)) {// 字段为空
                    return null;
                }
                this.getEntityItemList(srcEntity, valueList, srcField, field);
            } else if (SWCStringUtils.equals(srcType, "2")) {// 枚举
                this.getEnumItemList(itemMap, valueList, "enumname");
            }
            // 展示
            showFloat(valueList);
        }
        return valueList;
    }

    /***
     * 描述 ：填充实体项
     *
     * @param srcEntity
     * @param valueList
     */
    private void getEntityItemList(String srcEntity, List<String> valueList, String srcField,
        String field) {
        // 支持字段校验，否则后续bd不存在的其他类型字段值QFilter的地方会报错。

        List<String> fiels = new ArrayList<>(10);
        // Queries the source entity for id, number, name and srcField, and appends each distinct
        // srcField value to valueList in first-seen order.
        SWCDataServiceHelper basehelper = new SWCDataServiceHelper(srcEntity);
        StringBuilder baseQueryField = new StringBuilder();
        baseQueryField.append("id,number,name");
        baseQueryField.append(", " + srcField); // 需要取字段以便后续取值。
        // 1 = 1 is an always-true starting filter, so the status and enable conditions can be
        // chained onto it with and().
        QFilter baseFilter = new QFilter("1", "=", 1);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcEntity);
        Map<String, IDataEntityProperty> allFieldsMap = mainEntityType.getAllFields();
        // Rows are limited to status C and enable 1 only when the entity has those fields as
        // stored columns; all field keys are collected so srcField can be checked before the
        // query.
        for (Map.Entry<String, IDataEntityProperty> entry : allFieldsMap.entrySet()) {
            // 数据状态字段值为可用/审核通过
            if (SWCStringUtils.equals(entry.getKey(), "status")
                && !entry.getValue().isDbIgnore()) {
                baseFilter.and(new QFilter("status", "=", "C"));
            }
            if (SWCStringUtils.equals(entry.getKey(), "enable")
                && !entry.getValue().isDbIgnore()) {
                baseFilter.and(new QFilter("enable", "=", "1"));
            }
            fiels.add(entry.getKey());
        }
        // If srcField is not a field of the entity, nothing is queried and valueList is left
        // unchanged.
        if (!fiels.contains(srcField)) {
            return;
        }

        DynamicObject[] baseResults = null;
        try {
            // A failed query is only logged; baseResults stays null and is then handled the same
            // way as an empty result.
            baseResults = basehelper.query(baseQueryField.toString(), new QFilter[] {baseFilter});
        } catch (Exception exception) {
            LOGGER.error("the meta is not exist.{}", srcEntity);
        }
        // An empty result adds one empty string, so the caller gets a non-empty list and the float
        // panel is shown with a single blank entry.
        if (ObjectUtils.isEmpty(baseResults)) {
            // 没查到
            valueList.add("");
            return;
        }
        for (DynamicObject obj : baseResults) {
            String srcFieldStr = StringUtils.EMPTY;
            try {
                // A row whose field can't be read is logged and skipped; the remaining rows are
                // still processed.
                srcFieldStr = obj.getString(srcField);
            } catch (Exception exception) {
                LOGGER.error("the meta {} is not exist {}", srcEntity, srcField);
                continue;
            }
            if (!valueList.contains(srcFieldStr)) {
                valueList.add(obj.getString(srcField));
            }
        }

    }

    /***
     * 
     * 描述 ：枚举项显示处理
     */
    private void getEnumItemList(Map<String, Object> itemMap, List<String> valueList,
        String srcfield) {
        // Loads the hsbs_enumconfig record whose id is the row's srcenum id and appends each
        // distinct value of the given entry field, which is enumname here.
        Map<String, Object> srcenumMap = (Map<String, Object>)itemMap.get("srcenum");
        Long srcenum = (Long)srcenumMap.get("id");
        SWCDataServiceHelper basehelper = new SWCDataServiceHelper("hsbs_enumconfig");
        String baseQueryField =
            "id,number,name,entryentity ,entryentity.enumname,entryentity.enumvalue";
        QFilter baseFilter = new QFilter("id", "=", srcenum);
        DynamicObject object = basehelper.queryOne(baseQueryField, new QFilter[] {baseFilter});
        DynamicObjectCollection objects = object.getDynamicObjectCollection("entryentity");
        // An enum with no entries sends an empty list to the float panel and leaves valueList
        // unchanged.
        if (ObjectUtils.isEmpty(objects)) {
            // 没查到枚举项
            this.showFloat(new ArrayList<>());
            return;
        }
        for (DynamicObject obj : objects) {
            if (!valueList.contains(obj.get(srcfield).toString())) {
                valueList.add(obj.get(srcfield).toString());
            }
        }
    }

    /**
     * Payload for the float control: a localized title, the value list and the itemlistflex DOM
     * id.
     */
    private void showFloat(List<String> valueList) {
        // 填充数据到浮动面板
        CustomControl floatControl = this.getView().getControl(FLOAT);
        Map<String, Object> data = new HashMap<>();
        // 加上页面标题
        data.put("title",
            ResManager.loadKDString("项目", "FormulaItemTreePlugin_0", "swc-hsas-formplugin"));
        data.put("listItem", valueList);
        data.put("treeDom", "itemlistflex");
        // date holds the current time in milliseconds, so each payload differs from the previous
        // one even when the list repeats.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        floatControl.setData(data);
    }

    /**
     * 树型双击事件，进入插入
     *
     * @param evt
     *            TreeNodeEvent
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String parentId = (String) evt.getParentNodeId();
        // As with single clicks, root nodes are ignored; only leaf items are inserted into the
        // formula.
        if(SWCStringUtils.isEmpty(parentId)){
            return;
        }
        //双击分类节点无处理
        if( nodeId.contains("_@_")){
            return;
        }
        //查看状态下，无法双击插入
        if (FormulaViewServiceHelper.isViewStatus(this.getModel(),this.getView())){
            return;
        }
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        SWCPageCache cache = new SWCPageCache(getView());
        // uniqueCodeRelMap maps node ids to display names; if it is not in the page cache, nothing
        // is inserted.
        Map<String, String> uniqueCodeRelMap = (Map<String, String>)cache.get("uniqueCodeRelMap", Map.class);
        if(uniqueCodeRelMap==null){
            return;
        }
        String name = uniqueCodeRelMap.get(nodeId);
        String itemName;
        // A BSP_ node under a BS parent becomes BS[parentName].[name]. Any other node takes its
        // prefix from the parent id: a parent A_@_B with name X gives B[X].
        if(nodeId.startsWith("BSP_") && parentId.startsWith("BS")){
            itemName = "BS[" + uniqueCodeRelMap.get(parentId) + "]." + "[" + name + ']';
        }
        else {
            itemName = getItemPrefix(parentId) + '[' + name + ']';
        }
        Map<String, String> data = new HashMap<>();
        data.put("method", "insertValue");
        // The reference is padded with a space on each side and sent to the editor with method
        // insertValue.
        data.put("value", " " + itemName + " ");
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);

    }

    /**
     * 节点前缀匹配
     *
     * @param parentId
     *            父级节点Id
     * @return String
     */
    private String getItemPrefix(String parentId) {
        // Returns the last _@_ segment, so A_@_B_@_C gives C. An id without _@_ splits into
        // itself, so the whole parent id becomes the prefix.
        String[] array = parentId.split("_@_");
        return array[array.length - 1];
    }

    /**
     * 搜索面板搜索事件
     *
     * @param arg
     *            SearchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent arg) {
        // Rebuilds the item tree from every item and function reachable from the current formula,
        // filtered by the search text.
        String searchText = arg.getText();
        // 获取公式或组成项实体对象
        DynamicObject formulaObj = (DynamicObject)this.getModel().getDataEntity();
        //获取所有的组成项和函数
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper
            .getAllItemAndFuncData(this.getView(), formulaObj);
        // An empty search text is passed to the loaders as null with expansion off, which reloads
        // the full tree collapsed; otherwise matches are expanded.
        boolean isExpend = true;
        if (SWCStringUtils.isEmpty(searchText)) {
            // 如果搜索框中内容为空，则不展开树节点
            searchText = null;
            isExpend = false;
        }
        // 分阶段定薪公式，除FT节点外只加载BS节点
        boolean isProrationFormula =
            SWCStringUtils.equals(formulaObj.getString("usetype"), "1");
        List<TreeNode> nodeItemList = FormulaItemOrFuncTreeHelper.loadFTTreeNodeList(searchText, isExpend, dataMap);
        if (isProrationFormula){
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(searchText,isExpend,dataMap));
        }else {
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(searchText, isExpend, dataMap));
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(searchText, isExpend, dataMap));
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSPTreeNodeList(searchText, isExpend, dataMap));
            // 薪资核算结果
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadACTreeNodeList(searchText, isExpend, dataMap));
        }
        // When no node matches, the existing tree is kept and only a tip is shown.
        if (ObjectUtils.isEmpty(nodeItemList)) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "FormulaItemTreePlugin_8", "swc-hsas-formplugin"));
            return;
        }
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        // 先将所有树节点清除，然后再添加
        treeView.deleteAllNodes();
        treeView.addNodes(nodeItemList);
    }

    /**
     * 自定义控件点击事件回调
     * 
     * @param e
     *            CustomEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Only events from the float panel, outside view status, reach the editor. The event name
        // becomes the editor method and the picked value is wrapped in double quotes, so A is sent
        // as "A".
        String key = e.getKey();
        // Method
        String name = e.getEventName();
        // value
        String args = e.getEventArgs();
        // 控件标识
        if (SWCStringUtils.equals(key, FLOAT) && !FormulaViewServiceHelper.isViewStatus(this.getModel(),this.getView())) {
            // 编辑区
            CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
            Map<String, String> data = new HashMap<>();
            data.put("method", name);
            // 选中的值加上引号插入
            data.put("value", "\"" + args + "\"");
            // 查看状态下设置为只读
            if (FormulaViewServiceHelper.isViewStatus(this.getModel(),this.getView())){
                data.put("method", "readOnly");
                data.put("readOnly","true");
            }
            data.put("date", String.valueOf(System.currentTimeMillis()));
            formulaeditor.setData(data);
        }

    }

}
