/*
 * Builds the column-selection tree that salary report display schemes offer: one first-level node
 * per item entity, then group nodes, then one leaf per item. buildItemTreeNode creates the
 * first-level nodes with buildItemFirstNodes and attaches each entity's items from itemMap under
 * them. getFinalNodeList then folds business-item nodes together when the attendance integration
 * parameter is on. Field values of disabled items are stored in the form's page cache. formView
 * must be set before a non-null itemMap is passed, because the cache write goes through it.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDisplaySchemeExtPlugin;
import kd.swc.hsas.business.salaryrpt.SalaryRptItemService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.AttBizItemtypeEnum;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.report.RptDisplayService;
import kd.swc.hsbp.business.report.RptTypeHelper;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * <p>薪酬报表列表项目字段基础处理</p>
 */
public abstract class SalaryReportSchemeBaseHandler implements ISalaryReportSchemeHandler {

    /**
     * Its page cache receives the DISABLEITEMIDS entry at the end of buildItemTreeNode.
     */
    protected IFormView formView;

    protected AbstractRptDisplayPlugin formPlugin;

    protected SalaryRptService salaryRptService;

    /**
     * 构建项目树
     *
     * @param itemMap    字段map数据
     * @param isDimItem  是否构建维度数据
     * @return 字段树节点数据
     */
    protected List<RptDisplayColumnEntity> buildItemTreeNode(Map<String, DynamicObjectCollection> itemMap, boolean isDimItem) {
        // 字段的列宽
        int defaultColWidth = RptDisplayService.getDefaultColWidth(this.getReportFormId());
        // Keys are entity codes; nodeList holds the same node objects as the map values, so
        // children attached later through firstNodeMap also appear in nodeList.
        Map<String, RptDisplayColumnEntity> firstNodeMap = buildItemFirstNodes(isDimItem, defaultColWidth);
        List<RptDisplayColumnEntity> nodeList = firstNodeMap.entrySet()
                .stream().map(obj -> obj.getValue()).collect(Collectors.toList());

        // With no item data only the empty first-level nodes are returned, and neither the
        // business-item regrouping nor the page cache write happens.
        if (itemMap == null) {
            return nodeList;
        }
        String disableStr = ResManager.loadKDString("（已禁用）", "SalaryReportSchemeBaseHandler_0", "swc-hsas-formplugin",
                new Object[0]);
        // 禁用项目ID集合
        Set<String> disableItemIds = Sets.newHashSetWithExpectedSize(16);
        // 项目树
        for (Map.Entry<String, DynamicObjectCollection> itemEntry : itemMap.entrySet()) {
            // 业务实体
            String entityCode = itemEntry.getKey();
            DynamicObjectCollection itemDyns = itemEntry.getValue();
            // Statistics tags get their nodes from SalaryRptItemService with no grouping, so the
            // prefix, duplicate filter and group maps below never apply to them.
            if ("hsbs_statisticstag".equals(entityCode)) {
                // 统计标签单独构建节点，不进行分组
                SalaryRptItemService.buildStatisticstagNodes(firstNodeMap, itemEntry, defaultColWidth);
                continue;
            }

            // 字段编码前缀
            String itemPre = SalaryRptItemTypeEnum.getCodeByEntityCode(entityCode) + "_";
            // 临时存放 第二级 明细字段数据
            List<RptDisplayColumnEntity> secondNodeList = Lists.newArrayListWithExpectedSize(itemDyns.size());
            // 临时存放 第二级 分组字段数据
            Map<Long, List<RptDisplayColumnEntity>> secondNodeMap = Maps.newLinkedHashMapWithExpectedSize(16);
            // 分组ID与分组名称
            Map<Long, String> secondNodeNameMap = new HashMap<>(16);
            // 过滤重复数据
            Set<Long> itemIdSet = new HashSet<>(16);

            // 薪资项目是否自动添加项目类型（扩展插件）
            boolean isAutoAddFlag = false;
            // Only salary items ask the extension plugin; every other entity keeps the flag false.
            if ("hsbs_salaryitem".equals(entityCode)) {
                isAutoAddFlag = this.isAutoAddSalaryItemType();
            }

            // 获取分组字段信息
            String itemGroupFieldCode = SalaryRptItemService.getItemGroupFieldCode(entityCode);
            // Path to the group's name property, read both for the secondary header and for the
            // group node's display name.
            String itemGroupName = itemGroupFieldCode + ".name";
            // 遍历项目
            for (DynamicObject itemDyn : itemDyns) {
                // The duplicate filter is rebuilt for each entity, so the same id may still appear
                // under two different entities; within one entity the first occurrence wins.
                Long id = itemDyn.getLong("id");

                // 过滤重复数据
                if (!itemIdSet.add(id)) {
                    continue;
                }

                // 构建字段子项
                RptDisplayColumnEntity itemNode = new RptDisplayColumnEntity();
                // 项目编码
                itemNode.setFieldValue(itemPre + id);
                // 项目名称（禁用的字段需要加上禁用标识）
                String enable = itemDyn.getString("enable");
                String fieldName = itemDyn.getString("name");
                // An enable value of "0" marks a disabled item: its name gets the localized
                // disabled suffix and its prefixed field value joins disableItemIds, which is
                // shared by all entities.
                if ("0".equals(enable)) {
                    fieldName += disableStr;
                    disableItemIds.add(itemNode.getFieldValue());
                }
                itemNode.setFieldName(fieldName);

                // 列宽
                this.setDefaultFieldValue(itemNode, defaultColWidth);
                // 字段类型
                itemNode.setFieldType((String) SalaryRptService.getRlsMap().get(itemDyn.getString("datatype.showtype")));

                // Dimension leaves are flagged through the isdimension custom parameter; their
                // field value keeps the plain prefix-plus-id form.
                if (isDimItem) {
                    // 维度
                    itemNode.addCustomParam("isdimension", "1");
                }

                // 项目类型自动添加
                if (isAutoAddFlag) {
                    // With auto-add on, each salary item column carries its group name as a
                    // secondary header.
                    itemNode.setSecondaryHeader(itemDyn.getString(itemGroupName));
                }

                // 根据是否有分组信息判断是否要构造树结构
                if (StringUtils.isEmpty(itemGroupFieldCode)) {
                    // An entity with no group field gets its items directly under the first-level
                    // node, with no middle level.
                    secondNodeList.add(itemNode);
                } else {

                    // Items with the same group id share one list; the linked map keeps groups in
                    // the order their first item was seen.
                    Long itemGroupId = itemDyn.getLong(itemGroupFieldCode);

                    // Every item of a group rewrites this entry, so the name read from the last
                    // item of the group is kept.
                    secondNodeNameMap.put(itemGroupId, itemDyn.getString(itemGroupName));

                    // 分类增加叶子字段
                    List<RptDisplayColumnEntity> thirdNodeList = secondNodeMap.get(itemGroupId);
                    if (thirdNodeList == null) {
                        thirdNodeList = Lists.newArrayListWithExpectedSize(10);
                        secondNodeMap.put(itemGroupId, thirdNodeList);
                    }
                    thirdNodeList.add(itemNode);
                }
            }

            // 构建第二层级（分类）字段
            secondNodeMap.forEach((secondNodeId, thirdNodeList) -> {
                // Group nodes are appended to secondNodeList, after any ungrouped leaves already
                // in it.
                RptDisplayColumnEntity secondNode = new RptDisplayColumnEntity();
                // 显示名称
                secondNode.setFieldName(secondNodeNameMap.get(secondNodeId));

                // 添加【第三层级字段】
                secondNode.setChildren(thirdNodeList);

                // 分类节点的fieldValue使用分组id，维度时加上text_type_前缀
                String fieldVal = String.valueOf(secondNodeId);
                // A dimension group id of 5 becomes field value "text_type_5", matching the
                // text_type_ prefix used on dimension first-level nodes.
                if (isDimItem) {
                    // 维度
                    secondNode.setFieldValue("text_type_" + fieldVal);
                    secondNode.addCustomParam("isdimension", "1");

                    // Attendance business item groups take their name and sign from
                    // AttBizItemtypeEnum, looked up by the group id as a string, instead of the
                    // group name and raw id.
                    if ("hsbs_attbizitem".equals(entityCode)) {
                        // 考勤业务项目按枚举取名称和标识
                        secondNode.setFieldName(AttBizItemtypeEnum.getDesc(fieldVal));
                        secondNode.setFieldValue("text_type_" + AttBizItemtypeEnum.getSign(fieldVal));
                    }
                } else {
                    // 非维度
                    secondNode.setFieldValue(fieldVal);

                    if ("hsbs_attbizitem".equals(entityCode)) {
                        // 考勤业务项目按枚举取名称和标识
                        secondNode.setFieldName(AttBizItemtypeEnum.getDesc(fieldVal));
                        // setDefaultFieldValue runs after this so the alias copies the final field
                        // value, sign included.
                        secondNode.setFieldValue(AttBizItemtypeEnum.getSign(fieldVal));
                    }
                }
                // 列宽
                this.setDefaultFieldValue(secondNode, defaultColWidth);

                // 添加【第二层级字段】下
                secondNodeList.add(secondNode);
            });

            // 添加【第二层级字段】到【第一层级】中
            RptDisplayColumnEntity itemTypeNode = firstNodeMap.get(entityCode);
            // Each entity code in itemMap must be a key of firstNodeMap, otherwise the lookup
            // gives null and setChildren fails.
            itemTypeNode.setChildren(secondNodeList);
        }

        List<RptDisplayColumnEntity> finalNodeList;
        // After regrouping, the disabled ids set is Base64-serialized into the page cache under
        // DISABLEITEMIDS, replacing any earlier value.
        finalNodeList = getFinalNodeList(defaultColWidth, nodeList);

        // 禁用项目ID集合 放入缓存
        this.formView.getPageCache().put("DISABLEITEMIDS", SerializationUtils.serializeToBase64(disableItemIds));

        return finalNodeList;
    }

