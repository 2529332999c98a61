/*
 * Serializable holder for one usable-range row of a strategy: a nullable Long id and a nullable
 * Long bu, each with a plain getter and setter and no checks.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

/**
 * 策略的适用范围：业务单元
 */
public class HRUsableRangeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long bu;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBu() {
        return bu;
    }

    public void setBu(Long bu) {
        this.bu = bu;
    }
}
