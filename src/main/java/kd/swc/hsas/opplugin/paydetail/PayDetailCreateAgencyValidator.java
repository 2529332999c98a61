/*
 * Checks the selected pay details with one query. The selected ids are sent together with all the
 * generation conditions, and every selected detail whose id does not come back gets an error
 * naming its number. The conditions are built as separate filters that must all hold.
 */
package kd.swc.hsas.opplugin.paydetail;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 生成代发单校验：明细须对接出纳系统；待付款且未生成代发单、报盘未导出或已失效，或付款失败；
 * 停缓发为空或解除；银行卡变更为空或审批不通过；未废弃；需银行卡时银行卡完整
 */
public class PayDetailCreateAgencyValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> ids = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("id"))
            .collect(Collectors.toSet());
        // A detail missing from the result fails at least one condition, and the message does not
        // say which one.
        Set<Long> ableIds = Arrays.stream(new SWCDataServiceHelper("hsas_paydetail").query("id", getAbleFilters(ids)))
            .map(detail -> detail.getLong("id")).collect(Collectors.toSet());
        String format = ResManager.loadKDString("发放明细{0}：不满足生成代发单的条件。", "PayDetailCreateAgencyValidator_0",
            "swc-hsas-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (!ableIds.contains(dataEntity.getDataEntity().getLong("id"))) {
                addErrorMessage(dataEntity, MessageFormat.format(format, dataEntity.getDataEntity().getString("number")));
            }
        }
    }

    private static QFilter[] getAbleFilters(Set<Long> ids) {
        QFilter unPay = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        unPay.and("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        unPay.and("bankofferstatus", "in", BankOfferEnum.getBankOfferArray());
        // This is the pay-state branch: unpaid with no agency bill and a bank offer state in
        // BankOfferEnum's list, or pay failed. A failed detail passes this branch whatever its
        // agency or offer state.
        QFilter payState = unPay.or(new QFilter("paystate", "=", PayStateEnum.PAYFAIL.getCode()));
        // Details whose hold status is one of these three codes are excluded, and any other value
        // passes.
        QFilter onHold = new QFilter("onholdstatus", "not in", new String[] {String.valueOf(OnHoldStatusEnum.ABANDON.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())});
        // Passes when no account change bill is linked (id 0) or the linked bill has status E.
        QFilter modifyBill = new QFilter("acctmodifybill", "=", 0L).or(new QFilter("acctmodifybill.billstatus", "=", "E"));
        // The bank card is checked only for details that require one, and then the card id must be
        // non-zero.
        QFilter bankCard = new QFilter("ismustbankcard", "=", false)
            .or(new QFilter("ismustbankcard", "=", true).and(new QFilter("perbankcard.id", "!=", 0L)));
        return new QFilter[] {new QFilter("id", "in", ids), payState, new QFilter("paysubjecthis.cashintergration", "=", "1"),
            onHold, new QFilter("abandonedstatus", "!=", true), modifyBill, bankCard};
    }
}
