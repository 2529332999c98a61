/*
 * Checks the overview embedded in an approval bill. Opening bill 405 for modify, waiting, then
 * clicking the progress bar shows and hides a loading message and reaches 100%. It then renders
 * one name entry per enabled template row, as a label and a value. The later tests replace the
 * template or the bill with put commands before opening it, so each test sees its own data.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The overview embedded in an approval bill, driven as scripts/approve-overview.txt does, on its data. */
class ApproveOverviewTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only put and grant lines are replayed; the script's own form steps are not run.
        for (String line : Files.readAllLines(Paths.get("scripts/approve-overview.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
    }

    @Test
    void overviewSumsTheBillsPersonsOverItsTasks() throws Exception {
        String out = host.run("open hsas_approvebill_list", "select 405", "do modify", "sleep 1",
            "focus hsas_approveoverview", "click progressbarap");
        assertTrue(out.contains("[loading] 数据加载中，请稍候。") && out.contains("[loading] hidden")
            && out.contains("[progress] progressbarap 100%"), out);
        // persons of the bill only (not 1024); total salary from the rule of task 501 only (502's rule has none);
        // text item counted where it has a value; the row without a field stays empty; the disabled row is left out
        assertTrue(out.contains("{\"name\":\"人数：3\"") && out.contains("{\"name\":\"总薪资：11000\"")
            && out.contains("{\"name\":\"绩效奖金：1200\"") && out.contains("{\"name\":\"备注人数：2\"")
            && out.contains("{\"name\":\"未选字段：\"") && !out.contains("停用行"), out);
    }

    @Test
    void aRowOnThePersonsNumberCountsThePersons() throws Exception {
        // Template 315 is replaced by one text row on the employee-number field. Its value of 3
        // equals the person count, so the row counts persons.
        host.run("put hsas_approvebilltpl [{\"id\":315,\"boid\":305,\"number\":\"TPL05\",\"name\":\"概览模板\",\"createorg\":{\"id\":100},"
            + "\"status\":\"C\",\"enable\":\"1\",\"datastatus\":\"1\",\"overviewentryentity\":[{\"isenable\":true,\"displayname\":\"工号数\","
            + "\"datasource\":\"2\",\"selectfield\":\"other_empnumber\",\"fieldtype\":\"text\",\"valuetype\":\"1\"}]}]");
        String out = host.run("open hsas_approvebill_list", "select 405", "do modify", "sleep 1",
            "focus hsas_approveoverview", "click progressbarap");
        assertTrue(out.contains("{\"name\":\"工号数：3\"") && out.contains("[loading] hidden"), out);
    }

    @Test
    void aTaskWhoseRuleHasNoTotalSalaryAddsNoTotal() throws Exception {
        // Bill 405 is reduced to person 1023 on the same two tasks, so every row works over that
        // one person and the total-salary label gets no value.
        host.run("put hsas_approvebill [{\"id\":405,\"billno\":\"SA0405\",\"billname\":\"一月汇总单\",\"billstatus\":\"A\","
            + "\"org\":{\"id\":100},\"approvebilltplv\":{\"id\":315},\"caltasks\":[501,502],\"payrollgroups\":[601],"
            + "\"calentryentity\":[{\"seq\":1,\"calpersonid\":1023,\"caltableid\":2023}]}]");
        String out = host.run("open hsas_approvebill_list", "select 405", "do modify", "sleep 1",
            "focus hsas_approveoverview", "click progressbarap");
        assertTrue(out.contains("{\"name\":\"人数：1\"") && out.contains("{\"name\":\"总薪资：\"")
            && out.contains("{\"name\":\"绩效奖金：100\"") && out.contains("{\"name\":\"备注人数：1\""), out);
    }
}
