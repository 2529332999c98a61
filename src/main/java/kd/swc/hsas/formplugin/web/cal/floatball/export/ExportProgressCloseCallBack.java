/*
 * Close callback that starts the file download once the export progress window closes. With a
 * non-empty action id it reads the CalTableExportProgressInfo stored under progressInfo_{actionId}
 * in the SWC_CALTABLE_{actionId} cache, the same naming the polling task and the floating-ball
 * click use. It then gives the client a download action with the stored url and removes a cache
 * entry.
 */
package kd.swc.hsas.formplugin.web.cal.floatball.export;

import java.text.MessageFormat;
import java.util.Locale;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.commons.lang3.StringUtils;

public class ExportProgressCloseCallBack implements ICloseCallBack {
    private static Log logger = LogFactory.getLog(ExportProgressCloseCallBack.class);

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (StringUtils.isNotEmpty(actionId)) {

            ISWCAppCache iSWCAppCache =
                SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALTABLE_%s", actionId));
            // 缓存编号:progressInfo_{actionId}
            String progressInfoKey = MessageFormat.format("progressInfo_{0}", actionId);
            CalTableExportProgressInfo progressInfo =
                (CalTableExportProgressInfo)iSWCAppCache.get(progressInfoKey, CalTableExportProgressInfo.class);
            // Without a progress entry there is no url, so no download action is sent and nothing
            // is removed from the cache.
            if (progressInfo == null) {
                return;
            }

            IClientViewProxy clientViewProxy = (IClientViewProxy)e.getView().getService(IClientViewProxy.class);
            logger.info("url: {}", progressInfo.getUrl());
            // The url is logged, then handed to the client as the argument of a download action.
            clientViewProxy.addAction("download", progressInfo.getUrl());

            // 下载后删除缓存
            iSWCAppCache.remove(String.format(Locale.ROOT, "SWC_CALTABLE_%s", actionId));
        }
    }

}
