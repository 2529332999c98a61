/*
 * Serializable payload for one period row of a time window: the period id, number and name, a
 * change flag, and a list of SubEntity entries. Each SubEntity gives a pay node id with its start
 * and end time. The outer object groups the per-node times under the period they belong to.
 * Nothing is validated here: any field may be null, and start and end times are not checked
 * against each other.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 时间窗口的一个期间行及其各时间节点的开始、结束时间（子页面回传给时间窗口单据）
 */
public class PayNodeScmEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so it stays null until setCalPeriodId is called.
     */
    private Long calPeriodId;
    private String periodNumber;
    private String periodName;
    /** 期间是否允许变更 */
    private boolean change;
    /**
     * Null until setPayNodes is called. The setter stores the list reference it is given, so the
     * caller's later changes to that list are visible through getPayNodes.
     */
    private List<SubEntity> payNodes;

    public Long getCalPeriodId() {
        return calPeriodId;
    }

    public void setCalPeriodId(Long calPeriodId) {
        this.calPeriodId = calPeriodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public List<SubEntity> getPayNodes() {
        return payNodes;
    }

    public void setPayNodes(List<SubEntity> payNodes) {
        this.payNodes = payNodes;
    }

    /**
     * 时间节点的开始、结束时间
     */
    public static class SubEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Identifies which pay node the two times belong to. It is null until set.
         */
        private Long payNodeId;
        /**
         * Start and end are independent fields. Nothing here requires startTime to precede endTime
         * or either to be non-null.
         */
        private Date startTime;
        private Date endTime;

        public Long getPayNodeId() {
            return payNodeId;
        }

        public void setPayNodeId(Long payNodeId) {
            this.payNodeId = payNodeId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }
}
