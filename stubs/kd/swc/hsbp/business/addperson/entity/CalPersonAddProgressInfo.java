// Stand-in for the host platform's class of this name: the cached progress of adding persons.
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;

public class CalPersonAddProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int status;
    private Integer total = 0;
    private Integer finish = 0;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getFinish() {
        return finish;
    }

    public void setFinish(Integer finish) {
        this.finish = finish;
    }

    private Integer success = 0;
    private Integer fail = 0;

    public Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    public Integer getFail() {
        return fail;
    }

    public void setFail(Integer fail) {
        this.fail = fail;
    }

    /** The persons not yet added: as set (setRemain), else the total less those finished. */
    public Integer getRemain() {
        return remain != null ? remain : total - finish;
    }

    public void setRemain(Integer remain) {
        this.remain = remain;
    }

    private java.util.Date startDate;
    private Integer remain;
    private java.util.List<Long> fileIds = new java.util.ArrayList<>();
    private java.util.Map<Long, String> failMap = new java.util.LinkedHashMap<>();

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.util.List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(java.util.List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    /** Why each file could not be added, by file id. */
    public java.util.Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(java.util.Map<Long, String> failMap) {
        this.failMap = failMap;
    }

    private java.util.Date endDate;
    private boolean showInProgress = true;
    private java.util.Map<String, java.util.List<Long>> failIds = new java.util.HashMap<>();

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }

    /** The ids that failed, by the reason. */
    public java.util.Map<String, java.util.List<Long>> getFailIds() {
        return failIds;
    }

    public void setFailIds(java.util.Map<String, java.util.List<Long>> failIds) {
        this.failIds = failIds;
    }
}
