package kd.swc.hsas.business.bankoffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 银行报盘帮助类
 */
public class BankOfferHelper {

    private static final Log logger = LogFactory.getLog(BankOfferHelper.class);

    /**
     * 导出报盘失败明细Excel，文件地址写入缓存SWC_BANKOFFER_记录id的failDetailUrl
     */
    public static void errorExcelExport(List<BankOfferExportErrorDTO> errors, String recordId) {
        List<HRExportHeadObject> head = new ArrayList<>(2);
        head.add(headOf("number", ResManager.loadKDString("发放明细编号", "BankOfferHelper_0", "swc-hsas-business", new Object[0])));
        head.add(headOf("error", ResManager.loadKDString("失败原因", "BankOfferHelper_1", "swc-hsas-business", new Object[0])));
        List<Map<String, Object>> data = new ArrayList<>(errors.size());
        for (BankOfferExportErrorDTO error : errors) {
            Map<String, Object> row = new HashMap<>(4);
            row.put("number", error.getPayDetailNumber());
            row.put("error", error.getErrorMsg());
            data.add(row);
        }
        try {
            String url = HRExportDataHelper.getExportExcelUrl(
                ResManager.loadKDString("银行报盘失败明细", "BankOfferHelper_2", "swc-hsas-business", new Object[0]), data, head);
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId)).put("failDetailUrl", url);
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    private static HRExportHeadObject headOf(String id, String alias) {
        HRExportHeadObject head = new HRExportHeadObject();
        head.setColumnId(id);
        head.setColumnAlias(alias);
        return head;
    }
}
