/*
 * Runs the accumulated-result export from the list through scripted commands, then checks the
 * output text for a modal progress window, a saved export log and a download link. The first test
 * reopens the downloaded workbook with Apache POI and reads the exported values. The second
 * exports with no employee and no row chosen, and expects an empty job that still reaches 100%.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.accumulator.AccData;

class AccResultExportTest {
    @Test
    void selectedResultsAreExportedToAFileAndLogged() throws Exception {
        HostScript host = AccData.host();
        String out = host.run("open hsas_accresultlist", "set employee [501,502]", "click query", "select 1001,1002",
            "do donothing_exportdetail", "sleep 4");
        assertTrue(out.contains("[show] hsas_caltableexportprog (Modal)") && out.contains("totalCount=2"), out);
        assertTrue(out.contains("[saved] bos_exportlog"), out);
        Matcher url = Pattern.compile("\\[download\\] (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        // The captured link becomes a File through a URI, which works only for a file: URI.
        try (XSSFWorkbook book = new XSSFWorkbook(new File(new URI(url.group(1))))) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means a header row plus the two selected results.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("累加结果值", sheet.getRow(0).getCell(10).getStringCellValue());
            assertEquals("12100.13", sheet.getRow(1).getCell(10).getStringCellValue());
            assertEquals("36.5000", sheet.getRow(2).getCell(10).getStringCellValue());
        }
    }

    @Test
    void withoutSelectionOrEmployeeTheExportIsEmpty() throws Exception {
        HostScript host = AccData.host();
        String out = host.run("open hsas_accresultlist", "do donothing_exportdetail", "sleep 2");
        assertTrue(out.contains("totalCount=0") && out.contains("progress=100") && out.contains("[download]"), out);
    }
}
