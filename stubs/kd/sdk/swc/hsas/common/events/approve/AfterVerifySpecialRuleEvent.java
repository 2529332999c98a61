// Stand-in for the host platform's class of this name: the event after an approval special rule is verified.
package kd.sdk.swc.hsas.common.events.approve;

public class AfterVerifySpecialRuleEvent {
}
