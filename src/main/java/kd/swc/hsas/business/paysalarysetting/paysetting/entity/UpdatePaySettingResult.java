/*
 * Failures collected by synUpdatePaySetting. addFail appends the error and increments failNum, so
 * the count matches the list unless errors are added through getErrorList.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新发放设置的结果
 */
public class UpdatePaySettingResult {

    private final List<UpdateErrorResult> errorList = new ArrayList<>(10);

    private int failNum;

    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }

    public int getFailNum() {
        return failNum;
    }

    public void addFail(UpdateErrorResult error) {
        errorList.add(error);
        failNum++;
    }
}
