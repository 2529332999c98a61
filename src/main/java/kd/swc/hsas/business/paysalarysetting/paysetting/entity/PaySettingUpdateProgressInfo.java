/*
 * Mutable progress record that updatePaySetting fills while it works and puts back into the app
 * cache. Readers get the counts, the errors and the ids of saved settings from it.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新发放设置的进度，按记录id放在应用缓存 paySettingUpdateProgress_{recordId}：status 0 未开始，1 更新中，2 已完成
 */
public class PaySettingUpdateProgressInfo {

    private int status;

    /**
     * Number of salary files queued; after a cancel, finish can stay below it.
     */
    private int total;

    private int success;

    private int fail;

    /**
     * Files processed so far; in updatePaySetting each file raises either success or fail by one,
     * then raises finish.
     */
    private int finish;

    private List<UpdateErrorResult> errorResultList = new ArrayList<>(10);

    /**
     * Ids of the pay settings saved, in processing order.
     */
    private List<Long> successIdList = new ArrayList<>(10);

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public List<UpdateErrorResult> getErrorResultList() {
        return errorResultList;
    }

    public void setErrorResultList(List<UpdateErrorResult> errorResultList) {
        this.errorResultList = errorResultList;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }
}
