/*
 * Drives the data grade table form through HostScript command lines and checks the printed output.
 * It covers defining conditions and results, importing grade rows from a sheet, looking up results
 * by exact and linear matching, checking names and match methods, guarding saves after settings
 * change, and checking repeated condition values. Each test starts from the fixture built in
 * data(), which stores two data types, a rounding mode and grade table 800 with a text condition,
 * a two-decimal condition, one result and two rows. Assertions search only the text that run
 * returns, so each expected fragment must appear in the output of the commands run in that same
 * call.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class DataGradeTest {
    /**
     * JSON for the decimal data type record. It is stored in hsbp_datatype and also spliced
     * verbatim into the condition and result entries of the stored tables.
     */
    private static final String DECIMAL = "{\"id\":1,\"number\":\"decimal\",\"name\":\"数值\"}";
    private static final String TEXT = "{\"id\":3,\"number\":\"text\",\"name\":\"文本\"}";
    /**
     * Three header rows that an import sheet must start with: field ids of the form
     * kind-type-itemid, then group labels, then item names. Grade data starts at sheet row 4,
     * which is why the import test expects its first two data rows to be reported as rows 4 and 5.
     */
    private static final String HEAD = "[\"condition-text-grade\",\"condition-decimal-score\",\"result-decimal-ratio\"],"
        + "[\"条件\",null,\"结果\"],[\"职级\",\"绩效分\",\"系数\"]";
    private HostScript host;

    /**
     * Builds a fresh host before every test, so no test sees another's edits. Table 800 uses match
     * method 1 and has two rows, both with grade P1, whose scores 60 and 90 give ratios 0.8 and
     * 1.2; the lookup test relies on exactly these rows.
     */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("grant hsas_datagrade 4715a0df000000ac all",
            "put hsbp_datatype [" + DECIMAL + "," + TEXT + "]",
            "put hsbp_dataround {\"id\":1,\"number\":\"1\",\"name\":\"四舍五入\"}",
            "put hsas_datagrade {\"id\":800,\"number\":\"DG001\",\"name\":\"绩效系数表\",\"status\":\"A\",\"enable\":\"1\",\"matchmethod\":\"1\",\"failpolice\":\"2\","
                + "\"conditionentryidentify\":[{\"conditionid\":\"grade\",\"conditionitemname\":\"职级\",\"conditionvaltype\":" + TEXT + ",\"conditionlength\":200},"
                + "{\"conditionid\":\"score\",\"conditionitemname\":\"绩效分\",\"conditionvaltype\":" + DECIMAL + ",\"conditionaccuracy\":\"2\"}],"
                + "\"resultentryidentify\":[{\"resultid\":\"ratio\",\"resultitemname\":\"系数\",\"resultvaltype\":" + DECIMAL + ",\"resultaccuracy\":\"2\",\"resultdefaultval\":\"1.00\"}],"
                + "\"dataentry\":[" + cell(1, "condition-text-grade", "\"P1\"") + "," + cell(1, "condition-decimal-score", "60.0") + "," + cell(1, "result-decimal-ratio", "0.8")
                + "," + cell(2, "condition-text-grade", "\"P1\"") + "," + cell(2, "condition-decimal-score", "90.0") + "," + cell(2, "result-decimal-ratio", "1.2") + "]}");
    }

    /**
     * Builds one dataentry cell as JSON. The value is inserted raw, so a text value must carry its
     * own quotes, as "\"P1\"" does, while numbers are passed bare.
     */
    private static String cell(int row, String field, String value) {
        return "{\"rownum\":" + row + ",\"fieldid\":\"" + field + "\",\"value\":" + value + "}";
    }

    /**
     * Builds a new table step by step: a condition added with conditionaddentry, a result defined
     * in its dialog and confirmed with btnok, then adddata opens the grade grid where
     * donothing_add adds a row. The grid field ids join kind, type and item id, so condition value
     * type 3, which is the text type's id, and id lvl give condition-text-lvl.
     */
    @Test
    void tableIsDefinedWithItsResultDialogAndGradeGridAndSaved() throws Exception {
        host.run("open hsas_datagrade", "focus hsas_datagrade", "set number DG009", "set name 津贴表", "do conditionaddentry",
            "set conditionid lvl 0", "set conditionitemname 级别 0", "set conditionvaltype 3 0", "do resultnewentry", "set resultid amt",
            "set resultitemname 津贴", "set resultvaltype 1", "click btnok", "click adddata", "focus hsas_datagrade", "do donothing_add");
        String out = host.run("focus hsas_datagradeentry", "set condition-text-lvl A 0", "set result-decimal-amt 300 0",
            "focus hsas_datagrade", "do save");
        // The saved output lists grid cells by index, so cell 0 carries the condition field id and
        // cell 1 the result value 300.
        assertTrue(out.contains("[value] fieldid[0] = condition-text-lvl") && out.contains("[value] value[1] = 300"), out);
        assertTrue(out.contains("[saved] hsas_datagrade") && out.contains("save done"), out);
    }

    /**
     * The first upload has only a one-column header and is rejected as a bad template. In the
     * second upload, scores 60 and 60.00 are equal at two decimals, so data rows 4 and 5 are
     * reported as repeats.
     */
    @Test
    void gradeRowsAreImportedFromExcelAfterTheHeadAndRepeatsAreChecked() throws Exception {
        host.run("open hsas_datagrade pk=800", "focus hsas_datagrade", "do donothing_import");
        String out = host.run("upload [[\"condition-text-grade\"],[\"条件\"],[\"职级\"],[\"P1\"]]",
            "upload [" + HEAD + ",[\"P3\",\"60\",\"0.8\"],[\"P3\",\"60.00\",\"0.9\"]]");
        assertTrue(out.contains("[error] 导入模板格式错误") && out.contains("row 4: 第4行数据与第5行数据条件值重复"), out);
        // A valid upload first clears the existing rows. The third row's result 2 is stored at
        // index 2 as 2.00, following the result's two-decimal accuracy.
        out = host.run("upload [" + HEAD + ",[\"P2\",\"60\",\"1.0\"],[\"P2\",\"90\",\"1.5\"],[\"P3\",\"90\",\"2\"]]",
            "focus hsas_datagradeentry", "get result-decimal-ratio 2");
        assertTrue(out.contains("entryentity cleared") && out.contains("3 rows imported, 0 failed") && out.contains("ratio = 2.00"), out);
    }

    /**
     * With grade P1, score 90 matches the second fixture row exactly and yields 1.20. Score 75
     * matches no row, so calculation stops with a match-failure error.
     */
    @Test
    void lookupMatchesTheGradeRowOrStopsWhenNoneMatches() throws Exception {
        host.run("open hsas_datagrade pk=800", "focus hsas_datagrade", "do donothing_calculate", "set condition-text-grade P1");
        String out = host.run("set condition-decimal-score 90", "click btncal", "set condition-decimal-score 75", "click btncal");
        assertTrue(out.contains("[value] result-decimal-ratio = 1.20") && out.contains("[error] 匹配失败，停止计算。"), out);
    }

    /**
     * Table 900 uses match method 2 and has one condition, so adding a second condition is refused
     * with a tip. Between rows (1, 100) and (10, 1000), an input of 4.5 interpolates to 100 + (4.5
     * − 1) / (10 − 1) × 900 = 450.00. An input of 12 lies past the last row and takes its boundary
     * result, 1000.00.
     */
    @Test
    void linearLookupInterpolatesAndTakesTheBoundaryPastTheRows() throws Exception {
        host.run("put hsas_datagrade {\"id\":900,\"name\":\"工龄补贴表\",\"matchmethod\":\"2\",\"beyondpolicy\":\"1\",\"dataround\":{\"id\":1,\"number\":\"1\"},"
            + "\"conditionentryidentify\":[{\"conditionid\":\"y\",\"conditionitemname\":\"工龄\",\"conditionvaltype\":" + DECIMAL + ",\"conditionaccuracy\":\"0\"}],"
            + "\"resultentryidentify\":[{\"resultid\":\"a\",\"resultitemname\":\"补贴\",\"resultvaltype\":" + DECIMAL + ",\"resultaccuracy\":\"2\"}],"
            + "\"dataentry\":[" + cell(1, "condition-decimal-y", "1.0") + "," + cell(1, "result-decimal-a", "100.0") + ","
            + cell(2, "condition-decimal-y", "10.0") + "," + cell(2, "result-decimal-a", "1000.0") + "]}",
            "open hsas_datagrade pk=900", "focus hsas_datagrade");
        String out = host.run("do conditionaddentry", "do donothing_calculate", "set condition-decimal-y 4.5", "click btncal",
            "set condition-decimal-y 12", "click btncal");
        assertTrue(out.contains("[tip] 当匹配方法为线性或最接近的值时仅能设置一个条件。"), out);
        assertTrue(out.contains("result-decimal-a = 450.00") && out.contains("result-decimal-a = 1000.00"), out);
    }

    /**
     * Row 1 is renamed first to row 0's existing name and then to a name containing brackets, and
     * both are refused. Match method 5 is refused because the table has two conditions, so the
     * method stays 1. In the result dialog, confirming with an empty name and then typing the
     * existing result's name are both refused.
     */
    @Test
    void namesMustBeUniqueAndPlainAndMethodsFitTheConditions() throws Exception {
        host.run("open hsas_datagrade pk=800", "focus hsas_datagrade");
        String out = host.run("set conditionitemname 职级 1", "set conditionitemname 绩效【1】 1", "set matchmethod 5");
        assertTrue(out.contains("[tip] 该名称已存在，不能与已有条件名称同名。") && out.contains("[tip] 请重新输入“条件名称”，不能包含特殊字符。"), out);
        assertTrue(out.contains("[tip] 条件数量大于1个，无法更改匹配方法。") && out.contains("[value] matchmethod = 1"), out);
        out = host.run("do resultnewentry", "click btnok", "set resultitemname 系数", "close");
        assertTrue(out.contains("[tip] 结果名称不能为空。") && out.contains("[tip] 该名称已存在，不能与已有结果名称同名。"), out);
    }

    /**
     * Renaming a condition without refreshing the grid makes save cancel. After donothing_update
     * and deleting both rows, save asks to confirm an empty grid, and Yes saves table 800 without
     * adding a row back.
     */
    @Test
    void changedSettingsNeedTheGridRefreshedAndAnEmptyGridIsConfirmed() throws Exception {
        host.run("open hsas_datagrade pk=800", "focus hsas_datagrade", "set conditionitemname 等级 0");
        String out = host.run("do save");
        assertTrue(out.contains("[tip] 条件设置或结果设置已修改，请更新数据分级表。") && out.contains("save cancelled"), out);
        host.run("do donothing_update", "focus hsas_datagradeentry", "selectrows entryentity 0,1", "do deleteentry", "focus hsas_datagrade");
        out = host.run("do save");
        assertTrue(out.contains("[confirm] null_grade_save: 数据分级表分录为空，是否继续保存操作？"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[saved] hsas_datagrade 800"), out);
        assertFalse(out.contains("dataentry row 0 added"), out);
    }

    /**
     * Table 700 has one integer condition and no rows; two rows are added and row 0 is set to 30.
     * Setting row 1 to 40 gives no repeat warning, but setting it to 30 does.
     */
    @Test
    void integerConditionsRepeatOnlyWithTheSameValue() throws Exception {
        host.run("put hsbp_datatype {\"id\":4,\"number\":\"integer\",\"name\":\"整数\"}",
            "put hsas_datagrade {\"id\":700,\"name\":\"年龄系数表\",\"matchmethod\":\"1\",\"conditionentryidentify\":[{\"conditionid\":\"age\","
                + "\"conditionitemname\":\"年龄\",\"conditionvaltype\":{\"id\":4,\"number\":\"integer\"}}],\"resultentryidentify\":[{\"resultid\":\"r\","
                + "\"resultitemname\":\"系数\",\"resultvaltype\":" + DECIMAL + ",\"resultaccuracy\":\"2\"}]}",
            "open hsas_datagrade pk=700", "focus hsas_datagrade", "click adddata", "focus hsas_datagrade", "do donothing_add",
            "do donothing_add", "focus hsas_datagradeentry", "set condition-integer-age 30 0");
        String out = host.run("set condition-integer-age 40 1");
        assertFalse(out.contains("条件值重复"), out);
        assertTrue(host.run("set condition-integer-age 30 1").contains("[tip] 条件值重复，请检查。"));
    }

    /**
     * The score cell 1,060 is read as 1060 and shown as 1060.00, following the condition's
     * two-decimal accuracy.
     */
    @Test
    void importedNumbersMayHaveThousandSeparators() throws Exception {
        host.run("open hsas_datagrade pk=800", "focus hsas_datagrade", "do donothing_import");
        String out = host.run("upload [" + HEAD + ",[\"P2\",\"1,060\",\"1.0\"]]", "focus hsas_datagradeentry", "get condition-decimal-score 0");
        assertTrue(out.contains("1 rows imported, 0 failed") && out.endsWith("score = 1060.00"), out);
    }

    /**
     * Editing result 0 and confirming it unchanged must not flag the result's own name as a
     * duplicate.
     */
    @Test
    void anEditedResultKeepsItsOwnName() throws Exception {
        host.run("open hsas_datagrade pk=800", "focus hsas_datagrade");
        String out = host.run("do resultedit", "click btnok", "get resultitemname 0");
        assertFalse(out.contains("该名称已存在"), out);
        assertTrue(out.endsWith("[value] resultitemname = 系数"), out);
    }
}
