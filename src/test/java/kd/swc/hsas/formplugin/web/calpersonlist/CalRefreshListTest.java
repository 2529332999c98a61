/*
 * Checks the refresh list reached from a roster refresh of task 73. The setup seeds four salary
 * files and two persons, opens the person list, confirms the refresh of all persons and waits.
 * Each test therefore starts at the progress poll that opens the list. Tests then select grid rows
 * and run the update, check the permission, selection and lock refusals, and read the exported
 * workbook through its download link.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;

class CalRefreshListTest {
    private HostScript host;

    // task 73: file 901 and 902 to add (902 disabled), 903 to update, 904 to delete
    @BeforeEach
    void refreshList() throws Exception {
        host = new HostScript();
        // Files of payroll group 11 are the add and update candidates, 904 has no group, and
        // persons 831 and 832 already hold files 903 and 904.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson 47162f66000000ac all",
            "put hsas_calrulev {\"id\":21,\"enable\":\"1\"}", "put hsas_payrollscenev {\"id\":51}",
            "put hsas_calpayrolltask {\"id\":73,\"name\":\"二月工资\",\"taskstatus\":\"2\",\"payrollgroup\":{\"id\":11},"
                + "\"calrulev\":{\"id\":21},\"period\":{\"id\":31},\"payrollscenev\":{\"id\":51}}",
            "put hsas_salaryfile [{\"id\":3000000901,\"number\":\"F001\",\"status\":\"A\",\"payrollgroup\":{\"id\":11}},"
                + "{\"id\":3000000902,\"number\":\"F002\",\"enable\":\"0\",\"payrollgroup\":{\"id\":11}},"
                + "{\"id\":3000000903,\"number\":\"F003\",\"payrollgroup\":{\"id\":11}},{\"id\":3000000904,\"number\":\"F004\"}]",
            "put hsas_calperson [{\"id\":831,\"calstatus\":\"1\",\"caltask\":{\"id\":73},\"salaryfile\":{\"id\":3000000903},\"salaryfilev\":{\"id\":3000000903}},"
                + "{\"id\":832,\"calstatus\":\"1\",\"caltask\":{\"id\":73},\"salaryfile\":{\"id\":3000000904},\"salaryfilev\":{\"id\":3000000904}}]",
            "open hsas_calpersonlist payrolltaskdataid=73L", "do updatecalperson", "answer Yes", "sleep 0.5");
    }

    // refresh the roster from the refresh list; the disabled file fails and shows in the failure list
    @Test
    void refreshAddsUpdatesAndDeletesTheSelectedFilesThenListsTheFailures() throws Exception {
        // The update needs its own permission item, granted just before confirming.
        String out = host.run("click progressbarap", "grant hsas_calperson 2B+P9JO85L/T all", "click btnok");
        // 902 fails because it is disabled, so 3 of 4 succeed; the list closes while the task lock
        // stays held.
        assertTrue(out.contains("[row] addbill id=3000000902") && out.contains("[text] todelnum = 共1人，已选1人")
            && out.contains("2 added, 1 updated, 1 deleted") && out.contains("[text] success = 3") && out.contains("[text] fail = 1")
            && out.contains("[close] hsas_calrefreshlist_list") && !out.contains("released"), out);
        // Person 832 held file 904 and is removed.
        assertNull(Store.get("hsas_calperson", 832L));
        // The failure detail lists the disabled file with the add update type.
        out = host.run("click progressbarap", "click faildetailhyper", "grid failbill");
        assertTrue(out.contains("[grid] failbill: 1 rows") && out.contains("id=3000000902 number=F002 hisversion=null updatetype=添加核算人员"), out);
    }

    @Test
    void refreshNeedsThePermissionASelectionAndATaskNotBeingCalculated() throws Exception {
        String out = host.run("click progressbarap", "click btnok");
        assertTrue(out.contains("[error] 无“核算名单”的“更新核算人员”权限"), out);
        // Selecting a delete row and then clearing every grid leaves nothing selected, so both
        // update and export are refused.
        out = host.run("grant hsas_calperson 2B+P9JO85L/T all", "gridselect addbill", "gridselect updatebill", "gridselect delbill 3000000904",
            "gridselect delbill", "click btnok", "click btnexport");
        assertTrue(out.contains("[text] toaddnum = 共2人，已选0人") && out.contains("[text] todelnum = 共1人，已选0人")
            && out.contains("[tip] 请勾选需要更新的数据。") && out.contains("[tip] 请勾选需要导出的数据。"), out);
        // A calc lock on the task refuses the update, and closing the list still releases the
        // refresh's own lock.
        out = host.run("lock hsas_calpayrolltask 73 cal", "gridselect updatebill 3000000903", "click btnok", "close");
        assertTrue(out.contains("[error] 核算任务正在计算，请稍后再试。") && out.contains("released hsas_calpayrolltask/73/updatecalperson"), out);
        // Both persons remain because no update ran.
        assertEquals(2, Store.query("hsas_calperson", null, null).size());
    }

    @Test
    void exportWritesASheetForEachListWithSelectedFilesComboValuesByName() throws Exception {
        String out = host.run("click progressbarap", "gridselect delbill", "click btnexport");
        // The export file's link is taken from the download marker in the log.
        Matcher url = Pattern.compile("\\[download\\] (\\S+)").matcher(out);
        assertTrue(url.find() && out.contains("[saved] bos_operationlog"), out);
        try (InputStream in = new URL(url.group(1)).openStream(); Workbook book = new XSSFWorkbook(in)) {
            // The delete grid was cleared, so only the two lists with selections get a sheet.
            assertEquals(2, book.getNumberOfSheets());
            assertEquals("添加人员", book.getSheetName(0));
            // Row 0 holds field keys, data starts at row 1, and combo values are written by
            // display name, so status A comes out as 正常.
            assertEquals("hisversion", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("F001", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
            assertEquals("正常", book.getSheetAt(0).getRow(1).getCell(4).getStringCellValue());
            assertEquals("F003", book.getSheet("更新人员").getRow(1).getCell(1).getStringCellValue());
        }
    }
}
