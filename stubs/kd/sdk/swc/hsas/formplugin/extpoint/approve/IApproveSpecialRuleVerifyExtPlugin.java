// Stand-in for the host platform's class of this name: the extension point after a special rule is verified.
package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEvent;

public interface IApproveSpecialRuleVerifyExtPlugin {
    void afterVerifySpecialRule(AfterVerifySpecialRuleEvent event);
}
