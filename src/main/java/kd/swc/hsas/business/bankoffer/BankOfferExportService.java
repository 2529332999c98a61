/*
 * Exports pay details into bank offer files one template at a time, records the export, and
 * reports progress through an app cache keyed by the record id. checkPayDetailByBankOfferTpl loads
 * the details once and gives each detail to the first template that accepts it and whose xlsx file
 * is written. It writes each file through writeFile, then calls saveRecord and saveLogs, then
 * marks the exported details and updates them. Each template's batch of URLs and error rows is
 * cached under its own key before saveLogs runs, because saveLogs reads the batches back from that
 * cache.
 */
package kd.swc.hsas.business.bankoffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 银行报盘导出服务
 */
public class BankOfferExportService {

    private static final Log logger = LogFactory.getLog(BankOfferExportService.class);

    /**
     * 按所选报盘模板导出发放明细：有银行卡的明细写入所选模板的报盘文件，无银行卡的明细仅在勾选无账号导出时导出，
     * 否则记为失败。导出成功的明细报盘状态置为已导出，并记录报盘记录；进度、文件和失败明细写入缓存SWC_BANKOFFER_记录id。
     *
     * @param payDetailIds 可报盘的发放明细id
     * @param selectTplList 所选模板
     * @param recordId 报盘记录id
     * @param view 发起页面
     * @param params 进度页面参数
     */
    public void checkPayDetailByBankOfferTpl(List<Long> payDetailIds, List<BankOfferSelectTplDTO> selectTplList, String recordId,
        IFormView view, Map<String, Object> params) {
        // All progress, batch and result entries for this export go to one cache named after
        // recordId. BankOfferHelper.errorExcelExport writes to the same cache.
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_%s", recordId));
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = detailHelper.query(new QFilter[] {new QFilter("id", "in", payDetailIds)});
        int total = details.length;
        // The first progress entry is stage 1 with zeros. The final update fills these positions
        // with total, enableIds.size() and fail.
        cache.put("cache_bankreport_key", new BankOfferProgressInfo(1, total, 0, 0, 0));
        // Holds the ids already written to a successful file. Later templates check it so a detail
        // never lands in two files.
        List<Long> enableIds = new ArrayList<>(total);
        Set<Long> calTableIds = new HashSet<>(total);
        List<String> batchIds = new ArrayList<>(selectTplList.size());
        int fail = 0;
        for (int index = 0; index < selectTplList.size(); index++) {
            BankOfferSelectTplDTO tpl = selectTplList.get(index);
            BankOfferBatchExportDTO batch = new BankOfferBatchExportDTO();
            List<DynamicObject> rows = new ArrayList<>(total);
            // 多家银行报盘：银行的模板只导出代发银行属于该银行的明细
            long bankCgSettingId = tpl.getBankCgSettingId() == null ? 0L : tpl.getBankCgSettingId();
            for (DynamicObject detail : details) {
                // otherBank is true only when the template has a bank category and the detail's
                // paying bank belongs to a different one.
                boolean otherBank = bankCgSettingId != 0L && detail.getLong("agentpaybank.bank_cate.id") != bankCgSettingId;
                boolean hasCard = detail.getLong("perbankcard.id") != 0L;
                // A detail joins this template when its bank fits and it has a card, or when its
                // bank fits and the template allows export without an account.
                if (!otherBank && (hasCard || Boolean.TRUE.equals(tpl.getNoAcctExport()))) {
                    rows.add(detail);
                } else if (!hasCard && index == selectTplList.size() - 1 && !enableIds.contains(detail.getLong("id"))) {
                    batch.getExportErrorDTOS().add(new BankOfferExportErrorDTO(detail.getString("number"), ResManager.loadKDString(
                        "明细没有银行卡信息，未勾选无账号导出。", "BankOfferExportService_0", "swc-hsas-business", new Object[0])));
                    fail++;
                }
            }
            // Drops details already exported by an earlier template.
            rows.removeIf(detail -> enableIds.contains(detail.getLong("id")));
            if (!rows.isEmpty()) {
                String url = writeFile(tpl, rows);
                // writeFile returns null after an IOException. Every row of this template then
                // counts as failed and none join enableIds, so a later template may still export
                // them.
                if (url == null) {
                    for (DynamicObject detail : rows) {
                        batch.getExportErrorDTOS().add(new BankOfferExportErrorDTO(detail.getString("number"), ResManager.loadKDString(
                            "报盘文件生成失败。", "BankOfferExportService_1", "swc-hsas-business", new Object[0])));
                    }
                    fail += rows.size();
                } else {
                    batch.getUrl().add(url);
                    for (DynamicObject detail : rows) {
                        enableIds.add(detail.getLong("id"));
                        calTableIds.add(detail.getLong("calpersonid"));
                    }
                }
            }
            // One batch id, recordId_index, is created per template even when it has no rows. This
            // keeps batchIds aligned with selectTplList by position, which saveLogs relies on to
            // find each batch's template.
            String batchId = recordId + "_" + index;
            batchIds.add(batchId);
            cache.put(String.format(Locale.ROOT, "SWC_BANKOFFER_BATCH_%s", batchId), batch);
        }
        // The record is saved first so its id can be stored on each exported detail.
        long recId = saveRecord(recordId, selectTplList, enableIds);
        saveLogs(recordId, recId, selectTplList, batchIds, cache);
        for (DynamicObject detail : details) {
            if (enableIds.contains(detail.getLong("id"))) {
                detail.set("bankofferstatus", BankOfferEnum.EXPORTED.getCode());
                detail.set("bankofferlog", recId);
            }
        }
        // Every loaded detail is passed to update, including those left unchanged.
        detailHelper.update(details);
        cache.put("calPayDetailEnableList", enableIds);
        cache.put("calTableIds", calTableIds);
        cache.put("SWC_BANKOFFER_BATCH_IDS", batchIds);
        cache.put("cache_bankreport_key", new BankOfferProgressInfo(2, total, total, enableIds.size(), fail));
    }

