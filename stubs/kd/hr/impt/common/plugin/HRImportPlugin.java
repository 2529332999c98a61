// Stand-in for the host platform's interface of this name: the hooks an HR import plugin may implement.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }
}
