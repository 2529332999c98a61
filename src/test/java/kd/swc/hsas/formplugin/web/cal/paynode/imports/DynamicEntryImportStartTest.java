/*
 * Tests the import-start dialog hsas_importstart. It runs scripts/paynodeimport.txt up to, but not
 * including, the first "click btnok", skipping lines that start with "#". Then it checks three
 * things: confirming without a file errors; the template download has the header plus one row per
 * period from 202501 to 202503; and resetting the file clears the upload.
 */
package kd.swc.hsas.formplugin.web.cal.paynode.imports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The import-start dialog hsas_importstart of the time-window grid (scripts/paynodeimport.txt). */
class DynamicEntryImportStartTest {
    @Test
    void offersTheTemplateWithThePeriodsAndKeepsTheFileUntilReset() throws Exception {
        HostScript host = new HostScript();
        List<String> script = Files.readAllLines(Paths.get("scripts/paynodeimport.txt"), StandardCharsets.UTF_8);
        host.run(script.subList(0, script.indexOf("click btnok")).stream().filter(line -> !line.startsWith("#"))
            .toArray(String[]::new));
        // The error comes first, so confirming without a file does not close the dialog, and the
        // download still works after it.
        String out = host.run("click btnok", "click btndownload");
        assertTrue(out.startsWith("  [error] 请上传数据文件后操作"), out);
        String cells = kd.swc.hsas.formplugin.web.cal.paynode.PayNodeImportTest.cells(out);
        // Blank cells are dropped by cells(), so the captions 提报 and 审核 sit side by side and the
        // marker row has four cells. The last period's row ends at its first no-limit cell.
        assertTrue(cells.contains("seq;calperiodnumber;calperiodname;daterange;starttime_501;endtime_501;starttext_502;endtime_502;\n"
            + "序号;期间编码;期间名称;期间;提报;审核;\n*开始时间;*截止时间;开始时间;*截止时间;\n1;202501;2025年1月;")
            && cells.endsWith("3;202503;2025年3月;2025-03-01 ~ 2025-03-31;不限制;\n"), cells);
        out = host.run("upload btnupload scripts/paynodedyent-import.xlsx", "click btnresetfile", "click btnok");
        // After the reset the path is empty and the file panel is shown again, so the next confirm
        // fails as before.
        assertTrue(out.contains("filepanel = true") && out.contains("filepath = \n") && out.endsWith("[error] 请上传数据文件后操作"), out);
    }
}
