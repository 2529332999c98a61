// Stand-in for the host platform's class of this name: how grave a check's finding is (the level of a validation message).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
