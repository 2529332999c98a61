/*
 * Runs collaboration assemble plugins by class name through the host's colla command with a JSON
 * input, then checks saved records, results, warnings and failures in the output. PKG is the
 * command prefix that each test completes with a class name and payload, and POS is a hsas_depemp
 * payload for position 601, the position the seeded salary file points to. The setup seeds one
 * salary file, 501, that is audited, current, and tied to position 601, employee 111, org 100 and
 * payroll group 401.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CloudCollaPluginsTest {
    private static final String PKG = "colla kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin.";
    private static final String POS = "\"hsas_depemp\":[{\"id\":601,\"number\":\"POS001\"}]";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_salaryfile [{\"id\":501,\"number\":\"SF001\",\"depemp\":{\"id\":601},\"employee\":{\"id\":111},\"org\":{\"id\":100},"
            + "\"payrollgroup\":{\"id\":401},\"paystartdate\":\"2024-01-01\",\"status\":\"C\",\"iscurrentversion\":true}]");
    }

    @Test
    void reEntrySyncsTheEarlierRecordsOfTheSameNumber() throws Exception {
        // Person 101 and the hrpi person share boid 1001 and number P001; person 102 has another
        // number and serves as the record that must stay untouched.
        host.run("put hsas_personhr [{\"id\":101,\"boid\":1001,\"number\":\"P001\",\"name\":\"旧\"},{\"id\":102,\"boid\":1002,\"number\":\"P002\"}]",
            "put hsas_employee {\"id\":111,\"boid\":1101,\"person\":1001,\"empnumber\":\"OLD\"}",
            "put hrpi_person {\"id\":201,\"boid\":1001,\"number\":\"P001\",\"name\":\"张三\"}",
            "put hrpi_employee {\"id\":211,\"boid\":1101,\"person\":1001,\"empnumber\":\"E001\"}");
        // A current-version re-entry for P001 must save the earlier employee 111 and person 101
        // and leave 102 alone.
        String out = host.run(PKG + "CloudCollaPersonReEntryDataAssemblePlugin {\"trigger\":\"hsas_personhr\",\"fieldMap\":{\"hsas_personhr\":"
            + "[{\"boid\":3001,\"number\":\"P001\",\"iscurrentversion\":true}]}}", "open hsas_personhr pk=101");
        assertTrue(out.contains("[saved] hsas_employee 111") && out.contains("[saved] hsas_personhr 101") && !out.contains("102"), out);
        // The same payload marked not current must save nothing.
        out = host.run(PKG + "CloudCollaPersonReEntryDataAssemblePlugin {\"trigger\":\"hsas_personhr\",\"fieldMap\":{\"hsas_personhr\":"
            + "[{\"boid\":3001,\"number\":\"P001\",\"iscurrentversion\":false}]}}");
        assertFalse(out.contains("[saved]"), out);
    }

    @Test
    void salaryFilesAreAddedChangedOrGivenNewPayDatesByFlowType() throws Exception {
        String run = PKG + "CloudCollaSalaryFileDataAssemblePlugin {\"trigger\":\"hsas_salaryfile\",\"flowType\":";
        // Flow type 1 with a new number on position 602 gives a NEW record.
        String out = host.run(run + "\"1\",\"fieldRule\":{\"hsas_salaryfile\":[{\"number\":\"SF002\",\"depemp\":{\"id\":602},\"payrollgroup\":{\"id\":401}}]}}");
        assertTrue(out.contains("type=NEW") && out.contains("[saved] hsas_salaryfile"), out);
        // Same position and same payroll group as file 501 gives DO_NOTHING for 501 with no save.
        out = host.run(run + "\"1\",\"fieldRule\":{\"hsas_salaryfile\":[{\"depemp\":{\"id\":601},\"payrollgroup\":{\"id\":401}}]}}");
        assertTrue(out.contains("type=DO_NOTHING, dataId=501") && !out.contains("[saved]"), out);
        // A different payroll group, 402, turns the same row into a CHANGE of 501.
        out = host.run(run + "\"1\",\"fieldRule\":{\"hsas_salaryfile\":[{\"depemp\":{\"id\":601},\"payrollgroup\":{\"id\":402}}]}}");
        assertTrue(out.contains("type=CHANGE, dataId=501"), out);
        // Flow type 2 with an end date saves file 501 as a change.
        out = host.run(run + "\"2\",\"fieldRule\":{\"hsas_salaryfile\":[{\"depemp\":{\"id\":601},\"payenddate\":\"2025-06-30\"}]}}");
        assertTrue(out.contains("[saved] hsas_salaryfile 501") && out.contains("type=CHANGE"), out);
        // Any flow type the plugin does not handle fails with a message that names it.
        out = host.run(run + "\"9\",\"fieldRule\":{\"hsas_salaryfile\":[{\"depemp\":{\"id\":603}}]}}");
        assertTrue(out.contains("[colla] failed: 不支持的协作流程类型：9。"), out);
    }

    @Test
    void paySettingIsUpdatedAndOnlyMissingCardsWarn() throws Exception {
        // The rule engine flag turns the update on; each call appends its own effect time and
        // closes the JSON.
        String run = PKG + "CloudCollaSalaryFilePaySettingAssemblePlugin {\"trigger\":\"hsas_paysetting\",\"saveData\":{" + POS + "},"
            + "\"ruleEngine\":{\"hsas_paysetting_isupdate\":true},\"effectTime\":";
        // Without a pay account config for org 100, the run still finishes but warns and saves
        // nothing.
        String out = host.run(run + "\"2025-04-01\"}");
        assertTrue(out.contains("[colla] done") && !out.contains("[saved]"), out);
        assertTrue(out.contains("[colla warning] 薪资档案“SF001”所属组织没有可用的发放规则，未更新发放设置。"), out);
        // Once an audited, enabled config for org 100 exists, the pay setting is saved and only
        // the missing bank card warns.
        out = host.run("put hsas_payaccountcfg {\"id\":701,\"org\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\"}", run + "\"2025-04-01\"}");
        assertTrue(out.contains("[saved] hsas_paysetting") && out.contains("[colla warning] 薪资档案“SF001”的员工没有银行卡，未更新银行卡。"), out);
        // An effect time before file 501's pay start date finds no file for the position, so the
        // run fails.
        out = host.run(run + "\"2023-04-01\"}");
        assertTrue(out.contains("[colla] failed: （）：岗位(POS001)在2023-04-01不存在薪资档案，无法更新薪资发放设置。"), out);
    }

    @Test
    void personChangesNeedADateAndExactlyOneFile() throws Exception {
        String run = PKG + "CloudCollaSalaryFilePersonChangeAssemblePlugin {\"trigger\":\"hsas_personchange\",\"taskCenterId\":901,\"saveData\":{"
            + POS + "},\"fieldRule\":{\"hsas_personchange\":[{\"changereason\":{\"id\":801}";
        String out = host.run("put hsas_changereason {\"id\":801,\"name\":\"入职\"}", run + ",\"changedate\":\"2025-04-01\"}]}}");
        assertTrue(out.contains("[saved] hsas_personchange") && out.contains("[colla] done"), out);
        // Repeating the same reason on the same date is reported as a duplicate.
        out = host.run(run + ",\"changedate\":\"2025-04-01\"}]}}");
        assertTrue(out.contains("[colla error] 2025-04-01已存在相同事由的人员变动记录。"), out);
        // The payload closed without changedate fails before anything is saved.
        assertTrue(host.run(run + "}]}}").contains("[colla] failed: 变动日期为空，无法生成人员变动记录。"));
        // A second audited file on the same position starts later than 501 but before the next
        // change date, so two files match that date.
        host.run("put hsas_salaryfile {\"id\":502,\"number\":\"SF009\",\"depemp\":{\"id\":601},\"paystartdate\":\"2024-06-01\",\"status\":\"C\"}");
        out = host.run(run + ",\"changedate\":\"2025-05-01\"}]}}");
        assertTrue(out.contains("在2025-05-01存在多个薪资档案，无法生成人员变动记录。"), out);
    }

    @Test
    void socialInsuranceFileGoesThroughItsService() throws Exception {
        String run = PKG + "CloudCollaSInsurFileDataAssemblePlugin {\"trigger\":\"hcsi_sinsurfile\",\"fieldRule\":{\"hcsi_sinsurfile\":";
        // Splitting on the saved marker gives three parts only when exactly two files were saved,
        // one per input row.
        String out = host.run(run + "[{\"number\":\"SI001\",\"employee\":{\"id\":111}},{\"number\":\"SI004\",\"employee\":{\"id\":112}}]}}");
        assertTrue(out.split("\\[saved\\] hcsi_sinsurfile").length == 3 && out.contains("result {hcsi_sinsurfile=[{dataId="), out);
        // A file row without an employee fails the whole run.
        assertTrue(host.run(run + "[{\"number\":\"SI002\"}]}}").contains("[colla] failed: 社保档案缺少员工。"));
    }

    @Test
    void taxFileNeedsChinaTaxAndIsRelatedToTheSingleAuditedFile() throws Exception {
        String run = PKG + "CloudCollaTaxFileDataAssemblePlugin {\"trigger\":\"itc_taxfile\",\"fieldRule\":{\"itc_taxfile\":[{\"number\":\"TF001\","
            + "\"employee\":{\"id\":111},\"taxunit\":{\"id\":1}}]},\"apiData\":{";
        // With no tax calculation country record seeded, the run fails as not enabled.
        assertTrue(host.run(run + POS + "}}").contains("[colla] failed: 未启用中国个税云计算服务。"));
        // After an enabled country record is seeded, the replace adds a second file row, TF002, so
        // two tax files and one relation are expected.
        String out = host.run("put itc_taxcalcountry {\"id\":951,\"country\":{\"id\":1000001},\"enable\":\"1\"}",
            run.replace("}]}", "},{\"number\":\"TF002\",\"employee\":{\"id\":112},\"taxunit\":{\"id\":1}}]}") + POS + "}}");
        assertTrue(out.split("\\[saved\\] itc_taxfile").length == 3 && out.contains("[saved] hsas_salarytaxfilerel") && !out.contains("warning"), out);
        // Position 699 has no audited salary file, so it only warns and no relation is saved.
        out = host.run(run + "\"hsas_depemp\":[{\"id\":699,\"number\":\"POS099\"}]}}");
        assertTrue(out.contains("[colla warning] （）：岗位(POS099)不存在已审核的人员薪资档案，无法关联个税档案。")
            && !out.contains("salarytaxfilerel"), out);
    }
}
