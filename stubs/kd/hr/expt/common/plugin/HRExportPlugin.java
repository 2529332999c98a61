// Stand-in for the host platform's interface of this name: the hooks an HR export plugin may implement.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }
}
