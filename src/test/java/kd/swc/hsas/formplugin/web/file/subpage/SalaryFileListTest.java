/*
 * Exercises the salary-file list: the background pay-setting update with its confirm page,
 * progress page and fail-detail workbook; adding a personal tax file for one file; the number
 * link; the history list's restricted actions; and the certificate actions. Setup seeds two
 * countries with the tax service enabled for country 1 only, an audited pay-account rule for org
 * 100 holding only an 'other' row, and three files of org 100. It also adds an employee number for
 * file 51 and a manually modified pay setting on that file, then opens the list. The fail-detail
 * test downloads the produced xlsx and reads it with Apache POI.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.swc.hsas.formplugin.HostScript;

/** The salary-file list (SalaryFileList on hsas_salaryfile_list). */
class SalaryFileListTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // File 52 is a draft (status A) in country 2, while files 50 and 51 are audited and in
        // country 1. Pay setting 81 of file 51 is flagged as manually modified.
        host.run("put bd_country [{\"id\":1,\"name\":\"中国\"},{\"id\":2,\"name\":\"新加坡\"}]",
            "put itc_taxcalcountry {\"id\":11,\"country\":{\"id\":1},\"enable\":\"1\"}",
            "put hsas_payaccountcfg {\"id\":71,\"useorg\":{\"id\":100},\"country\":{\"id\":1},\"status\":\"C\",\"enable\":\"1\",\"opentryentity\":[{\"opsalaryitem\":\"other\",\"oppaycurrency\":\"0\",\"oppaymentway\":\"0\",\"oppayscale\":100}]}",
            "put hsas_salaryfile [{\"id\":50,\"number\":\"SF100\",\"status\":\"C\",\"person\":{\"id\":41},\"org\":{\"id\":100},\"payrollregion\":{\"id\":1}},"
                + "{\"id\":51,\"number\":\"SF101\",\"status\":\"C\",\"employee\":{\"id\":61},\"org\":{\"id\":100},\"payrollregion\":{\"id\":1}},"
                + "{\"id\":52,\"number\":\"SF102\",\"status\":\"A\",\"org\":{\"id\":100},\"payrollregion\":{\"id\":2}}]",
            "put hrpi_employee {\"id\":61,\"empnumber\":\"E101\"}",
            "put hsas_paysetting {\"id\":81,\"salaryfile\":{\"id\":51},\"ismanuallymodify\":true}",
            "open hsas_salaryfile_list");
    }

    @Test
    void paySettingsAreUpdatedInTheBackgroundWithTheirProgress() throws Exception {
        // Without the update grant, the action reports the missing right on the salary file and
        // shows nothing.
        String out = host.run("select 50,51,52", "do donothing_updatepaysetting");
        assertTrue(out.contains("[error] 您没有“人员薪资档案”的“更新发放设置”权限。") && !out.contains("[show]"), out);
        // Three files are selected, but the confirm page counts totalnum=2, and the progress page
        // then reports one success and one failure.
        out = host.run("grant hsas_salaryfile HRQXX0165 all", "do donothing_updatepaysetting",
            "click btnok", "sleep 1", "click exportprogressbar");
        // the draft file fails the operation; the manually changed setting of SF101 is kept
        assertTrue(out.contains("[show] hsas_paysettingconfirm") && out.contains("totalnum=2"), out);
        assertTrue(out.contains("[saved] hsas_paysetting") && out.contains("[text] successnum = 1") && out.contains("[text] failnum = 1"), out);
        // Confirming on the progress page with the pay-setting grant lists the updated settings by
        // their ids.
        out = host.run("grant hsas_paysetting 47150e89000000ac all", "click btn_ok");
        assertTrue(out.contains("[list] hsas_paysetting: 1 rows where [id in ["), out);
    }

    @Test
    void theFailDetailsOfAManuallyChangedSettingGiveThePersonNumber() throws Exception {
        // Files 50 and 51 go through the update to the progress page, and clicking the fail-detail
        // label makes the host print a download URL.
        String out = host.run("grant hsas_salaryfile HRQXX0165 all", "select 50,51", "do donothing_updatepaysetting", "click btnok",
            "sleep 1", "click exportprogressbar", "click labelfaildetail");
        // The URL is the first run of non-space characters after the [download] tag.
        Matcher url = Pattern.compile("\\[download\\] (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        try (InputStream in = new URL(url.group(1)).openStream(); Workbook book = new XSSFWorkbook(in)) {
            // Row index 1 is the failed file's row. Cells 0, 2 and 3 are joined with spaces: the
            // reason, E101 from employee 61, and SF101.
            Row row = book.getSheetAt(0).getRow(1);
            assertEquals("发放设置已手工修改，未更新。 E101 SF101", row.getCell(0).getStringCellValue() + " "
                + row.getCell(2).getStringCellValue() + " " + row.getCell(3).getStringCellValue());
        }
    }

    @Test
    void aTaxFileIsAddedForOneFileOfARegionWithTheTaxService() throws Exception {
        // Without any grant, the action stops at the missing add right on the personal tax file.
        String out = host.run("select 50", "do donothing_newtaxfile");
        assertTrue(out.contains("[tip] 您没有“人员个税档案”的“新增”权限。"), out);
        // With the grant, two selected files are refused as a batch creation, and file 52 alone is
        // refused because its country 2 has no tax service.
        out = host.run("grant itc_taxfile 47156aff000000ac all", "select 50,51", "do donothing_newtaxfile", "select 52", "do donothing_newtaxfile");
        assertTrue(out.contains("不支持批量创建人员个税档案，请选择一条记录。") && out.contains("国家/地区“新加坡”没有启用个税云服务"), out);
        // A single file in country 1 opens the file page as a modal, with its id, in add-new
        // status.
        out = host.run("select 50", "do donothing_newtaxfile");
        assertTrue(out.contains("[show] hsas_salaryfile (Modal) {salaryFileId=50}") && out.contains("[open] hsas_salaryfile (ADDNEW)"), out);
        // the file page saves the tax file, linked to the file, and the list shows it
        out = host.run("put iit_taxbasedata {\"id\":75,\"country\":{\"id\":1},\"field\":\"cardtype\",\"number\":\"1\",\"name\":\"居民身份证\"}", "do savetaxfile");
        // The save depends on the cardtype base data put just before it. It saves both the tax
        // file and the relation row, then shows the tax file for country 1.
        assertTrue(out.contains("[saved] itc_taxfile") && out.contains("[saved] hsas_salarytaxfilerel") && out.contains("[show] itc_taxfile (Modal) {countryId=1}"), out);
    }

    @Test
    void theNumberLinkNeedsTheViewRightAndAHistoryListOnlyExportsRefreshesAndCloses() throws Exception {
        host.run("select 50");
        // host.run rethrows the KDBizException instead of writing it to the output, until the view
        // grant is given.
        KDBizException noRight = assertThrows(KDBizException.class, () -> host.run("link number"));
        assertTrue(noRight.getMessage().contains("无“档案查看”权限"), noRight.getMessage());
        // With the grant, the link opens file 50 in an editable page.
        String out = host.run("grant hsas_salaryfile 47150e89000000ac all", "link number", "close");
        assertTrue(out.contains("{salaryfileid=50, readOnly=false} pk 50"), out);
        // The history list opens from the list; a delete on a selected row there is cancelled and
        // removes nothing.
        out = host.run("do donothing_salaryfilehis", "select 50", "do donothing_delete");
        // the history list keeps the audited files (its query's salaryfile.status)
        assertTrue(out.contains("[list] hsas_salaryfile: 2 rows where [salaryfile.status = 'C']") && out.contains("[row] id=51 number=SF101"), out);
        // Draft file 52 is dropped by the audited-status condition.
        assertFalse(out.contains("[row] id=52"), out);
        assertTrue(out.contains("[controls] toolbarap added {key=tblclosehisnew") && out.contains("donothing_delete cancelled"), out);
        assertFalse(out.contains("[deleted]"), out);
    }

    @Test
    void certificatesStayBehindTheLicenceService() throws Exception {
        // These two hsas_personhr rows are the two certificates counted in the refusal message
        // below.
        host.run("put hsas_personhr [{\"id\":91,\"personindexid\":45},{\"id\":92,\"personindexid\":46}]");
        // The query reports zero assigned certificates and a failed licence check in a message.
        String out = host.run("item toolbarap querycertnum");
        assertTrue(out.contains("[message] 已分配证书0个，许可证书校验未通过"), out);
        // The assignment throws instead of printing, and its message carries the count 2.
        KDBizException refused = assertThrows(KDBizException.class, () -> host.run("item toolbarap addcertto5"));
        assertTrue(refused.getMessage().contains("许可证书校验未通过，无法分配2个证书。"), refused.getMessage());
    }
}
