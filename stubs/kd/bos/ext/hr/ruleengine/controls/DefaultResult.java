// Stand-in for the host platform's class of this name: the rule engine's default-result control.
package kd.bos.ext.hr.ruleengine.controls;

public class DefaultResult extends RuleControl {
}
