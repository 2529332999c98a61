/*
 * Tests the result template form, its list and its import plugin on the data of
 * scripts/calresulttpl.txt. Setup opens a new template numbered TPL03 for org 100. Tests choose
 * payroll groups, add salary items and person fields as columns through tree pickers, and save
 * with a confirmation when a group already has a default template. They also cover the org-change
 * confirmation, list filters limited to permitted orgs, and imports from the file's import line or
 * inline JSON that keep one default and refuse unknown items and orgs.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** Result templates on the data of scripts/calresulttpl.txt (its puts and grants). */
class CalResultTplTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only put and grant lines of the script file set up data; its import line is read later
        // by the import test.
        host.run(Files.readAllLines(Paths.get("scripts/calresulttpl.txt")).stream()
            .filter(l -> l.startsWith("put ") || l.startsWith("grant ")).toArray(String[]::new));
        host.run("open hsas_calresulttpl", "set number TPL03", "set name 总部工资模板", "set org 100");
    }

    @Test
    void templateIsBuiltWithBothPickersAndReplacesTheGroupDefaultAfterConfirm() throws Exception {
        // The group picker is filtered to org 100, so the branch group is absent; isdefault
        // becomes editable once groups are set, and the item tree leaves the disabled item out.
        String out = host.run("f7 payrollgroups", "set payrollgroups [21,22]", "set isdefault 1", "do resultcontent_additem");
        assertTrue(out.contains("filters [org = 100]") && !out.contains("分公司核算组") && out.contains("[enable] isdefault = true"), out);
        assertTrue(out.contains("[tree]     SL_SI003 社保扣款") && out.contains("[tree]   SP_SP001 出勤天数") && !out.contains("停用项目"), out);
        // The two checked items become two result rows, and saving the dialog writes their codes
        // and names back into the template.
        out = host.run("check treeviewap SL_SI002,SL_SI003", "do do_addcolumn", "click btnsave");
        assertTrue(out.contains("[value] itemunicodeid[1] = SL_SI003") && out.contains("[value] itemname[0] = 岗位津贴"), out);
        // Person fields are grouped under the salary-file node; the added row records its rule
        // object and field number.
        out = host.run("do calperson_additem", "check treeviewap empnumber", "do do_addcolumn", "click btnsave");
        assertTrue(out.contains("[tree]   FILE 薪资档案") && out.contains("[value] perruleobj[0] = 员工信息(51)") && out.contains("[value] fieldnumber[0] = empnumber"), out);
        // One of groups 21 and 22 already has a default template, so the save stops at a
        // confirmation; answering Yes saves.
        out = host.run("do save");
        assertTrue(out.contains("[confirm] calresultdefaultsave: 当前所选薪资核算组部分或全部已存在默认模板") && out.contains("save cancelled"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[saved] hsas_calresulttpl") && out.contains("[operation] save done"), out);
        // Reading the store directly shows the template was persisted, not only printed in the
        // trace.
        assertTrue(kd.bos.host.Store.query("hsas_calresulttpl", null, null).stream().anyMatch(t -> "总部工资模板".equals(t.getString("name"))));
    }

    @Test
    void itemsNeedAGroupAndASaveNeedsItems() throws Exception {
        // Without groups, adding items tips and opens no picker, and a save with no content rows
        // is refused.
        String out = host.run("do resultcontent_additem", "set payrollgroups [22]", "set isdefault 1", "do save");
        assertTrue(out.contains("[tip] 请选择薪资核算组。") && !out.contains("hsas_calitemselect"), out);
        assertTrue(out.contains("[error] 请填写“结果表内容设置”。") && out.contains("save cancelled"), out);
        // With nothing checked, adding a column asks for a selection and saving asks for items
        // first; changing the groups resets isdefault to null.
        out = host.run("do resultcontent_additem", "do do_addcolumn", "click btnsave", "set payrollgroups [21]", "get isdefault");
        assertTrue(out.contains("[tip] 请先选中数据。") && out.contains("[tip] 请先添加项目。") && out.contains("isdefault = null"), out);
    }

    @Test
    void orgChangeAsksFirstAndCancelRestoresTheOldOrg() throws Exception {
        // Groups are set first so the org change has data to lose and asks before going on.
        host.run("set payrollgroups [21]");
        // Cancel brings back the old org 100.
        String out = host.run("set org 200", "answer Cancel", "get org");
        assertTrue(out.contains("[confirm] orgchangeclosed: 模板基础资料将改变") && out.endsWith("[value] org = 总公司(100)"), out);
        // Yes keeps the new org and empties the groups chosen under the old one.
        out = host.run("set org 200", "answer Yes", "get payrollgroups");
        assertTrue(out.endsWith("[value] payrollgroups = []"), out);
    }

    @Test
    void templateListLimitsGroupFiltersToPermittedOrgsAndClearsTheOrgDefault() throws Exception {
        // In the list, the group-org filter offers no org and defaults to empty, and the group F7
        // is limited to org 100 in both the filter and the column filter.
        String out = host.run("open hsas_calresulttpl_list", "filters payrollgroup.org.name,number", "filterf7 payrollgroups.fbasedataid.id");
        assertTrue(out.contains("[row] id=71 number=TPL01") && out.contains("payrollgroup.org.name=[] default ''"), out);
        assertTrue(out.contains("filters [org in [100]], column filters [org in [100]]"), out);
    }

    @Test
    void importKeepsOneDefaultAGroupAndRefusesUnknownItemsAndOrgs() throws Exception {
        // The first import line of the script file is run as is.
        String line = Files.readAllLines(Paths.get("scripts/calresulttpl.txt")).stream().filter(l -> l.startsWith("import ")).findFirst().get();
        // Of four rows two are saved: row 3 names an unknown item SI009 and row 4 an unknown org
        // ORG2. Of the saved rows only TPL12 keeps the default flag, and TPL13 is not stored.
        String out = host.run(line, "open hsas_calresulttpl_list");
        assertTrue(out.contains("[import] hsas_calresulttpl: 2 saved, 2 failed") && out.contains("row 3: 分录第8行““薪酬项目””中该““SI009””无对应项目")
            && out.contains("row 4: 第4行“算发薪组织”数据不存在，或者没有权限：编码“ORG2”。"), out);
        assertTrue(out.contains("number=TPL11 name=导入模板一 org=总公司(100) isdefault=null") && out.contains("number=TPL12 name=导入模板二 org=总公司(100) isdefault=是")
            && !out.contains("TPL13"), out);
    }

    @Test
    void importWithoutOrgRestrictionRefusesAnUnknownOrg() throws Exception {
        // This run first grants all data and then imports one row whose org ORG9 is unknown, so
        // row 1 is refused.
        String out = host.run("grant hsas_calresulttpl 47150e89000000ac all", "import hsas_calresulttpl kd.swc.hsas.formplugin.web.calresulttpl.CalResultTemplateImportPlugin "
            + "[{\"hsas_calresulttpl\":{\"number\":\"TPL15\",\"name\":\"导入模板五\",\"org\":{\"number\":\"ORG9\"},\"payrollgroups\":[{\"number\":\"G01\",\"name\":\"总部核算组\"},{\"name\":\"总部核算组\"}],"
            + "\"resultlist\":[{\"itemcategory\":\"薪酬项目\",\"itemnumber\":\"SI001\",\"$excelIndex\":5}]}}]");
        assertTrue(out.contains("row 1: 第1行“算发薪组织”数据不存在，或者没有权限：编码“ORG9”。"), out);
    }
}
