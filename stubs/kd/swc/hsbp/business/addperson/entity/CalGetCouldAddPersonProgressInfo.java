// Stand-in for the host platform's class of this name: the cached progress of finding addable persons.
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;
import java.util.Date;

public class CalGetCouldAddPersonProgressInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int percent;
    private Date startDate;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    private Date endDate;
    private java.util.List<Long> fileIds = new java.util.ArrayList<>();

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public java.util.List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(java.util.List<Long> fileIds) {
        this.fileIds = fileIds;
    }
}
