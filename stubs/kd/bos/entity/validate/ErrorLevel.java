// Stand-in for the host platform's class of this name: the level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError
}
