/*
 * Links a calculation person id to the id of the approval bill that holds that person; both ids
 * are final.
 */
package kd.swc.hsas.common.dto;

/**
 * 核算人员与其所在审批单
 */
public class CalPersonDTO {

    private final Long calPersonId;
    /** 审批单id */
    private final Long id;

    public CalPersonDTO(Long calPersonId, Long id) {
        this.calPersonId = calPersonId;
        this.id = id;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public Long getId() {
        return id;
    }
}
