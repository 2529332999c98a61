/*
 * Exercises the accumulator form and list through the script host. Each test opens a new
 * accumulator numbered ACC001, then adds entry rows, saves and runs status operations, and checks
 * the tips, confirms and saved records that are printed.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class AccumulatorTest {
    private HostScript host;

    @BeforeEach
    void open() throws Exception {
        host = new HostScript();
        host.run("open hsas_accumulator", "set number ACC001", "set name 年度累计应发");
    }

    @Test
    void accumulatorIsSavedSubmittedAuditedAndDisabled() throws Exception {
        // One dimension row and one member row make the accumulator valid, so save, submit and
        // audit pass without tips; disable then waits for a confirm.
        String out = host.run("do newentry_accdimension", "set dimitem salaryfile 0", "do newentry_accmember",
            "set accmemberitem 基本工资 0", "do save", "do submit", "do audit", "do disable");
        assertTrue(out.contains("[operation] audit done") && !out.contains("[tip]"), out);
        assertTrue(out.contains("[confirm] disable_acc: 禁用后，将导致累加器不可用。是否继续？"), out);
        // Answering OK disables it, and enable reads 0.
        out = host.run("answer OK", "get enable");
        assertTrue(out.contains("[operation] disable done") && out.contains("enable = 0"), out);
    }

    @Test
    void blankRowsAreReportedByRowAndDimensionsStopAtFive() throws Exception {
        // Dimension row 1 stays blank, so the tip names row 2 because rows are shown counting from
        // 1; member rows are not checked until the dimensions pass.
        String out = host.run("do newentry_accdimension", "do newentry_accdimension", "set dimitem d1 0",
            "do newentry_accmember", "do save");
        assertTrue(out.contains("[tip] 第2行，累加子维度项目名称不能为空。") && out.contains("save cancelled"), out);
        assertFalse(out.contains("累加成员项目名称"), "member rows are checked only once the dimensions pass");
        out = host.run("set dimitem d2 1", "do submit");
        assertTrue(out.contains("[tip] 第1行，累加成员项目名称不能为空。") && out.contains("submit cancelled"), out);
        // Two rows already exist, so three adds create rows 2 to 4. Row 4 is the fifth row, and
        // the fourth add is refused by the limit of five.
        out = host.run("do newentry_accdimension", "do newentry_accdimension", "do newentry_accdimension", "do newentry_accdimension");
        assertTrue(out.contains("row 4 added") && out.contains("[tip] 已有5个累加维度，不允许再添加新累加维度。"), out);
    }

    @Test
    void entryRowsAreDeletedOnlyAfterYes() throws Exception {
        host.run("do newentry_accdimension", "do newentry_accdimension", "do newentry_accdimension");
        // Rows 0 and 2 are selected; answering No keeps both rows.
        String out = host.run("selectrows accdimitementry 0,2", "do deleteentry_accdimension", "answer No");
        assertTrue(out.contains("你已选择2条记录，删除后无法恢复，是否继续？") && !out.contains("deleted"), out);
        // Answering Yes deletes both selected rows together.
        out = host.run("do deleteentry_accdimension", "answer Yes");
        assertTrue(out.contains("[entry] accdimitementry rows [0, 2] deleted"), out);
    }

    @Test
    void emptyMembersNeedAConfirmInStatusAAndAreRefusedOtherwise() throws Exception {
        // With no member rows, a save in the new state asks for a confirm and writes nothing until
        // the answer is Yes.
        String out = host.run("do save");
        assertTrue(out.contains("[confirm] saveAccMemEntry: 您未维护累加成员。是否继续？") && !out.contains("[saved]"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[saved] hsas_accumulator") && out.contains("save done"), out);
        // Once saved, audit with no members is refused, and after submit even save is refused.
        out = host.run("do audit");
        assertTrue(out.contains("[tip] 非暂存状态下，累加成员分录不能为空。") && out.contains("audit cancelled"), out);
        out = host.run("do submit", "do save");
        assertTrue(out.contains("[tip] 非暂存状态下，累加成员分录不能为空。") && out.contains("save cancelled"), out);
    }

    @Test
    void listDisableAsksWithTheCountAndDeleteIgnoresCumulateRecords() throws Exception {
        // The list disable asks once for both selected records and then saves each of them.
        host.run("put hsas_accumulator [{\"id\":11,\"number\":\"A11\",\"enable\":\"1\"},{\"id\":12,\"number\":\"A12\",\"enable\":\"1\"}]",
            "open hsas_accumulator_list", "select 11,12");
        String out = host.run("do disable", "answer OK");
        assertTrue(out.contains("选中的2行记录禁用后，将导致累加器不可用。是否继续？"), out);
        assertTrue(out.contains("[saved] hsas_accumulator 11") && out.contains("[saved] hsas_accumulator 12"), out);
        // Record 12 has no cumulate records in the data, so its delete goes through.
        out = host.run("select 12", "do delete");
        assertTrue(out.contains("[deleted] hsas_accumulator 12"), out);
    }
}
