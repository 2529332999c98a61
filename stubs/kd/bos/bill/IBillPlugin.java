// Stand-in for the host platform's class of this name: marks a plugin of a bill form.
package kd.bos.bill;

public interface IBillPlugin {
}
