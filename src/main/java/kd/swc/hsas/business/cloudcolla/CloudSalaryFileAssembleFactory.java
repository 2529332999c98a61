/*
 * Returns a salary file handler for a collaboration flow type, written as a lambda that decides
 * what to do with an incoming salary file. Both handlers first look up the existing file for the
 * same depemp id. They wrap the decision, the existing file and the incoming file in a one-entry
 * map. Flow-in creates a file, asks to confirm a change, updates pay dates or does nothing;
 * flow-out only updates pay dates or does nothing.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;

/**
 * 按流程类型创建薪资档案组装处理器："1" 流入（入职、调入），"2" 流出（调出）
 */
public class CloudSalaryFileAssembleFactory {

    /** 档案变更时比较的字段 */
    private static final String[] CHANGE_FIELDS = {"payrollgroup.id", "empgroup.id", "salarycalcstyle.id", "org.id"};

    private CloudSalaryFileAssembleFactory() {
    }

    public static ICloudCollaSalaryFileHandler create(String flowType) {
        if ("1".equals(flowType)) {
            return (salaryFile, fieldRule, fieldMap, saveData, commonParams, ruleEngineData) -> {
                DynamicObject exist = existFile(salaryFile);
                return result(salaryFile, flowInType(salaryFile, exist), exist);
            };
        }
        if ("2".equals(flowType)) {
            // 流出只更新已有档案的发薪起止日期
            return (salaryFile, fieldRule, fieldMap, saveData, commonParams, ruleEngineData) -> {
                DynamicObject exist = existFile(salaryFile);
                // With no existing file, or with matching dates, the result is DO_NOTHING.
                CloudSalaryFileTypeEnum type = exist != null && !sameDates(salaryFile, exist)
                        ? CloudSalaryFileTypeEnum.UPDATE_PAY_START_END_DATE : CloudSalaryFileTypeEnum.DO_NOTHING;
                return result(salaryFile, type, exist);
            };
        }
        // Any other type, including null, throws, and the message shows the type given.
        throw new KDBizException(ResManager.loadKDString("不支持的协作流程类型：{0}。", "CloudSalaryFileAssembleFactory_0",
                "swc-hsas-business", flowType));
    }

    private static DynamicObject existFile(DynamicObject salaryFile) {
        // Only the first file returned for the depemp id is compared; an empty list means no
        // existing file.
        List<DynamicObject> files = CloudSalaryFileDataHelper.getInstance().getSalaryFileByDepEmp(salaryFile.getLong("depemp.id"), false);
        return files.isEmpty() ? null : files.get(0);
    }

    private static CloudSalaryFileTypeEnum flowInType(DynamicObject salaryFile, DynamicObject exist) {
        if (exist == null) {
            return CloudSalaryFileTypeEnum.NEW;
        }
        for (String field : CHANGE_FIELDS) {
            // A zero id on the incoming file means the field is not set and it is not compared.
            // Example: incoming org id 0 against an existing 42 is no change, but payroll group 7
            // against 8 gives CONFIRM_CHANGE.
            if (salaryFile.getLong(field) != 0L && salaryFile.getLong(field) != exist.getLong(field)) {
                return CloudSalaryFileTypeEnum.CONFIRM_CHANGE;
            }
        }
        // When all compared ids are equal, only differing pay dates lead to an update.
        return sameDates(salaryFile, exist) ? CloudSalaryFileTypeEnum.DO_NOTHING : CloudSalaryFileTypeEnum.UPDATE_PAY_START_END_DATE;
    }

    private static boolean sameDates(DynamicObject salaryFile, DynamicObject exist) {
        return sameDay(salaryFile.getDate("paystartdate"), exist.getDate("paystartdate"))
                && sameDay(salaryFile.getDate("payenddate"), exist.getDate("payenddate"));
    }

    private static boolean sameDay(Date first, Date second) {
        // A null incoming date counts as unchanged. Otherwise both must be equal Date values to
        // the millisecond, so the same day at different times counts as different.
        return first == null || Objects.equals(first, second);
    }

    private static Map<Integer, CollaSalaryFileDataEntity> result(DynamicObject salaryFile, CloudSalaryFileTypeEnum type,
            DynamicObject exist) {
        Map<Integer, CollaSalaryFileDataEntity> map = new HashMap<>(2);
        // The single key is the incoming object's hashCode.
        map.put(salaryFile.hashCode(), new CollaSalaryFileDataEntity(type, exist, salaryFile));
        return map;
    }
}
