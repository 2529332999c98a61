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

    private static final java.util.concurrent.atomic.AtomicLong REPORT_SEQ = new java.util.concurrent.atomic.AtomicLong();

    /**
     * 新的报告编号：BG + 时间 + 序号
     */
    public static String getReportNum() {
        return "BG" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())
            + String.format("%04d", REPORT_SEQ.incrementAndGet() % 10000);
    }
}
