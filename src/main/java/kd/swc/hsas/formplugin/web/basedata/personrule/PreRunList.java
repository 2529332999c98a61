/*
 * Sets the export file name of this list to a localized pattern with the current month and day
 * filled in.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 预跑名单列表插件
 *
 */
public class PreRunList extends SWCDataBaseList {

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // The "MMdd" pattern gives the month then the day, each as two digits.
        String dateStr = SWCDateTimeUtils.format(new Date(), "MMdd");
        e.setFileName(ResManager.loadKDString("\u5bfc\u51fa\u5217\u8868_\u540d\u5355\u8bd5\u8fd0\u884c_{0}", "PreRunList_0", "swc-hsas-formplugin", dateStr));
    }
}
