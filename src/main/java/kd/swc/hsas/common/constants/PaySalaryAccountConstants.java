package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.List;

/**
 * 发薪账户配置常量
 */
public interface PaySalaryAccountConstants {

    /**
     * 需要银行卡的发放类别（银行代发）
     */
    List<Long> NEEDBANKCARDIDS = Arrays.asList(1010L, 1020L);

    /**
     * 代表“其他”实发项目的标识
     */
    List<String> NOTTARGET = Arrays.asList("other");
}
