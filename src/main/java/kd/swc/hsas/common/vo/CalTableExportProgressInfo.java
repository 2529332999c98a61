/*
 * Progress of a calculation result export; TaskUtil serializes it to JSON, and the progress page
 * reads it back by export task id.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;

/**
 * 核算结果导出进度
 */
public class CalTableExportProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String floatingTaskId;
    private String url;
    private int totalCount;
    private int completeCount;
    /**
     * progress is a double while the two counts are ints; TaskUtil sets all three together.
     */
    private double progress;

    public String getFloatingTaskId() {
        return floatingTaskId;
    }

    public void setFloatingTaskId(String floatingTaskId) {
        this.floatingTaskId = floatingTaskId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    /** 导出状态：2 已完成 */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * getTotal and getComplete return the same fields as getTotalCount and getCompleteCount, so
     * either name reads the same value; neither name has a setter of its own.
     */
    public int getTotal() {
        return totalCount;
    }

    public int getComplete() {
        return completeCount;
    }
}
