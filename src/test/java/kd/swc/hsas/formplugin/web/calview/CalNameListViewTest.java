/*
 * Tests the column grid of a calc list view. Setup stores the data of scripts/calview.txt except
 * the record with id 67 and opens a new view V01. Tests run toolbar items on rows of
 * columnentryentity to move to top, bottom or a row number, freeze, colour, sort, hide and show,
 * then save. They also check that the first three rows cannot move, that freezing takes one row,
 * and that a changed field configuration stops the save.
 */
package kd.swc.hsas.formplugin.web.calview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The calc list view's columns on the data of scripts/calview.txt (its puts, the added field aside). */
class CalNameListViewTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Leaving record 67 out lets the last test add it later as a change to the field
        // configuration.
        host.run(Files.readAllLines(Paths.get("scripts/calview.txt")).stream()
            .filter(l -> l.startsWith("put ") && !l.contains("\"id\":67")).toArray(String[]::new));
        host.run("open hsas_callistview", "set number V01", "set name 标准视图");
    }

    @Test
    void columnsAreMovedFrozenColouredSortedAndSaved() throws Exception {
        // Moving row 5 to the top lands at index 3, the first movable row, and moving row 3 to the
        // bottom lands at index 5; freezing row 3 is then read on rows 2 and 4.
        String out = host.run("selectrows columnentryentity 5", "item advcontoolbarap topadvconbar", "get fieldname 3",
            "selectrows columnentryentity 3", "item advcontoolbarap bottomadvconbar", "get fieldname 5",
            "selectrows columnentryentity 3", "item advcontoolbarap freezeadvconbar", "get isfreezecolumn 2", "get isfreezecolumn 4");
        // Splitting into three parts means the field appears twice in the trace, once after each
        // move; the row before the frozen one reads 1 and the row after reads false.
        assertTrue(out.split("fieldname = 查看明细", -1).length == 3
            && out.contains("[success] 设置成功。") && out.contains("isfreezecolumn = 1") && out.endsWith("isfreezecolumn = false"), out);
        // The move dialog returns row number 6 with an ok status, and row 4 ends at index 5.
        out = host.run("selectrows columnentryentity 4", "item advcontoolbarap moveadvconbar", "set rownumber 6", "click btnok", "get fieldname 5");
        assertTrue(out.contains("[close] hsas_calcolumnmove returns {rownumber=6, clickStatus=ok}") && out.endsWith("fieldname = 任职组织"), out);
        // Colour choice 82 paints row 3 red and gives row 4 the default colour.
        out = host.run("selectrows columnentryentity 3", "item advcontoolbarap colouradvconbar", "set radiogroupfield 82", "click btnok");
        assertTrue(out.contains("setRowStyle[3, color, #FB2323]") && out.contains("setRowStyle[4, color, #333333]"), out);
        // The sort picker gets two fields, which take sort priorities 2 and 1 before the view is
        // saved.
        out = host.run("item advcontoolbarap sortcolumnadvconbar", "check treeviewap FILE.f04,EMP.f02", "click btn_add", "click btn_confirm",
            "get sortpriority 1", "get sortpriority 3", "do save");
        assertTrue(!out.contains("查看明细") && out.contains("sortpriority[1] = 2") && out.contains("[value] sortpriority = 2\n")
            && out.contains("[value] sortpriority = 1\n") && out.contains("[saved] hsas_callistview"), out);
    }

    @Test
    void fixedRowsStayAndFreezeTakesOneRow() throws Exception {
        // Row 2 is among the first three, so top, bottom and move each tip that they cannot move
        // it (four parts, three tips); freezing two rows tips that only one may be chosen.
        String out = host.run("selectrows columnentryentity 2", "item advcontoolbarap topadvconbar", "item advcontoolbarap bottomadvconbar",
            "item advcontoolbarap moveadvconbar", "selectrows columnentryentity 3,4", "item advcontoolbarap freezeadvconbar");
        assertTrue(out.split("\\[tip\\] 前三行无法移动。", -1).length == 4 && out.endsWith("[tip] 只能选择一条记录。"), out);
        // Hiding sets isdisplay to 0 on the selected rows, and showing sets it back to 1.
        out = host.run("selectrows columnentryentity 4,5", "item advcontoolbarap hideadvconbar", "get isdisplay 5",
            "item advcontoolbarap displayadvconbar", "get isdisplay 5");
        assertTrue(out.contains("isdisplay = 0") && out.endsWith("isdisplay = 1"), out);
    }

    @Test
    void saveStopsWhenTheFieldConfigurationChanged() throws Exception {
        // A new enabled field f07 and a now disabled f06 change the configuration: saving deletes
        // row 5, fills it with the new field, asks for confirmation and cancels; a second save
        // goes through.
        String out = host.run("put hsbs_callistfieldcfg {\"id\":67,\"number\":\"f07\",\"name\":\"发薪状态\",\"field\":\"paystatus\",\"perruleobj\":{\"id\":52},\"enable\":\"1\"}",
            "put hsbs_callistfieldcfg {\"id\":66,\"number\":\"f06\",\"name\":\"查看明细\",\"field\":\"viewdetail\",\"perruleobj\":{\"id\":52},\"enable\":\"0\"}",
            "do save");
        assertTrue(out.contains("rows [5] deleted") && out.contains("[value] fieldname[5] = 发薪状态") && out.contains("[confirm] 字段配置存在变更")
            && out.contains("save cancelled"), out);
        out = host.run("do save");
        assertTrue(out.contains("[saved] hsas_callistview"), out);
    }
}
