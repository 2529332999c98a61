/*
 * Pay schedule statuses. Each has a string code, a sort order and a display color, and static
 * lookups turn a code into a description, an order or a color. The order does not follow the code.
 * FINISHED has order 0 and OVERDUE has order 4. So when several schedules fall on one day and the
 * highest order wins, a day with PROCESSING (2) and OVERDUE_FINISHED (3) shows OVERDUE_FINISHED's
 * color "#FF991C".
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资日程状态：编码、描述、排序（同一天多个日程时取排序最大的状态着色）和颜色
 */
public enum PayScheduleStatusEnum {
    /** 未开始 */
    UNSTARTED("1", 1, "#999999"),
    /** 进行中 */
    PROCESSING("2", 2, "#276FF5"),
    /** 已完成 */
    FINISHED("3", 0, "#1BA854"),
    /** 已逾期 */
    OVERDUE("4", 4, "#FB2323"),
    /** 逾期完成 */
    OVERDUE_FINISHED("5", 3, "#FF991C");

    private final String code;
    /**
     * Priority for coloring a day. It is independent of code and ranges from 0 to 4, with each
     * value used once.
     */
    private final int order;
    /**
     * Hex color string returned by getColor.
     */
    private final String color;

    PayScheduleStatusEnum(String code, int order, String color) {
        this.code = code;
        this.order = order;
        this.color = color;
    }

    public String getCode() {
        return code;
    }

    /**
     * Shared lookup for the three public methods. It returns null for null or unknown codes, which
     * each caller then maps to its own default.
     */
    private static PayScheduleStatusEnum of(String code) {
        for (PayScheduleStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }

    public static String getDesc(String code) {
        PayScheduleStatusEnum status = of(code);
        // Unknown codes return an empty string, not null.
        if (status == null) {
            return "";
        }
        switch (status) {
            case UNSTARTED:
                return ResManager.loadKDString("未开始", "PayScheduleStatusEnum_0", "swc-hsas-common");
            case PROCESSING:
                return ResManager.loadKDString("进行中", "PayScheduleStatusEnum_1", "swc-hsas-common");
            case FINISHED:
                return ResManager.loadKDString("已完成", "PayScheduleStatusEnum_2", "swc-hsas-common");
            case OVERDUE:
                return ResManager.loadKDString("已逾期", "PayScheduleStatusEnum_3", "swc-hsas-common");
            // Reached only by OVERDUE_FINISHED, because null is handled above. A new constant
            // added without its own case would also get this text.
            default:
                return ResManager.loadKDString("逾期完成", "PayScheduleStatusEnum_4", "swc-hsas-common");
        }
    }

    /** 状态排序，未知状态为-1 */
    public static int getOrder(String code) {
        PayScheduleStatusEnum status = of(code);
        return status == null ? -1 : status.order;
    }

    /**
     * Returns "" for an unknown code, so callers always get a non-null string.
     */
    public static String getColor(String code) {
        PayScheduleStatusEnum status = of(code);
        return status == null ? "" : status.color;
    }
}
