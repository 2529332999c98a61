package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.Metadata;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 薪资档案类导入的数据处理：校验、筛选可导入的行、保存
 */
public class SalaryFileImportDataOperate {

    /**
     * 记一条行错误
     */
    public static void log(int rowIndex, String message, ImportLogger logger) {
        logger.log(rowIndex, message);
    }

    /**
     * 必录字段（表单元数据的 mustInput）须有值
     */
    public static void validateImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger, ImportContext ctx) {
        JSONObject form = Metadata.form(mainEntityType.getName());
        JSONArray mustInput = form == null ? null : form.getJSONArray("mustInput");
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dyobj = rowInfo.getEntityDyobj(mainEntityType.getName());
            for (int i = 0; mustInput != null && i < mustInput.size(); i++) {
                Object value = dyobj.get(mustInput.getString(i));
                if (value == null || "".equals(value) || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
                    log(rowInfo.getRowIndex(), MessageFormat.format(ResManager.loadKDString("“{0}”不能为空。",
                            "SalaryFileImportDataOperate_0", "swc-hsas-business"), mustInput.getString(i)), logger);
                }
            }
        }
    }

    /**
     * 没有错误日志的行；有错误的行计为失败
     */
    public static List<ImportRowEntity> filterImportableData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        List<ImportRowEntity> importable = new ArrayList<>(rowInfos.size());
        for (ImportRowEntity rowInfo : rowInfos) {
            if (logger.getLogCache().containsKey(rowInfo.getRowIndex())) {
                logger.fail();
            } else {
                importable.add(rowInfo);
            }
        }
        return importable;
    }

    /**
     * 保存可导入的行：库中已有的对象（按薪资档案编码放入行信息）以导入的值更新，否则新增
     */
    public static void executeImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportContext ctx, ImportLogger logger) {
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : filterImportableData(mainEntityType, rowInfos, logger)) {
            DynamicObject imported = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryFile = imported.getDynamicObject("salaryfile");
            DynamicObject exist = salaryFile == null ? null : rowInfo.getEntityDyobj(salaryFile.getString("number"));
            if (exist != null) {
                SWCHisBaseDataHelper.transferDynamicObject(imported, exist, null, null);
                imported = exist;
            } else {
                // 新增的数据为当前版本
                imported.set("iscurrentversion", "1");
            }
            executeOp(rowInfo.getOperation(), imported, rowInfo, logger, imported.getString("status"));
        }
    }

    /**
     * 对一行的数据对象执行操作；成功的行从错误文件中移除，失败的记错误日志
     */
    public static boolean executeOp(String operation, DynamicObject dyobj, ImportRowEntity rowInfo, ImportLogger logger, String status) {
        OperationResult result = new OperationServiceImpl().localInvokeOperation(operation, new DynamicObject[]{dyobj}, OperateOption.create());
        if (!result.isSuccess()) {
            log(rowInfo.getRowIndex(), result.getMessage(), logger);
            logger.fail();
            return false;
        }
        logger.getDelRows().add(new int[]{rowInfo.getRowIndex(), rowInfo.getEndRowIndex()});
        return true;
    }
}
