/*
 * Tests the salary file form: creating a file from a position, the position picker, the payroll
 * group picker's prerequisites, checks before saving, confirmations when org or region change or
 * the form closes, and stopping pay while business data is unconsumed. The fixture stores
 * countries, orgs, two payroll groups of org 100, a person with one employee and one position, a
 * pay account config, and an audited file SF100 in group 31. newFile fills in a new file and picks
 * position 101.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** One salary file (SalaryFileEdit, form hsas_salaryfile). */
class SalaryFileEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bd_country [{\"id\":1,\"name\":\"中国\"},{\"id\":2,\"name\":\"新加坡\"}]",
            "put itc_taxcalcountry {\"id\":11,\"country\":{\"id\":1},\"enable\":\"1\"}",
            "put bos_org [{\"id\":100,\"name\":\"总公司\"},{\"id\":102,\"name\":\"分公司\"}]",
            "put hsas_payrollgrp [{\"id\":31,\"name\":\"核算组A\",\"org\":{\"id\":100},\"country\":{\"id\":1}},{\"id\":32,\"name\":\"核算组B\",\"org\":{\"id\":100},\"country\":{\"id\":1}}]",
            "put hrpi_person {\"id\":41,\"name\":\"张三\"}",
            "put hrpi_employee {\"id\":42,\"empnumber\":\"E001\",\"person\":{\"id\":41}}",
            "put hsas_depemp {\"id\":101,\"name\":\"主岗\",\"employee\":{\"id\":42},\"person\":{\"id\":41},\"startdate\":\"2024-01-01\",\"otclassify\":{\"id\":1010},\"iscurrentversion\":\"1\",\"datastatus\":\"1\",\"istimeremained\":\"1\"}",
            "put hsas_payaccountcfg {\"id\":71,\"useorg\":{\"id\":100},\"country\":{\"id\":1},\"status\":\"C\",\"enable\":\"1\",\"opentryentity\":[{\"opsalaryitem\":\"other\",\"oppaycurrency\":\"0\",\"oppaymentway\":\"0\",\"oppayscale\":100}]}",
            "put hsas_salaryfile {\"id\":50,\"boid\":50,\"number\":\"SF100\",\"status\":\"C\",\"paystatus\":\"1\",\"person\":{\"id\":41},\"org\":{\"id\":100},\"payrollgroup\":{\"id\":31},\"payrollregion\":{\"id\":1},\"bsed\":\"2024-01-01\"}",
            "grant hsas_salaryfile 47156aff000000ac all", "grant hsas_salaryfile 47150e89000000ac all", "grant itc_taxfile 47156aff000000ac all");
    }

    /**
     * Opens the list, then a new file, sets org 100, region 1 and the given group, and picks
     * position 101 through the employee F7.
     */
    private String newFile(String group) throws Exception {
        return host.run("open hsas_salaryfile_list", "open hsas_salaryfile customStatus=\"ADDNEW\"", "set org 100", "set payrollregion 1",
            "set payrollgroup " + group, "f7 employee", "pick 101");
    }

    /**
     * The person has no file in group 32, so picking the position fills depemp and takes the
     * effective date from the position's start. With addtaxfilecheckbox on, save also stores a pay
     * setting, a tax file and the link between them, then closes the form.
     */
    @Test
    void aNewFileFromAPositionIsSavedWithItsPaySettingAndTaxFile() throws Exception {
        String out = newFile("32");
        assertTrue(out.contains("[visible] addtaxfilecheckbox = true") && out.contains("[list] hsas_depemp: 1 rows"), out);
        assertTrue(out.contains("[value] depemp = 主岗(101)") && out.contains("[value] bsed = 2024-01-01"), out);
        out = host.run("set addtaxfilecheckbox true", "do save");
        assertTrue(out.contains("[saved] hsas_paysetting") && out.contains("[saved] itc_taxfile") && out.contains("[saved] hsas_salarytaxfilerel"), out);
        assertTrue(out.contains("[close] hsas_salaryfile returns"), out);
    }

    /**
     * Position 102 belongs to employee 99, while file 51 belongs to employee 42, so only position
     * 101 is listed.
     */
    @Test
    void aSavedFilesPositionPickerOffersOnlyItsPersonsPositions() throws Exception {
        host.run("put hsas_depemp {\"id\":102,\"name\":\"别人的岗\",\"employee\":{\"id\":99},\"otclassify\":{\"id\":1010},\"istimeremained\":\"1\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\"}",
            "put hsas_salaryfile {\"id\":51,\"person\":{\"id\":41},\"employee\":{\"id\":42},\"org\":{\"id\":100},\"payrollgroup\":{\"id\":32},\"payrollregion\":{\"id\":1}}");
        String out = host.run("open hsas_salaryfile pk=51", "f7 employee");
        assertTrue(out.contains("[list] hsas_depemp: 1 rows") && out.contains("name=主岗") && !out.contains("别人的岗"), out);
    }

    /**
     * Picking 102 directly is refused because the picker did not list it.
     */
    @Test
    void thePositionPickerRefusesAPositionItDoesNotList() throws Exception {
        host.run("put hsas_depemp {\"id\":102,\"name\":\"别人的岗\",\"employee\":{\"id\":99},\"otclassify\":{\"id\":1010},\"istimeremained\":\"1\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\"}",
            "put hsas_salaryfile {\"id\":51,\"person\":{\"id\":41},\"employee\":{\"id\":42},\"org\":{\"id\":100},\"payrollgroup\":{\"id\":32},\"payrollregion\":{\"id\":1}}");
        String out = host.run("open hsas_salaryfile pk=51", "f7 employee", "pick 102");
        assertTrue(out.contains("[pick] refused: hsas_depempf7querylistf7 does not list row 102") && !out.contains("depemp = 别人的岗"), out);
    }

    /**
     * The group picker first needs an org, then a region. A new file in group 31 dated before the
     * position's start asks for confirmation; with a valid date, save still fails because the
     * person already has file SF100 in group 31.
     */
    @Test
    void theGroupNeedsOrgAndRegionAndAFileIsCheckedBeforeSaving() throws Exception {
        String out = host.run("open hsas_salaryfile", "f7 payrollgroup");
        assertTrue(out.contains("[error] 请先选择算发薪管理组织后，再选择“薪资核算组”。"), out);
        out = host.run("set org 100", "f7 payrollgroup");
        assertTrue(out.contains("[error] 请选择发薪管理属地后再选择“薪资核算组”。"), out);
        host.run("close");
        out = newFile("31") + host.run("set bsed 2023-06-01", "do save", "answer Cancel", "set bsed 2024-02-01", "do save");
        assertTrue(out.contains("档案生效日期2023-06-01超出所选中的岗位的日期范围2024-01-01 至 2999-12-31"), out);
        assertTrue(out.contains("[error] 张三（E001）：已存在薪资核算组为核算组A的薪资档案SF100，不允许新增") && !out.contains("[saved] hsas_salaryfile"), out);
    }

    /**
     * On file 50, changing the region asks first, and Cancel keeps region 1; changing the org
     * asks, and Yes clears the group. Closing after these edits asks about unsaved changes, and
     * Yes closes the form.
     */
    @Test
    void changingOrgOrRegionAsksBeforeClearingTheGroupAndClosingAsksAboutChanges() throws Exception {
        String out = host.run("open hsas_salaryfile pk=50", "set payrollregion 2", "answer Cancel", "set org 102", "answer Yes", "get payrollgroup");
        assertTrue(out.contains("[confirm] callbackRegion: 更改后，会清空“薪资核算组”、“算发薪方式”") && out.contains("[value] payrollregion = 中国(1)"), out);
        assertTrue(out.contains("[confirm] callbackOrg:") && out.contains("[value] payrollgroup = null"), out);
        out = host.run("close", "answer Yes");
        assertTrue(out.contains("[confirm] continue_close: 检测到您有更改内容") && out.contains("[close] hsas_salaryfile\n"), out);
    }

    /**
     * Business data 401 is audited for file 50 and not yet consumed, so stopping pay asks first
     * and the first saveafteraudit is cancelled; Yes then saves. Once a calnonbizdatarel row links
     * 401, saving again asks nothing.
     */
    @Test
    void stoppingPayWithUnconsumedBusinessDataAsksFirst() throws Exception {
        host.run("put hsas_nonrecurbizdata {\"id\":401,\"salaryfile\":{\"id\":50},\"auditstatus\":\"C\",\"bsed\":\"2024-03-01\"}");
        String out = host.run("open hsas_salaryfile pk=50", "set paystatus 0", "do saveafteraudit");
        assertTrue(out.contains("存在未被消费的非循环业务数据") && out.contains("saveafteraudit cancelled"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[saved] hsas_salaryfile 50") && out.contains("saveafteraudit done"), out);
        host.run("put hsas_calnonbizdatarel {\"id\":402,\"bizdataid\":401}");
        out = host.run("do saveafteraudit");
        assertFalse(out.contains("[confirm]"), out);
    }
}
