package kd.swc.hsas.formplugin.web.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.ICreateApproveBillExtService;

/**
 * 生成审批单的默认扩展：核算人员范围保持不变
 */
public class CreateApproveBillExtPlugin implements ICreateApproveBillExtService {

    @Override
    public void setCalPersonSet(CreateApproveBillCalPersonDealEvent event) {
        // 默认不调整核算人员范围
    }
}
