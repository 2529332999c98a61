package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** Salary-file sub-records, pay settings and bank cards from imports (SalaryFileBlockBatchImportPlugin,
 * PaySettingBatchImportPlugin, PersonBankCardImportPlugin). */
class SalaryFileImportPluginsTest {
    private static final String BLOCK = "batchimport hsas_empposorgrel kd.swc.hsas.formplugin.web.salaryfile.SalaryFileBlockBatchImportPlugin ";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_salaryfile [{\"id\":50,\"number\":\"SF100\"},{\"id\":51,\"number\":\"SF101\"},{\"id\":52,\"number\":\"SF102\"}]",
            "put hsas_depemp [{\"id\":101,\"number\":\"POS-A\"},{\"id\":102,\"number\":\"POS-B\"}]",
            "put hsas_empposorgrel {\"id\":201,\"salaryfile\":{\"id\":51},\"iscurrentversion\":\"1\",\"entryentity\":[{\"workrole\":{\"id\":101}}]}");
    }

    private static String row(String file, String bsed, String role) {
        return "{\"salaryfile\":{\"number\":\"" + file + "\"},\"bsed\":\"" + bsed + "\",\"entryentity\":[{\"workrole\":{\"number\":\"" + role + "\"}}]}";
    }

    @Test
    void subRecordsAreAddedOrReplacedByTheImportType() throws Exception {
        String out = host.run(BLOCK + "{\"importtype\":\"new\"} [" + row("SF100", "2024-01-01", "POS-A") + "," + row("SF101", "2024-01-01", "POS-B") + ","
            + row("SF999", "2024-01-01", "POS-A") + "]");
        assertTrue(out.contains("rows [1] imported") && out.contains("row 2: 薪资档案:SF101已存在任职经历,请选择更新导入。")
            && out.contains("row 3: “salaryfile”的值“SF999”不存在。"), out);
        out = host.run(BLOCK + "{\"importtype\":\"override\",\"KeyFields\":\"number\"} [" + row("SF101", "2024-01-01", "POS-B") + "]");
        assertTrue(out.contains("row 1: 数据替换规则唯一值必须选择薪资档案。") && !out.contains("[saved]"), out);
        out = host.run(BLOCK + "{\"importtype\":\"override\",\"KeyFields\":\"salaryfile\"} [" + row("SF101", "2024-05-01", "POS-B") + ","
            + row("SF102", "2024-03-01", "POS-B") + "," + row("SF101", "2024-02-01", "POS-A") + "]");
        // the rows of one file go in date order; a file without rows cannot be overridden
        assertTrue(out.contains("rows [3,1] imported") && out.contains("row 2: 薪资档案:SF102不存在任职经历，请选择其他导入方式。"), out);
    }

    @Test
    void paySettingsTakeOneSetOfRowsAFileAndMarkTheSettingChangedByHand() throws Exception {
        host.run("put hsbs_salaryitem {\"id\":21,\"number\":\"SI001\",\"name\":\"实发工资\"}",
            "put hsas_paysetting {\"id\":81,\"salaryfile\":{\"id\":51},\"iscurrentversion\":\"1\",\"entryentity\":[{\"salaryitemmark\":\"other\"}]}");
        String pay = "[{\"salaryfile\":{\"number\":\"SF101\"},\"entryentity\":[{\"salaryitemmark\":\"1\",\"salaryitem\":{\"number\":\"SI001\"},\"payrate\":100}]},"
            + "{\"salaryfile\":{\"number\":\"SF102\"},\"entryentity\":[]},{\"salaryfile\":{\"number\":\"SF102\"},\"entryentity\":[]}]";
        String out = host.run("batchimport hsas_paysetting kd.swc.hsas.formplugin.web.salaryfile.PaySettingBatchImportPlugin {\"importtype\":\"new\"} " + pay,
            "open hsas_paysetting pk=81L salaryfileid=\"51\"", "get salaryitemshow 0", "get ismanuallymodify");
        assertTrue(out.contains("[saved] hsas_paysetting 81") && out.contains("rows [1] imported"), out);
        assertTrue(out.contains("row 2: 一份人员薪资档案一次只能导入一份数据。档案“SF102”存在多份数据") && out.contains("row 3:"), out);
        assertTrue(out.contains("[value] salaryitemshow = 实发工资") && out.contains("[value] ismanuallymodify = true"), out);
    }

    @Test
    void bankCardsAreAddedThroughThePersonServiceOnlyForCompleteRows() throws Exception {
        host.run("put hrpi_employee [{\"id\":42,\"number\":\"E001\",\"person\":{\"id\":41}},{\"id\":44,\"number\":\"E002\",\"person\":{\"id\":43}}]",
            "put bd_finorginfo {\"id\":71,\"number\":\"ICBC01\"}");
        String card = "{\"employee\":{\"number\":\"E00%d\"},\"bankdeposit\":{\"number\":\"%s\"},\"cardpurpose\":[],\"bankcardnum\":%s}";
        String out = host.run("batchimport hrpi_perbankcard kd.swc.hsas.formplugin.web.salaryfile.PersonBankCardImportPlugin {} ["
            + String.format(card, 1, "ICBC01", "\"6222001\"") + "," + String.format(card, 2, "ICBC01", "null") + "," + String.format(card, 2, "BOC99", "\"6222002\"") + "]");
        assertTrue(out.contains("rows [1] imported") && out.contains("row 2: “bankcardnum”不能为空。") && out.contains("row 3: “bankdeposit”的值“BOC99”不存在。"), out);
        out = host.run("batchimport hrpi_perbankcard kd.swc.hsas.formplugin.web.salaryfile.PersonBankCardImportPlugin {} [" + String.format(card, 2, "ICBC01", "\"6222001\"") + "]");
        // the card number is taken already: the service refuses the batch
        assertTrue(out.contains("row 0: 导入异常，请联系管理员。"), out);
        assertFalse(out.contains("[saved]"), out);
    }
}
