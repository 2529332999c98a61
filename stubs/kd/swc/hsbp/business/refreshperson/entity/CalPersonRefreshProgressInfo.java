// Stand-in for the host platform's class of this name: the cached progress of refreshing the person list.
package kd.swc.hsbp.business.refreshperson.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable holder of refresh progress, status, dates, a show-in-progress flag (starting true)
 * and added, updated and deleted id lists (starting empty); the setters keep the caller's list,
 * not a copy.
 */
public class CalPersonRefreshProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int progress;
    private int status;
    private Date endDate;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    private Date startDate;
    private boolean showInProgress = true;
    private java.util.List<Long> addIds = new java.util.ArrayList<>();
    private java.util.List<Long> updateIds = new java.util.ArrayList<>();
    private java.util.List<Long> delIds = new java.util.ArrayList<>();

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }

    public java.util.List<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(java.util.List<Long> addIds) {
        this.addIds = addIds;
    }

    public java.util.List<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(java.util.List<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public java.util.List<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(java.util.List<Long> delIds) {
        this.delIds = delIds;
    }
}
