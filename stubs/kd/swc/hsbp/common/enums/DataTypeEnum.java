// Stand-in for the host platform's class of this name: the data types of salary items, by row id.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMBERIC(1010L), AMOUNT(1020L);

    private final Long dbId;

    DataTypeEnum(Long dbId) {
        this.dbId = dbId;
    }

    public Long getDbId() {
        return dbId;
    }
}
