// Stand-in for the host platform's class of this name: the number formats an export uses (the host's defaults).
package kd.bos.entity;

public class NumberFormatProvider {
}
