// Stand-in for the host platform's class of this name: the cached progress of refreshing the person list.
package kd.swc.hsbp.business.refreshperson.entity;

import java.io.Serializable;
import java.util.Date;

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
}
