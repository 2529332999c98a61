/*
 * Tests the Excel import and export of the time-window grid by sending text commands to HostScript
 * and checking the text it prints. data() runs only the `put` lines of scripts/paynodeimport.txt.
 * open() then grants a permission item, opens hsas_paynodescm and generates the rows for periods
 * 301 to 303 from 2025-02-01, so every import or export acts on a generated grid. sheet() builds
 * workbooks to upload, and cells() reads a downloaded workbook back as text.
 * DynamicEntryImportStartTest reuses cells() for its download check.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.swc.hsas.formplugin.HostScript;

/** Excel import and export of the time-window grid through hsas_importstart (scripts/paynodeimport.txt). */
public class PayNodeImportTest {
    /**
     * Five header rows of the import template, joined by | with cells split by ;: a title, a
     * description, the field keys, the captions, and the required markers starting with *. Tests
     * add data rows after it with "|"; an empty slot such as ";;" becomes a missing cell in
     * sheet().
     */
    static final String HEAD = "时间窗口|说明|seq;calperiodnumber;calperiodname;daterange;starttime_501;endtime_501;starttext_502;endtime_502"
        + "|序号;期间编码;期间名称;期间;提报;;审核|;;;;*开始时间;*截止时间;开始时间;*截止时间";
    private HostScript host;

