/*
 * Prepares the multi-task calculation confirmation form before data binding: after the parent's
 * step it fills the entry from the calculation-task context and shows controls by the count
 * initEntry returns. Zero shows the button panel and the not-cancel panel; non-zero shows cancel,
 * startcal and the cancel label. The elapsed time is logged.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.EventObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;

/**
 * 核算任务确认
 */
public class CalTaskConfirmPlugin extends CalCalPersonFormPlugin {

    private static final Log logger = LogFactory.getLog(CalTaskConfirmPlugin.class);
    private static final String BUTTON_AP = "buttonap";
    private static final String CANCEL = "cancel";
    private static final String CANCEL_LABEL = "cancal";
    private static final String NOT_CANCEL_LABEL = "flexpanelap1";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long startTime = System.currentTimeMillis();
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        int sumCanCalCount = initEntry(calPayRollTaskContext);
        this.getView().setVisible(sumCanCalCount == 0, new String[]{BUTTON_AP, NOT_CANCEL_LABEL});
        this.getView().setVisible(sumCanCalCount != 0, new String[]{CANCEL, "startcal", CANCEL_LABEL});
        logger.info("多核算任务初始化总耗时：{}", (System.currentTimeMillis() - startTime));
    }
}
