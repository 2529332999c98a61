/*
 * Imports item-qualification-group configuration rows for salary files, 500 rows per batch. save
 * skips rows that already carry parse errors and collects salary file numbers and group names from
 * the rest. It then loads three maps: permitted current salary files keyed by number, their
 * current configurations keyed by salary file id, and audited current groups keyed by name. After
 * the framework helpers convert and filter the rows, verifyAddOrUpdateImport checks each row
 * against those maps and picks an operation. dealImportableData then either saves the row or
 * writes a new history version.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataConvert2DyObj;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 薪资档案-项目资格组批量导入数据 多BO
 *
 */
public class ItemGroupMultiBoBatchImportPlugin extends BatchImportPlugin {

    /**
     * Used only in dealImportableData, to record the id and boid of each generated history
     * version.
     */
    private static final Log LOGGER = LogFactory.getLog(ItemGroupMultiBoBatchImportPlugin.class);

    /**
     * 适用范围  通用
     */
    private static final String ARAREA_TYPE_COMMON = "1";
    /**
     * 适用范围  指定
     */
    private static final String ARAREA_TYPE_APPOINT = "2";
    /**
     * 配置方式 - 不限类别
     */
    private static final String TYPE_NOT_LIMIT = "0";
    /**
     * 更新类型-全量更新
     */
    private static final String IMPORT_TYPE_NEW = "new";

    /**
     * 导入数据类型，option的key
     */
    private static final String IMPORTTYPE = "importtype";

    private static final int BATCH_IMPORT_SIZE = 500;

    /**
     * 获取本实体ID
     *
     * @return 本实体ID
     */
    @Override
    public String getBillFormId() {
        // Returns the parent's form id unchanged; getOverrideFieldsConfig compares it with
        // "hsas_itemgrpcfg" to choose the display label.
        return super.getBillFormId();
    }

    /**
     * 是否强制进行批量操作
     *
     * @return 是否强制
     */
    @Override
    protected boolean isForceBatch() {
        // Always true, so the save override below receives rows as a list sized by
        // getBatchImportSize.
        return true;
    }

    /**
     * 每次读取并批量保存的数量
     *
     * @return 行数
     */
    @Override
    protected int getBatchImportSize() {
        // Reports the 500-row constant as the number of rows read and saved per batch.
        return ItemGroupMultiBoBatchImportPlugin.BATCH_IMPORT_SIZE;
    }

    /**
     * 导入时用于匹配已有数据的字段配置
     *
     * @return 字段配置
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // 对应的实体标识
        String billFormId = getBillFormId();
        // For any form id other than "hsas_itemgrpcfg", the label stays empty but the match field
        // is still offered.
        String displayName = "";
        if (SWCStringUtils.equals("hsas_itemgrpcfg", billFormId)) {
            displayName = ResManager.loadKDString("项目资格组编码", "ItemGroupMultiBoBatchImportPlugin_0", "swc-hsas-formplugin", new Object[0]);
        }

        // The only match key is "number", which save also treats as the salary file number when
        // querying hsas_salaryfile.
        return Collections.singletonList(new ComboItem(new LocaleString(displayName), "number"));
    }

    /**
     * Validates and saves one batch. Results reach the user only through the logger's counts and
     * row messages; both return paths give null.
     */
    @Override
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        // 定义行级别信息存储集合
        List<ImportRowEntity> rowInfoList = new ArrayList<>(bills.size());
        List<String> numberList = new ArrayList<>(bills.size());
        List<String> itemgrpNameList = new ArrayList<>(bills.size());


