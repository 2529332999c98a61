// Stand-in for the host platform's class of this name: the extension point of salary report display schemes.
package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

public interface ISalaryDisplaySchemeExtPlugin {
    /** Whether a salary item column gets its item type as secondary header. */
    boolean isAutoAddSalaryItemType();
}
