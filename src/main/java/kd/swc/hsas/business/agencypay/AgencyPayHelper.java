package kd.swc.hsas.business.agencypay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 代发单帮助类
 */
public class AgencyPayHelper {

    /** 发放明细付款状态：未付款 */
    private static final String PAYSTATE_UNPAY = "0";

    /** 发放明细代发状态：未生成代发单 */
    private static final String AGENCYPAYSTATE_NOT_GENERATE = "0";

    /**
     * 可添加到代发单的发放明细：与代发单同一算发薪管理组织、同一薪资组，未付款且未生成代发单，
     * 未废弃、未停发、未缓发，且未关联其他代发单。
     *
     * @param billId 代发单id（新单为0）
     * @param detailIds 代发分录中已有的发放明细id，由调用方自行排除或校验
     * @param payrollGroupId 薪资组id
     * @param orgId 算发薪管理组织id
     */
    public static QFilter getQFilter(long billId, Set<Long> detailIds, long payrollGroupId, long orgId) {
        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and("payrollgroup.id", "=", payrollGroupId);
        filter.and("paystate", "=", PAYSTATE_UNPAY);
        filter.and("agencypaystate", "=", AGENCYPAYSTATE_NOT_GENERATE);
        filter.and("abandonedstatus", "!=", true);
        filter.and("onholdstatus", "not in", Arrays.asList(String.valueOf(OnHoldStatusEnum.ABANDON.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
        QFilter billFilter = new QFilter("agencypaybill", "=", 0L);
        billFilter.or(new QFilter("agencypaybill", "is null", null));
        if (billId != 0L) {
            billFilter.or(new QFilter("agencypaybill.id", "=", billId));
        }
        filter.and(billFilter);
        return filter;
    }

    /**
     * 按币别精度四舍五入
     */
    public static BigDecimal setAmountScale(BigDecimal amount, int scale) {
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        return amount.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 数字字符串加千分位，小数位数保持不变，如1234567.5 -> 1,234,567.5
     */
    public static String formateDecimal(String value) {
        if (value == null || value.trim().isEmpty() || "null".equals(value)) {
            return value;
        }
        BigDecimal number = new BigDecimal(value.trim());
        int scale = Math.max(number.scale(), 0);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(number);
    }
}
