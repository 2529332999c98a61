package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案类导入：把读到的行数据组装成实体的数据对象（基础资料按编码或id查出，分录逐行）
 */
public class SalaryFileImportDataConvert2DyObj {

    /**
     * 组装后的对象按实体标识放入行信息；引用的基础资料不存在时记错误日志
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dyobj = new DynamicObject(mainEntityType);
            fill(dyobj, mainEntityType, rowInfo.getData(), rowInfo.getRowIndex(), logger);
            rowInfo.putEntityDyobj(mainEntityType.getName(), dyobj);
        }
    }

    private static void fill(DynamicObject dyobj, DynamicObjectType type, JSONObject data, int rowIndex, ImportLogger logger) {
        for (Map.Entry<String, Object> value : data.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            Object cell = value.getValue();
            if (property == null || cell == null) {
                dyobj.set(value.getKey(), cell);
            } else if ("entry".equals(property.getKind()) && cell instanceof JSONArray) {
                DynamicObjectCollection rows = dyobj.getDynamicObjectCollection(value.getKey());
                for (Object row : (JSONArray) cell) {
                    fill(rows.addNew(), property.getItemType(), (JSONObject) row, rowIndex, logger);
                }
            } else if ("mulref".equals(property.getKind()) && cell instanceof JSONArray) {
                DynamicObjectCollection refs = new DynamicObjectCollection();
                for (Object ref : (JSONArray) cell) {
                    DynamicObject found = findRef(property, (JSONObject) ref, rowIndex, logger);
                    if (found != null) {
                        refs.add(found);
                    }
                }
                dyobj.set(value.getKey(), refs);
            } else if ("ref".equals(property.getKind()) && cell instanceof JSONObject) {
                dyobj.set(value.getKey(), findRef(property, (JSONObject) cell, rowIndex, logger));
            } else if ("date".equals(property.getKind()) && cell instanceof String) {
                dyobj.set(value.getKey(), TypeUtils.castToDate(cell));
            } else {
                dyobj.set(value.getKey(), cell);
            }
        }
    }

    private static DynamicObject findRef(DynamicProperty property, JSONObject ref, int rowIndex, ImportLogger logger) {
        QFilter filter = ref.get("id") != null ? new QFilter("id", "=", ref.getLong("id")) : new QFilter("number", "=", ref.getString("number"));
        DynamicObject[] found = new SWCDataServiceHelper(property.getRefEntity()).query("", new QFilter[]{filter});
        if (found.length != 1) {
            String key = ref.get("id") != null ? ref.getString("id") : ref.getString("number");
            logger.log(rowIndex, MessageFormat.format(ResManager.loadKDString("“{0}”的值“{1}”不存在。",
                    "SalaryFileImportDataConvert2DyObj_0", "swc-hsas-business"), property.getName(), key));
            return null;
        }
        return found[0];
    }
}