        // Two passes follow: this loop gathers lookup keys and wraps rows, and the queries below
        // run once for the whole batch rather than once per row.
        for (ImportBillData rowData : bills) {
            // 获取错误日志
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            // Logs are keyed by the row's start index, so any entry means the row already failed
            // earlier. tick and fail count it as processed and failed, and it never enters
            // rowInfoList.
            List<ImportLogger.ImportLog> logList = logCache.get(rowData.getStartIndex());

            // 如果不为空，进入错误 - 提示处理
            if (logList != null && logList.size() > 0) {
                logger.tick();
                logger.fail();
                continue;
            }
            // 获取导入数据
            JSONObject data = rowData.getData();
            String number = data.getString("number");
            // An empty number adds no key, but the row is still wrapped below and later fails the
            // salary file lookup in verifyNewAddImport.
            if (SWCStringUtils.isNotEmpty(number)) {
                numberList.add(number);
            }
            String type = data.getString("type");
            // For every type except "0", the group name is collected for the group query. For "0"
            // the group is cleared, so a name typed into the sheet is not carried into the saved
            // configuration.
            if (!SWCStringUtils.equals(ItemGroupMultiBoBatchImportPlugin.TYPE_NOT_LIMIT, type)) {
                JSONObject itemgrp = (JSONObject) data.get("itemgrp");
                if (!SWCObjectUtils.isEmpty(itemgrp)) {
                    String itemgrpNameStr = itemgrp.getString("name");
                    // 添加到list中
                    if (SWCStringUtils.isNotEmpty(itemgrpNameStr)) {
                        itemgrpNameList.add(itemgrpNameStr);
                    }
                }
            } else {
                // 类型选为“不限类别”，则清空项目资格组的值
                data.put("itemgrp", null);
            }

            // Keeping both start and end indexes lets later error messages and the deleted-row
            // ranges point back at the original sheet rows.
            rowInfoList.add(new ImportRowEntity(rowData.getStartIndex(), rowData.getEndIndex(), data));
        }


        // 查询薪资档案集合
        QFilter filter = new QFilter("number", "in", numberList);
        // Only the current version of each salary file is matched.
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
        // With no data-rule filter returned, the condition "1 != 1" matches nothing, so every row
        // then fails the salary file lookup with the no-permission message.
        if (authorizedDataRuleQFilter == null) {
            authorizedDataRuleQFilter = new ArrayList<>();
            authorizedDataRuleQFilter.add(new QFilter("1", "!=", 1));
        }
        // The number condition joins the same list, so the permission filters and the number
        // filter are passed together as the query's filter array.
        authorizedDataRuleQFilter.add(filter);

        //控制组织权限
        HasPermOrgResult result = SWCPermissionServiceHelper.getPermOrgs("29", "/UHLXNRR9KPZ", "hsas_salaryfile", "47150e89000000ac");
        // Users without permission on all orgs see only salary files whose org is in their
        // permitted list.
        if (!result.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            authorizedDataRuleQFilter.add(new QFilter("org", "in", hasPermOrgs));
        }

        // These fields are the ones verifyNewAddImport reads: status, firstbsed, the employee's
        // showname and empnumber, and payrollregion.id.
        DynamicObject[] salaryFileObjs = helper.query("id,number,employee.empnumber,employee.showname,status,firstbsed,bsed,payrollregion,payrollregion.id,org,adminorg",
                authorizedDataRuleQFilter.toArray(new QFilter[0]));
        Map<String, DynamicObject> salaryFileMap = Arrays.stream(salaryFileObjs).collect(Collectors.toMap(key -> key.getString("number"), value -> value));
        // 获取薪资档案id集合
        List<Long> salaryIdList = Arrays.stream(salaryFileObjs).map(
                param -> param.getLong("id")
        ).collect(Collectors.toList());

