/*
 * Carries one salary file assembled by cloud collaboration, together with its save type and the
 * file already stored; all three values are set once by the constructor.
 */
package kd.swc.hsas.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;

/**
 * 云协作组装的薪资档案：保存方式、已存在的档案及组装后的档案
 */
public class CollaSalaryFileDataEntity {

    private final CloudSalaryFileTypeEnum saveType;

    private final DynamicObject existSalaryFile;

    private final DynamicObject salaryFile;

    public CollaSalaryFileDataEntity(CloudSalaryFileTypeEnum saveType, DynamicObject existSalaryFile, DynamicObject salaryFile) {
        this.saveType = saveType;
        this.existSalaryFile = existSalaryFile;
        this.salaryFile = salaryFile;
    }

    public CloudSalaryFileTypeEnum getSaveType() {
        return saveType;
    }

    public DynamicObject getExistSalaryFile() {
        return existSalaryFile;
    }

    public DynamicObject getSalaryFile() {
        return salaryFile;
    }
}