    /**
     * 每个报盘文件一条报盘日志
     */
    private void saveLogs(String recordId, long recId, List<BankOfferSelectTplDTO> selectTplList, List<String> batchIds,
        ISWCAppCache cache) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_bankreportlog");
        long userId = RequestContext.get().getCurrUserId();
        // Writes one log per file URL in each batch; the batch index picks the template.
        for (int index = 0; index < batchIds.size(); index++) {
            BankOfferBatchExportDTO batch = cache.get(String.format(Locale.ROOT, "SWC_BANKOFFER_BATCH_%s", batchIds.get(index)),
                BankOfferBatchExportDTO.class);
            for (String url : batch.getUrl()) {
                DynamicObject log = logHelper.generateEmptyDynamicObject();
                // The number joins the first 8 characters of recordId with the 1-based template
                // position. recordId must be at least 8 characters long, or substring throws.
                log.set("number", recordId.substring(0, 8) + "-" + (index + 1));
                log.set("bankofferrrec", recId);
                log.set("bankoffertpl", new SWCDataServiceHelper("hsas_bankoffertpl").queryOne(selectTplList.get(index).getBankOfferTplId()));
                log.set("bankofferurl", url);
                log.set("isfailure", Boolean.FALSE);
                log.set("creator", new SWCDataServiceHelper("bos_user").queryOne(userId));
                log.set("modifier", new SWCDataServiceHelper("bos_user").queryOne(userId));
                logHelper.saveOne(log);
            }
        }
    }

    private long saveRecord(String recordId, List<BankOfferSelectTplDTO> selectTplList, List<Long> enableIds) {
        SWCDataServiceHelper recHelper = new SWCDataServiceHelper("hsas_bankofferrrec");
        DynamicObject record = recHelper.generateEmptyDynamicObject();
        record.set("number", recordId);
        record.set("reportoperation", recordId);
        record.set("reportstatus", BankOfferEnum.EXPORTED.getCode());
        // Only the first template's id is stored on the record; it is null when no template was
        // selected.
        record.set("bankoffertpl", selectTplList.isEmpty() ? null : selectTplList.get(0).getBankOfferTplId());
        DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
        for (Long id : enableIds) {
            // Adds one entry row per exported pay detail id.
            entry.addNew().set("paydetail", id);
        }
        record.set("entryentity", entry);
        // The value returned by saveOne is turned into a long through its string form.
        return Long.parseLong(String.valueOf(recHelper.saveOne(record)));
    }

    private String writeFile(BankOfferSelectTplDTO tpl, List<DynamicObject> rows) {
        try {
            File file = File.createTempFile(tpl.getBankOfferTplName() + "_", ".xlsx");
            try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
                Sheet sheet = book.createSheet(String.valueOf(tpl.getBankOfferTplName()));
                for (int i = 0; i < rows.size(); i++) {
                    Row row = sheet.createRow(i);
                    DynamicObject detail = rows.get(i);
                    // Each sheet row holds the detail number, card number and amount in columns 0
                    // to 2, with no header row. String.valueOf writes a missing value as the text
                    // "null".
                    row.createCell(0).setCellValue(detail.getString("number"));
                    row.createCell(1).setCellValue(String.valueOf(detail.getString("perbankcard.bankcardnum")));
                    row.createCell(2).setCellValue(String.valueOf(detail.getBigDecimal("payamount")));
                }
                book.write(out);
            }
            // Returns a file: URI pointing to the local temporary file.
            return file.toURI().toString();
        } catch (IOException e) {
            logger.error(e.getMessage());
            return null;
        }
    }
}