        // 项目资格配置表添加条件
        QFilter itemGroupSettingFilter = new QFilter("salaryfile", "in", salaryIdList);
        // 添加历史当前版本过滤条件
        BaseDataHisHelper.addHisCurrFilter(itemGroupSettingFilter);
        // 数据库查询对应的项目资格组配置表
        SWCDataServiceHelper itemGrpSettingHelper = new SWCDataServiceHelper("hsas_itemgrpcfg");
        // The filter covers configurations of the matched salary files only, narrowed by
        // addHisCurrFilter to current history versions.
        DynamicObject[] itemGrpSettings = itemGrpSettingHelper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_itemgrpcfg"), new QFilter[]{itemGroupSettingFilter});
        // If a salary file has more than one such configuration, the merge function keeps the
        // first one returned.
        Map<Long, DynamicObject> itemGrpSettingMap = Arrays.stream(itemGrpSettings).collect(Collectors.toMap
                (key -> key.getLong("salaryfile.id"), value -> value, (oldValue, newValue) -> oldValue));

        // 项目资格组
        DynamicObject[] itemGroupObjs = new DynamicObject[0];
        if (!SWCListUtils.isEmpty(itemgrpNameList)) {
            QFilter itemgrpFilter = new QFilter("name", "in", itemgrpNameList);
            // Only audited ("C"), current-version groups are loaded. A name that matches only an
            // unaudited group therefore finds nothing and triggers the "no audited usable group"
            // message.
            itemgrpFilter.and(new QFilter("status", "=", "C"));
            itemgrpFilter.and(new QFilter("iscurrentversion", "=", "1"));
            SWCDataServiceHelper itemgrpHelper = new SWCDataServiceHelper("hsas_itemgroup");
            itemGroupObjs = itemgrpHelper.query("id,name,firstbsed,status,areatype,country,org", new QFilter[]{itemgrpFilter});
        }
        Map<String, DynamicObject> itemGroupMap = Arrays.stream(itemGroupObjs).collect(Collectors.toMap(key -> key.getString("name"), value -> value));


        MainEntityType mainEntityType = super.buildMainEntityType(null);
        // 没有可导入的数据时直接返回
        if (rowInfoList.isEmpty()) {
            return null;
        }
        // 将导入数据放到含有的实体信息中
        SalaryFileImportDataConvert2DyObj.assembleImportData(mainEntityType, rowInfoList, logger);

