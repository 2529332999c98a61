package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 时间窗口的一个期间行及其各时间节点的开始、结束时间（子页面回传给时间窗口单据）
 */
public class PayNodeScmEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long calPeriodId;
    private List<SubEntity> payNodes;

    public Long getCalPeriodId() {
        return calPeriodId;
    }

    public List<SubEntity> getPayNodes() {
        return payNodes;
    }

    /**
     * 时间节点的开始、结束时间
     */
    public static class SubEntity implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long payNodeId;
        private Date startTime;
        private Date endTime;

        public Long getPayNodeId() {
            return payNodeId;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }
}
