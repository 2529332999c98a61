/*
 * Edit variant of the payroll collaboration rule settings. Every policy is reported as enabled,
 * and both after-fetch hooks leave the fetched policies unchanged. The page status is taken from
 * this view's own status.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcolla;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.swc.hsas.common.dto.HRPolicyDTO;

/**
 * 薪酬协作规则设置-编辑（hsas_payrollactg）：策略按页面所填保存，规则页面随本页状态
 */
public class PayRollActGrpEdit extends AbstractPayRollActGrpEdit {

    @Override
    protected Boolean getPolicyEnable(String policyKey) {
        return Boolean.TRUE;
    }

    @Override
    void afterGetExePreRulePolicy(HRPolicyDTO policy, String operationKey) {
    }

    @Override
    protected void afterGetFiledRulePolicyList(List<HRPolicyDTO> policyList, String operationKey) {
    }

    @Override
    OperationStatus getPageStatus() {
        return this.getView().getStatus();
    }
}