    /**
     * <p> 考勤业务项目，业务项目按照接口整合进行处理 </p>
     * @param defaultColWidth   默认列宽
     * @param nodeList  nodeList
     * @return 处理后的节点列表
     */
    private List<RptDisplayColumnEntity> getFinalNodeList(int defaultColWidth, List<RptDisplayColumnEntity> nodeList) {
        List<RptDisplayColumnEntity> finalNodeList = new ArrayList<>(nodeList.size());
        List<RptDisplayColumnEntity> bizItemNodeList = new ArrayList<>(2);
        for (RptDisplayColumnEntity rptDisplayColumnEntity : nodeList) {
            String fieldValue = rptDisplayColumnEntity.getFieldValue();
            // The suffix checks also match dimension values such as "text_type_hsbs_bizitem".
            if ("hsbs_attbizitem".equals(fieldValue) || "hsbs_bizitem".equals(fieldValue) ||
                    fieldValue.endsWith("hsbs_attbizitem") || fieldValue.endsWith("hsbs_bizitem")) {
                // When the integration is on, each matched node goes into the one shared
                // bizItemNodeList and is replaced by a new wrapper node whose children is that
                // same list. Either entity order therefore ends with a single visible wrapper
                // holding both attendance and plain business items, because the attendance wrapper
                // is dropped below.
                if (isEnableWtcInte()) {
                    bizItemNodeList.add(rptDisplayColumnEntity);
                    RptDisplayColumnEntity itemTypeNode = new RptDisplayColumnEntity();
                    itemTypeNode.setFieldName(ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_13",
                            "swc-hsas-business", new Object[0]));
                    itemTypeNode.setAlignment("default");
                    itemTypeNode.setColumnWidth(defaultColWidth);
                    // For a dimension tree the wrapper's value becomes
                    // "text_type_hsbs_bizitem_all".
                    itemTypeNode.setFieldValue(fieldValue + "_all");
                    itemTypeNode.setFieldAlias(fieldValue + "_all");
                    itemTypeNode.setChildren(bizItemNodeList);
                    rptDisplayColumnEntity = itemTypeNode;
                }
                // Attendance business item nodes never stay at the top level; with the integration
                // off they are dropped outright, and the plain business item node stays as it is.
                if (("hsbs_attbizitem".equals(fieldValue) || fieldValue.endsWith("hsbs_attbizitem"))) {
                    continue;
                }
            }

            finalNodeList.add(rptDisplayColumnEntity);
        }
        return finalNodeList;
    }

    /**
     * Returns false unless an extension plugin is registered for the extension point.
     */
    private boolean isAutoAddSalaryItemType() {
        ISalaryDisplaySchemeExtPlugin defaultPlugin = new ISalaryDisplaySchemeExtPlugin() {
            @Override
            public boolean isAutoAddSalaryItemType() {
                return false;
            }
        };

        // 是否自动添加项目类型
        AtomicBoolean isAutoSum = new AtomicBoolean(false);
        // 创建扩展插件代理
        HRPluginProxy<ISalaryDisplaySchemeExtPlugin> hrPluginProxy = HRPlugInProxyFactory
                .create(defaultPlugin, ISalaryDisplaySchemeExtPlugin.class,
                        "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDisplaySchemeExtPlugin#isAutoAddSalaryItemType",
                        null);
        // The result stays false unless the proxy calls back with a replacement plugin.
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            // 使用扩展插件的结果
            isAutoSum.set(proxy.isAutoAddSalaryItemType());
            return null;
        });
        return isAutoSum.get();
    }

    /**
     * 一级节点设置
     *
     * @param isDimItem 是否构建维度数据
     * @param defaultColWidth 默认列宽
     * @return 实体编码与一级节点的映射
     */
    private Map<String, RptDisplayColumnEntity> buildItemFirstNodes(boolean isDimItem, int defaultColWidth) {
        // Insertion order follows getItemEntityToFieldMap and becomes the order of the top-level
        // columns.
        Map<String, RptDisplayColumnEntity> itemTypeNodeMap = Maps.newLinkedHashMapWithExpectedSize(4);
        for (Map.Entry<String, String> itemEntityEntry : SalaryRptItemService.getItemEntityToFieldMap()
                .entrySet()) {
            String entityCode = itemEntityEntry.getKey();
            // Dimension trees get no statistics tag node at all.
            if (isDimItem && "hsbs_statisticstag".equals(entityCode)) {
                // 维度树不包含统计标签
                continue;
            }
            // 获取实体
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityCode);
            // 一级科目节点
            RptDisplayColumnEntity itemTypeNode = new RptDisplayColumnEntity();
            // The dimension prefix keeps these values apart from the plain entity codes used in
            // the non-dimension tree.
            if (isDimItem) {
                itemTypeNode.setFieldValue("text_type_" + entityCode);
            } else {
                itemTypeNode.setFieldValue(entityCode);
            }
            // The node caption is the entity's display name from the metadata cache.
            itemTypeNode.setFieldName(dataEntityType.getDisplayName().toString());

            // Called after setFieldValue so the alias equals the prefixed value.
            this.setDefaultFieldValue(itemTypeNode, defaultColWidth);

            // 放入map
            itemTypeNodeMap.put(entityCode, itemTypeNode);
        }
        return itemTypeNodeMap;
    }

    /**
     * Copies the node's current field value into its alias, so callers must set the field value
     * first; later changes to the field value do not update the alias.
     */
    protected void setDefaultFieldValue(RptDisplayColumnEntity entity, int defaultColWidth) {
        entity.setAlignment("default");
        entity.setColumnWidth(defaultColWidth);
        entity.setFieldAlias(entity.getFieldValue());

    }

    /**
     * The permission entity comes from the report type registered for this report form.
     */
    protected String getReportPermEntityCode() {
        // 根据报表获取有权限的主实体
        RptTypeVo rptTypeVo = RptTypeHelper.querytRptTypeVo(this.getReportFormId());
        // A form with no registered report type yields null.
        if (rptTypeVo == null) {
            return null;
        }
        return rptTypeVo.getPermEntityNum();
    }

    /**
     * 功能描述：是否启用了一体化接口
     */
    private static boolean isEnableWtcInte() {
        // Salary parameter group "wtcinte" holds the integration switch and the attendance field
        // scheme.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        // 获取参数 是否启用 并且 考勤字段对接方案为方案一或方案二
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean) paramMap.get("enableWtcInte");
            // A missing scheme counts as scheme three, which leaves the integration off.
            Integer scheme = (Integer) paramMap.getOrDefault("scheme",
                    WtcInteCfgConstants.FIELD_SCHEME_THREE);
            // The result is true only when the switch is set and the scheme is one or two.
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme) ||
                    WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }

}
