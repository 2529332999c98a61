// Stand-in for the host platform's class of this name: the run states of a calculation request.
package kd.swc.hsbp.common.enums;

public enum CalRequestStatusEnum {
    QUEUING("queuing"), DOING("doing"), FINISHED("finished"), STOPPED("stopped");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
