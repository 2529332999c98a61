package kd.swc.hsas.business.onhold.helper;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 禁发单帮助类
 */
public class OnHoldBillHelper {

    /**
     * 禁付状态单元格样式：停发红色、缓发橙色、已废弃灰色，其他状态无底色
     *
     * @param onHoldStatus 禁付状态编码
     * @return 单元格样式，bc为底色
     */
    public static Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        Map<String, Object> style = new HashMap<>(4);
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            style.put("bc", "#fb2323");
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            style.put("bc", "#ff991c");
        } else if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHoldStatus)) {
            style.put("bc", "#b2b2b2");
        } else {
            style.put("bc", "");
        }
        return style;
    }
}
