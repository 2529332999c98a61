/*
 * Serializable parameter for the calculation progress page: a trace id, the root page id, the
 * start time and the calculation records of one run.
 */
package kd.swc.hsas.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 核算进度页面的参数：本次核算的全部核算记录
 */
public class CalPayRollTaskProcessVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String traceId;
    private String rootPageId;
    private Date startTime;
    /**
     * Starts as an empty list, so callers can add records without calling the setter; the setter
     * replaces the list reference.
     */
    private List<CalProcessVO> calProcessVOs = new ArrayList<>(10);

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public List<CalProcessVO> getCalProcessVOs() {
        return calProcessVOs;
    }

    public void setCalProcessVOs(List<CalProcessVO> calProcessVOs) {
        this.calProcessVOs = calProcessVOs;
    }
}
