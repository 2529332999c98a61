// Stand-in for the host platform's class of this name: checks the rows of an operation; a row given
// an error message leaves the operation and is reported as failed.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorInfos.add(new OperateErrorInfo("validate", message, dataEntity.getBillPkId()));
    }

    public List<OperateErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