    /** The data of the script, the time window with periods Feb and Mar 2025 generated, the grid on top. */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only data lines run here, so none of the script's dialog steps happen; each test issues
        // its own commands after open().
        host.run(Files.readAllLines(Paths.get("scripts/paynodeimport.txt"), StandardCharsets.UTF_8).stream()
            .filter(line -> line.startsWith("put ")).toArray(String[]::new));
    }

    /**
     * The permission item is granted with scope all before the form opens. The modify check on
     * import and export reads it, so 4715a0df000000ac lets both run and 47150e89000000ac is
     * refused. The returned output is that of the generation step.
     */
    private String open(String permItem) throws Exception {
        return host.run("grant hsas_paynodescm " + permItem + " all", "open hsas_paynodescm", "set bsed 2025-02-01",
            "set paynodegrp 41", "set startcalperiod 301", "set endcalperiod 303", "do donothing_generate");
    }

    /** A sheet of these rows (cells split by ;) as a temporary Excel file. */
    static String sheet(String rows) throws Exception {
        File file = File.createTempFile("paynode", ".xlsx");
        file.deleteOnExit();
        try (Workbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            // The -1 limit keeps trailing empty strings, so "a|" gives a second, empty row.
            // Likewise "x;;y" gives three cells, with the middle one left uncreated.
            String[] lines = rows.split("\\|", -1);
            for (int r = 0; r < lines.length; r++) {
                Row row = sheet.createRow(r);
                String[] cells = lines[r].split(";", -1);
                for (int c = 0; c < cells.length; c++) {
                    // An empty text creates no cell, so the uploaded sheet has a truly blank cell
                    // rather than one holding an empty string.
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            // The workbook is written before the resources close; out is declared second, so it
            // closes before the workbook.
            book.write(out);
        }
        return file.getPath();
    }

    /** The cells of a downloaded file, a row a line. */
    public static String cells(String out) throws Exception {
        // Reads from just after the last "path=" (5 characters) to the end of that line. When one
        // output holds several downloads, the newest file is read.
        String path = out.substring(out.lastIndexOf("path=") + 5).split("\n")[0];
        StringBuilder text = new StringBuilder();
        try (Workbook book = new XSSFWorkbook(new FileInputStream(path))) {
            for (Row row : book.getSheetAt(0)) {
                // Row iteration skips cells that were never created, so blank cells leave no ";"
                // behind. For example, a row with cells in columns 0 and 2 prints as "a;c;".
                row.forEach(cell -> text.append(new DataFormatter().formatCellValue(cell)).append(';'));
                text.append('\n');
            }
        }
        return text.toString();
    }

    @Test
    void importedRowsReplaceThoseOfTheTimeWindowAndFailedRowsAreListed() throws Exception {
        open("4715a0df000000ac");
        // Uploads the sample file, confirms, closes the dialog and returns to the grid, then reads
        // endtime at index 1 of entry row 1.
        String out = host.run("do donothing_import", "upload btnupload scripts/paynodedyent-import.xlsx", "click btnok", "close",
            "focus hsas_paynodescm", "row entryentity 1", "get endtime 1");
        // Of three data rows, row 1 fails the effective-date check and row 3 has an empty required
        // cell. Only the remaining row is imported, and its value 2025-03-07 is the one read back.
        assertTrue(out.contains("[import] 1 of 3 rows imported, 2 failed")
            && out.contains("[import] data row 1: 添加失败，期间截止日期需晚于等于单据生效日期。")
            && out.contains("[import] data row 3: 必填数据存在空值，请重新填写。"), out);
        assertTrue(out.contains("[close] hsas_paynodedyent returns") && out.endsWith("[value] endtime = 2025-03-07"), out);
    }

    @Test
    void exportingTheSelectedRowsLeavesTheGridAsItIs() throws Exception {
        open("4715a0df000000ac");
        String out = host.run("selectrows entryentity 1", "do donothing_export");
        // The export holds only the selected row, ending with it. The yes flag (是) and the
        // no-limit text (不限制) come out as plain text.
        assertTrue(cells(out).endsWith("1;202502;2025年2月;2025-02-01 ~ 2025-02-28;是;2025-03-03 09:00:00;2025-03-06 18:00:00;不限制;"
            + "2025-03-05 17:00:00;\n"), cells(out));
        // combofield is read before the import, and it must still be 1 afterwards. This shows that
        // the export did not disturb the form's other values.
        out = host.run("get combofield 1", "do donothing_import", "upload btnupload scripts/paynodedyent-import.xlsx",
            "click btnok", "close", "focus hsas_paynodescm", "row entryentity 1", "get endtime 1");
        assertTrue(out.contains("combofield = 1") && out.endsWith("[value] endtime = 2025-03-07"), out);
    }

    @Test
    void importAndExportNeedTheModifyPermission() throws Exception {
        open("47150e89000000ac");
        for (String operation : new String[] {"do donothing_import", "do donothing_export"}) {
            // Both operations throw the same KDBizException message under the restricted item, so
            // the permission check runs before any dialog or file work.
            assertEquals("无“修改”权限，请联系管理员。", assertThrows(KDBizException.class, () -> host.run(operation)).getMessage());
        }
    }

    @Test
    void theTemplateCheckRefusesAnotherLayoutAnUnknownOrRepeatedPeriod() throws Exception {
        open("4715a0df000000ac");
        // Four uploads, each meant to be refused. The first drops the last caption, so the layout
        // no longer matches. The second names period 209901, which is not in the grid. The third
        // repeats 202502. The fourth gives 202502 a period name that differs from the generated
        // one.
        String out = host.run("do donothing_import",
            "upload btnupload " + sheet(HEAD.replace(";*截止时间|", "|")),
            "upload btnupload " + sheet(HEAD + "|1;209901;;;;;;"),
            "upload btnupload " + sheet(HEAD + "|1;202502;;;;;;|2;202502;;;;;;"),
            "upload btnupload " + sheet(HEAD + "|1;202502;2月;;;;;"));
        // Splitting with -1 yields one more piece than there are matches, so 5 pieces means
        // exactly four refusals; the file panel is never shown.
        assertTrue(out.split("数据模板格式错误，请上传正确格式的数据模板。", -1).length == 5 && !out.contains("filepanel = true"), out);
    }

    @Test
    void anEndTimeNotLimitedIsImportedAfterAStartTime() throws Exception {
        open("4715a0df000000ac");
        // The first node has a start time and a "not limited" end, which imports as a null endtime
        // while the start time is kept.
        String out = host.run("do donothing_import", "upload btnupload " + sheet(HEAD + "|1;202502;;;2025-03-03;不限制;;2025-03-07"),
            "click btnok", "close", "focus hsas_paynodescm", "row entryentity 1", "get starttime 0", "get endtime 0", "get endtime 1");
        assertTrue(out.contains("[value] starttime = 2025-03-03") && out.contains("[value] endtime = null")
            && out.endsWith("[value] endtime = 2025-03-07"), out);
    }

    @Test
    void cellsAreCheckedAgainstTheNodesOfTheTemplate() throws Exception {
        open("4715a0df000000ac");
        // The first upload fills the second node's start cell, and its row 2 has unparseable text
        // in column E. The second upload puts a start time after the end time.
        String out = host.run("do donothing_import", "upload btnupload " + sheet(HEAD
            + "|1;202502;;;2025-03-03;2025-03-06;2025-03-01;2025-03-07|2;202503;;;4月1日;2025-04-08;;2025-04-10"), "click btnok",
            "close", "do donothing_import", "upload btnupload " + sheet(HEAD + "|1;202503;;;2025-04-09;2025-04-08;;2025-04-10"),
            "click btnok");
        // endsWith makes the start-after-end refusal the last thing printed, after the second
        // confirm.
        assertTrue(out.contains("data row 1: 【审核】未启用开始时间限制，请勿填入数据") && out.contains("data row 2: E列填入格式错误。")
            && out.endsWith("data row 1: 开始时间需小于等于截止时间。"), out);
    }
}
