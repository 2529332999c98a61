package kd.swc.hsas.business.cal.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 核算计算帮助类
 */
public class CalHelper {

    private static final Log LOGGER = LogFactory.getLog(CalHelper.class);

    /**
     * 打印日志：说明与数据
     */
    public static void printLog(String msg, Object data) {
        LOGGER.info(msg + " " + data);
    }
}
