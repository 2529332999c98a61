// Stand-in for the host platform's class of this name: the extension point deciding whether the calculated-person list sums.
package kd.sdk.swc.hsas.formplugin.calperson;

public interface ICalPersonListAutoSumPlugin {
    default boolean isAutoSum() {
        return false;
    }

    default boolean isShowSum() {
        return true;
    }
}
