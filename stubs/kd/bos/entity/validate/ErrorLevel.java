// Stand-in for the host platform's class of this name: how grave a check's finding is (the level of a validation message).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info(0), Warning(1), Error(2), FatalError(3);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
