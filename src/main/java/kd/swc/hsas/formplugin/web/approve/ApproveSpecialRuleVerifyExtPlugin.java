/*
 * Implements the approval special-rule verification extension point with an empty callback, so the
 * event is left unchanged.
 */
package kd.swc.hsas.formplugin.web.approve;

import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveSpecialRuleVerifyExtPlugin;

/**
 * @Description 审批规则校验的扩展服务
 * 
 */
public class ApproveSpecialRuleVerifyExtPlugin implements IApproveSpecialRuleVerifyExtPlugin {

	@Override
	public void afterVerifySpecialRule(AfterVerifySpecialRuleEvent event) {
		// do nothing
	}
}