        // 过滤出可导入数据，并且在每一行数据对应到原始数据的Excel行号
        rowInfoList = SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfoList, logger);
        // The order matters: rows are filtered, then verified against the maps built above (which
        // also sets their operation), and only then handled by dealImportableData.
        rowInfoList = verifyAddOrUpdateImport(rowInfoList, mainEntityType, logger, salaryFileMap, itemGroupMap, itemGrpSettingMap);
        dealImportableData(rowInfoList, mainEntityType, logger);
        return null;

    }

    /**
     * Carries out the operation verifyNewAddImport chose for each row. Rows with any other
     * operation value are passed over.
     */
    private void dealImportableData(List<ImportRowEntity> importableRowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        if (CollectionUtils.isEmpty(importableRowInfos)) {
            return;
        }

        // 获取当前关联实体
        String currEntity = mainEntityType.getName();

        // 特殊处理多个实体的数据保存
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(currEntity);
        // newHisDys and waitChangeRowInfo grow together, one entry per "donothing_confirmchange"
        // row.
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        List<ImportRowEntity> waitChangeRowInfo = new ArrayList<>(10);
        DynamicObject hisDyn = null;



        for (ImportRowEntity importableRowInfo : importableRowInfos) {
            // 获取当前实体的数据
            DynamicObject currEntityDyObj = importableRowInfo.getEntityDyobj(currEntity);

            String operation = importableRowInfo.getOperation();
            if ("save".equals(operation)) {
                // New configurations, and updates for unaudited salary files, run the save
                // operation. For an existing configuration the status passed is that
                // configuration's own, since verifyNewAddImport does not copy status onto it.
                SalaryFileImportDataOperate.executeOp("save", currEntityDyObj, importableRowInfo, logger, currEntityDyObj.getString("status"));
            } else if ("donothing_confirmchange".equals(operation)) {
                // 已审核的配置，生成新的历史版本
                hisDyn = serviceHelper.generateEmptyDynamicObject();
                SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, hisDyn, null, null);

                // 设置参数
                hisDyn.set("status", "C");
                hisDyn.set("boid", currEntityDyObj.get("boid"));
                newHisDys.add(hisDyn); // 新增
                LOGGER.info("dealImportableData id={} boid={}", hisDyn.get("id"), hisDyn.get("boid"));
                waitChangeRowInfo.add(importableRowInfo); // 预处理 -- 变更内容部分

            }
        }
        if (!newHisDys.isEmpty()) {
            // 保存配置信息
            BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
            for (ImportRowEntity rowEntity : waitChangeRowInfo) {
                // Each version row's start and end range goes into the logger's deleted-row list,
                // which is read and written back on every pass.
                List<int[]> delRows = logger.getDelRows();
                delRows.add(new int[]{rowEntity.getRowIndex(), rowEntity.getEndRowIndex()});
                logger.setDelRows(delRows);
            }
        }

    }


    /**
     * 按导入方式校验数据
     *
     * @return 可导入的行数据
     */
    private List<ImportRowEntity> verifyAddOrUpdateImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger,
                                                          Map<String, DynamicObject> salaryFileMap, Map<String, DynamicObject> itemGroupMap,
                                                          Map<Long, DynamicObject> itemGrpSettingMap) {
        // 获取导入方式
        String importType = (String) ctx.getOption().get(ItemGroupMultiBoBatchImportPlugin.IMPORTTYPE);
        // Only the "new" import type runs row checks. Any other option value returns the rows
        // unchanged.
        switch (importType) {
            case ItemGroupMultiBoBatchImportPlugin.IMPORT_TYPE_NEW:
                rowInfos = verifyNewAddImport(rowInfos, mainEntityType, logger, salaryFileMap, itemGroupMap, itemGrpSettingMap);
                break;
            default:
                break;
        }
        return rowInfos;

    }

    /**
     * 全量导入-校验单个新增数据
     *
     * @return 可导入的行数据
     */
    private List<ImportRowEntity> verifyNewAddImport(List<ImportRowEntity> rowInfos,
                                                     MainEntityType mainEntityType,
                                                     ImportLogger logger,
                                                     Map<String, DynamicObject> salaryFileMap, Map<String, DynamicObject> itemGroupMap, Map<Long, DynamicObject> itemGrpSettingMap) {

        // Each failed check logs a message for the row's start index and moves to the next row,
        // leaving that row's operation unset. The final filterImportableData call then runs over
        // the full list, including rows logged here.
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            // 获取导入数据
            DynamicObject data = rowInfo.getEntityDyobj(entityId);
            String empName = data.getString("empname");
            String empNumber = data.getString("empnumber");
            String number = data.getString("number");
            Date bsed = data.getDate("bsed");
            // 配置方式
            String type = data.getString("type");
            // 项目资格组 - name
            String itemgrpName = data.getString("itemgrp.name");
            // 校验薪资档案是否存在
            if (salaryFileMap == null) {
                String errorMsg = ResManager.loadKDString("薪资档案不存在或当前用户没有该薪资档案的权限。", "ItemGroupMultiBoBatchImportPlugin_2", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }
            // The salary file is looked up by the row's number. No match means it does not exist,
            // is not current, or lies outside the user's data-rule or org permission.
            DynamicObject dynamicObject = salaryFileMap.get(number);
            if (SWCObjectUtils.isEmpty(dynamicObject)) {
                String errorMsg = ResManager.loadKDString("薪资档案不存在或当前用户没有该薪资档案的权限。", "ItemGroupMultiBoBatchImportPlugin_2", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }
            String status = dynamicObject.getString("status");
            // Per the messages, status "E" means the salary file is discarded and "B" means it is
            // submitted; both block changes.
            if (SWCStringUtils.equals("E", status)) {
                String errorMsg = ResManager.loadKDString("薪资档案已废弃，不允许修改。", "ItemGroupMultiBoBatchImportPlugin_10", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }
            if (SWCStringUtils.equals("B", status)) {
                String errorMsg = ResManager.loadKDString("薪资档案已提交，不允许修改。", "ItemGroupMultiBoBatchImportPlugin_13", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }

            // 校验人员姓名和表中的是否一致 - 注意：名称可以为空，默认通过生成的编码作为匹配
            if (SWCStringUtils.isNotEmpty(empName)) {
                if (!SWCStringUtils.equals(empName, dynamicObject.getString("employee.showname"))) {
                    String errorMsg = ResManager.loadKDString("无法匹配到相同的档案。", "ItemGroupMultiBoBatchImportPlugin_1", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }
            }
            // 校验人员工号和档案中的是否一致
            if (SWCStringUtils.isNotEmpty(empNumber)) {
                if (!SWCStringUtils.equals(empNumber, dynamicObject.getString("employee.empnumber"))) {
                    String errorMsg = ResManager.loadKDString("无法匹配到相同的档案。", "ItemGroupMultiBoBatchImportPlugin_1", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }
            }

            // 因为配置项目资格信息是薪资档案的附属属性，如果生效日期早于薪资档案首次生效日期，数据报错
            Date salaryFileFirstbsed = dynamicObject.getDate("firstbsed");
            // Compared by day: an effective date one day before the file's first effective date
            // fails, and the same day passes. Files without firstbsed skip this check.
            if (salaryFileFirstbsed != null && SWCDateTimeUtils.dayBefore(bsed, salaryFileFirstbsed)) {
                String errorMsg = ResManager.loadKDString("生效日期应晚于或等于薪资档案最早生效日期。", "ItemGroupMultiBoBatchImportPlugin_4", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }

            // 类型不为不限类别
            if (!SWCStringUtils.equals(ItemGroupMultiBoBatchImportPlugin.TYPE_NOT_LIMIT, type)) {
                if (SWCStringUtils.isEmpty(itemgrpName)) {
                    String errorMsg = ResManager.loadKDString("当项目资格组类型为“指定”时，“项目资格组”为必填项。", "ItemGroupMultiBoBatchImportPlugin_11", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }


                if (itemGroupMap == null) {
                    String errorMsg = ResManager.loadKDString("匹配不到已审核且可用的项目资格组。", "ItemGroupMultiBoBatchImportPlugin_5", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }

                // 根据项目资格组名称获取项目资格组
                DynamicObject itemGroupObj = itemGroupMap.get(itemgrpName);

                // 校验项目资格组是否存在，可用，已审核
                if (SWCObjectUtils.isEmpty(itemGroupObj)) {
                    String errorMsg = ResManager.loadKDString("匹配不到已审核且可用的项目资格组。", "ItemGroupMultiBoBatchImportPlugin_5", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }


                // 配置信息生效日期要大于项目资格组firstbsed
                Date firstbsed = itemGroupObj.getDate("firstbsed");
                // A group without a first effective date is rejected outright, before the date
                // comparison below.
                if (firstbsed == null) {
                    String errorMsg = ResManager.loadKDString("项目资格组最早生效日期不能为空。", "ItemGroupMultiBoBatchImportPlugin_12", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }
                if (firstbsed != null && SWCDateTimeUtils.dayBefore(bsed, firstbsed)) {
                    String errorMsg = ResManager.loadKDString("生效日期必须大于或等于项目资格组最早生效日期。", "ItemGroupMultiBoBatchImportPlugin_6", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }


                // 获取配置状态信息
                long payRegion = dynamicObject.getLong("payrollregion.id");
                String areatype = itemGroupObj.getString("areatype");
                long country = itemGroupObj.getLong("country.id");
                // The country check applies only when both ids are non-zero, they differ, and
                // areatype is "2". For example, region 10 with country 20 and areatype "2" logs
                // the mismatch message, while areatype "1" skips the check.
                if (country != 0 && payRegion != 0 && payRegion != country && SWCStringUtils.equals(ARAREA_TYPE_APPOINT, areatype)) {
                    String errorMsg = ResManager.loadKDString("项目资格组与薪资档案的国家/地区不一致。", "ItemGroupMultiBoBatchImportPlugin_7", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                }
                data.set("itemgrp", itemGroupObj.getLong("id"));


                // The group's own org must be among the user's permitted orgs for hsas_itemgrpcfg,
                // separate from the salary file org filter in save.
                long orgId = itemGroupObj.getLong("org.id");
                //调用服务，校验组织是否为当前用户权限内组织
                if (!validatePermOrg(orgId)) {
                    String errorMsg = ResManager.loadKDString("当前用户没有该项目资格组所在算发薪管理组织权限。", "ItemGroupMultiBoBatchImportPlugin_9", "swc-hsas-formplugin", new Object[0]);
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                    continue;
                }


                // The whole group object is stored on the row.
                data.set("itemgrp", itemGroupMap.get(itemgrpName));
            }

            // 备注
            String description = data.getString("description");
            // Length counts Java chars: 120 passes and 121 fails.
            if (SWCStringUtils.isNotEmpty(description) && description.length() > 120) {
                String errorMsg = ResManager.loadKDString("“备注”内容超过了120字符长度，请检查后重新填写。", "ItemGroupMultiBoBatchImportPlugin_8", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }
            // 给数据赋值
            data.set("status", status);
            // 薪资档案
            data.set("salaryfile", dynamicObject);
            // 根据salaryid获取对应的项目资格组配置数据
            long salaryId = dynamicObject.getLong("id");
            // No current configuration for this salary file means a new one is saved. Otherwise
            // the imported values are copied onto the existing configuration, except id, boid,
            // status and salaryfile, so it keeps its identity and its own status.
            DynamicObject itemGrpSettingObj = itemGrpSettingMap.get(salaryId);
            if (itemGrpSettingObj == null) {
                // 新增，默认操作
                rowInfo.setOperation("save");
                // 更新字段信息
                data.set("bsed", bsed);
                data.set("description", description);
                continue;
            } else {
                Set<String> ignoreField = new HashSet<>(16);
                ignoreField.add("id");
                ignoreField.add("boid");
                ignoreField.add("status");
                ignoreField.add("salaryfile");
                SWCHisBaseDataHelper.transferDynamicObject(data, itemGrpSettingObj, ignoreField, null);
                // The existing configuration replaces the imported object, so dealImportableData
                // works on the merged record.
                rowInfo.putEntityDyobj(entityId, itemGrpSettingObj);
                // Audited salary files ("C") get a new history version; any other status saves the
                // existing configuration in place.
                if ("C".equals(status)) {
                    rowInfo.setOperation("donothing_confirmchange");
                } else {
                    rowInfo.setOperation("save");
                }
            }
        }

        return SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);
    }

    //校验是否为当前用户有权限的组织
    boolean validatePermOrg(Long orgId) {
        //判断是否为超级用户
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        if (superUser) {
            return true;
        }
        HasPermOrgResult result = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_itemgrpcfg", "47150e89000000ac");
        boolean flag = result.hasAllOrgPerm();
        List<Long> hasPermOrgs = result.getHasPermOrgs();
        // Without full org permission, the result is true only when the permitted list holds
        // orgId. For example, with permitted orgs 5 and 7, org 7 passes and org 9 returns false; a
        // null or empty list also gives false.
        if (!flag && hasPermOrgs != null && hasPermOrgs.size() > 0) {
            if (hasPermOrgs.contains(orgId)) {
                return true;
            }
        }
        // Reached when the user has full org permission (true) or the org was not found (false).
        return flag;
    }

}
