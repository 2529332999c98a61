// Stand-in for the host platform's enum of this name: the data statuses of a versioned base data row.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisDataVersionStatus {
    /** 暂存（版本未生效） */
    TEMP("-3");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
