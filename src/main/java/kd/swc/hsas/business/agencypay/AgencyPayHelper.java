/*
 * Static helpers for agency payment bills. They build a filter that selects payment details
 * eligible for a bill, round and format amounts with thousands separators, open a list of bills,
 * convert ids, and look up the bills holding a given detail. getQFilter is the core piece: it ANDs
 * organization, payroll group and status conditions with one grouped OR, so details already on the
 * current bill stay selectable while details on other bills are excluded.
 */
package kd.swc.hsas.business.agencypay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 代发单帮助类
 */
public class AgencyPayHelper {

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
        filter.and("paystate", "=", PayStateEnum.UNPAY.getCode());
        filter.and("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode());
        filter.and("abandonedstatus", "!=", true);
        // Enum codes are compared as strings here, hence String.valueOf on each code.
        filter.and("onholdstatus", "not in", Arrays.asList(String.valueOf(OnHoldStatusEnum.ABANDON.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
        // An unlinked detail may hold either 0 or null as its bill reference, so both are
        // accepted. The OR group is ANDed as a whole, so it does not loosen the other conditions.
        QFilter billFilter = new QFilter("agencypaybill", "=", 0L);
        billFilter.or(new QFilter("agencypaybill", "is null", null));
        // For a new bill (id 0) the extra branch is skipped, since 0 is already covered by the
        // first condition.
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
        // Example: 12.345 at scale 2 gives 12.35, and -12.345 gives -12.35, because HALF_UP rounds
        // ties away from zero.
        return amount.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 数字字符串加千分位，小数位数保持不变，如1234567.5 -> 1,234,567.5
     */
    public static String formateDecimal(String value) {
        // Null, blank text and the literal text null come back unchanged; other non-numeric text
        // makes the BigDecimal constructor throw NumberFormatException.
        if (value == null || value.trim().isEmpty() || "null".equals(value)) {
            return value;
        }
        BigDecimal number = new BigDecimal(value.trim());
        // A negative scale, as in 1E+3, is treated as zero decimal places.
        int scale = Math.max(number.scale(), 0);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0) {
            pattern.append('.');
            for (int i = 0; i < scale; i++) {
                pattern.append('0');
            }
        }
        // Locale.ROOT fixes the separators to comma and dot whatever the server locale is.
        // Example: 1234567.50 has scale 2, so the pattern is #,##0.00 and the output is
        // 1,234,567.50.
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(number);
    }

    /**
     * 打开代发单列表，只显示给定的代发单
     */
    public static void viewAgencyPayBill(IFormView view, Set<Long> billIds) {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_agencypaybill");
        show.setListFilterParameter(new ListFilterParameter(new QFilter("id", "in", billIds), null));
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(show);
    }

    /**
     * 字符串id集合转为Long集合
     */
    public static Set<Long> stringToLong(Set<String> ids) {
        Set<Long> longIds = new HashSet<>(ids.size());
        for (String id : ids) {
            // Long.valueOf throws NumberFormatException on a non-numeric id.
            longIds.add(Long.valueOf(id));
        }
        return longIds;
    }

    /**
     * 发放明细所在的代发单：代发单id -> 审核状态；明细未生成代发单时为空
     */
    public static Map<Long, String> queryAgencyIdByDetailId(Long detailId) {
        Map<Long, String> billMap = new HashMap<>(4);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_agencypaybill");
        DynamicObject[] bills = helper.query("id,auditstatus",
            new QFilter[] {new QFilter("entryentity.paydetail.id", "=", detailId)});
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill.getString("auditstatus"));
        }
        return billMap;
    }
}
