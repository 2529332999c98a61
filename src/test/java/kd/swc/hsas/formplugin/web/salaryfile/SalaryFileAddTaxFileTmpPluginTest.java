/*
 * Tests the tax file page opened as a child of a salary file page. It checks the values copied
 * from the salary file, the card types loaded for the country, and that opening without a parent
 * is refused. It also checks picker filters drawn from the tax app's permissions and the confirm
 * shown when org differs from the salary file.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryFileAddTaxFileTmpPluginTest {
    private HostScript host;

    /**
     * Org 300 belongs to country 1 through its admin division; groups 61 and 62 belong to app itc
     * and 63 to hsas. The grants cover org 100, org 300 and group 61.
     */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bd_country {\"id\":1,\"name\":\"中国\"}",
            "put bos_org [{\"id\":100,\"name\":\"总公司\"},{\"id\":200,\"name\":\"分公司\"},{\"id\":300,\"name\":\"北京纳税单位\",\"admindivision\":{\"country\":{\"id\":1}}},{\"id\":400,\"name\":\"上海纳税单位\"}]",
            "put hbss_empgroup [{\"id\":61,\"name\":\"正式员工\",\"app\":\"itc\"},{\"id\":62,\"name\":\"外包\",\"app\":\"itc\"},{\"id\":63,\"name\":\"实习\",\"app\":\"hsas\"}]",
            "put iit_taxbasedata [{\"id\":71,\"country\":{\"id\":1},\"field\":\"cardtype\",\"number\":\"1\",\"name\":\"居民身份证\"},{\"id\":72,\"country\":{\"id\":1},\"field\":\"cardtype\",\"number\":\"2\",\"name\":\"护照\"}]",
            "put hsas_salaryfile {\"id\":36,\"name\":\"张三\",\"org\":{\"id\":100},\"empgroup\":{\"id\":61}}",
            "grant itc_taxfile 47156aff000000ac 100", "grant itc_taxfile 47150e89000000ac 300", "grant itc_taxfile empgroup 61");
    }

    @Test
    void taxFileOpensFromTheSalaryFileWithItsValuesAndTheCountrysItems() throws Exception {
        // Opening the salary file first makes it the parent, whose org and group fill the tax
        // file; card types come from country 1's tax base data.
        String out = host.run("open hsas_salaryfile pk=36L", "open itc_taxfile countryId=\"1\"");
        assertTrue(out.contains("[value] org = 总公司(100)") && out.contains("[value] empgroup = 正式员工(61)"), out);
        assertTrue(out.contains("[items] cardtype = [1=居民身份证, 2=护照]"), out);
    }

    @Test
    void pageIsAChildPageOnly() throws Exception {
        // Without a salary file page below it, opening is cancelled.
        assertTrue(host.run("open itc_taxfile countryId=\"1\"").contains("[open] itc_taxfile cancelled"));
    }

    @Test
    void pickersFollowTheTaxAppPermissions() throws Exception {
        host.run("open hsas_salaryfile pk=36L", "open itc_taxfile");
        // Org is limited to granted org 100. Group is limited to granted 61 within itc's 61 and
        // 62. Tax unit is limited to country 1 and granted 300.
        String out = host.run("f7 org", "f7 empgroup", "set taxregion 1", "f7 taxunit");
        assertTrue(out.contains("[f7] org on bos_org filters [id in [100]]") && !out.contains("分公司"), out);
        assertTrue(out.contains("filters [id in [61], id in [61, 62]]") && !out.contains("外包(62)"), out);
        assertTrue(out.contains("filters [admindivision.country.id = 1, id in [300]]") && !out.contains("上海纳税单位"), out);
    }

    @Test
    void aValueOtherThanTheSalaryFilesAsksAndRefocuses() throws Exception {
        host.run("open hsas_salaryfile pk=36L", "open itc_taxfile");
        // Org 200 differs from the file's 100, so a confirm is shown and focus returns to org;
        // setting 100 asks nothing.
        String out = host.run("set org 200", "answer OK");
        assertTrue(out.contains("[confirm] VALUE_NOT_SAME_TIPS_org: “org”与薪资档案不一致，请确认。") && out.endsWith("[focus] org false"), out);
        out = host.run("set org 100");
        assertTrue(!out.contains("[confirm]"), out);
    }
}
