// Stand-in for the host platform's class of this name: the extension point of the salary detail export.
package kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult;

import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;

public interface ISalaryDetailResultExportExtPlugin {
    default void afterBuildHead(AfterBuildHeadEvent event) {
    }
}
