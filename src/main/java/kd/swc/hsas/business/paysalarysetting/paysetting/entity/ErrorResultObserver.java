/*
 * Collects, in order, the errors raised while updating one salary file's pay setting; getErrorList
 * returns the live list.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集更新发放设置时的错误
 */
public class ErrorResultObserver {

    private final List<UpdateErrorResult> errorList = new ArrayList<>(10);

    public void addError(UpdateErrorResult error) {
        errorList.add(error);
    }

    public List<UpdateErrorResult> getErrorList() {
        return errorList;
    }
}
