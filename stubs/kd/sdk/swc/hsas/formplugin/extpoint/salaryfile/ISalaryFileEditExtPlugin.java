// Stand-in for the host platform's class of this name: the extension point of the salary-file page; by
// default an extension changes nothing.
package kd.sdk.swc.hsas.formplugin.extpoint.salaryfile;

import kd.sdk.swc.hsas.common.events.salaryfile.AfterEmbedChildPageEvent;
import kd.sdk.swc.hsas.common.events.salaryfile.InitEmbedChildPageEvent;

public interface ISalaryFileEditExtPlugin {
    default void initEmbedChildPage(InitEmbedChildPageEvent event) {
    }

    default void afterEmbedChildPage(AfterEmbedChildPageEvent event) {
    }
}
