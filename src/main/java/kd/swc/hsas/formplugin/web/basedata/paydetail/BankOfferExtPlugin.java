package kd.swc.hsas.formplugin.web.basedata.paydetail;

import kd.sdk.swc.hsas.formplugin.extpoint.paydetail.IBankOfferExtPlugin;

/**
 * 银行报盘扩展点的标准实现：不改变报盘过滤条件
 */
public class BankOfferExtPlugin implements IBankOfferExtPlugin {
}
