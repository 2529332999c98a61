/*
 * Tests the business data record list, a transverse table whose columns come from the chosen data
 * template. Its data come from scripts/bizdatatpl.txt. Each test picks template 51 on the list and
 * then checks the columns, the cleared list, export progress, usage links or group transfer.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class BizDataRecordTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only put and grant lines from the script are run, so every test starts on the list page
        // opened below, with no other commands applied.
        for (String line : Files.readAllLines(Paths.get("scripts/bizdatatpl.txt"))) {
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
        host.run("open hsas_bizdatarecordlist");
    }

    @Test
    void aTemplateShowsOneColumnPerItem() throws Exception {
        // viewmodifyrecord before any template is chosen gives a tip. "focus" returns to the list
        // before the template picker is opened.
        String out = host.run("do donothing_viewmodifyrecord", "focus hsas_bizdatarecordlist", "f7 bizitemgroup");
        assertTrue(out.contains("[tip] 请先选择业务数据模板。"), out);
        // Template 51 is the only one offered; the branch-company template and the disabled
        // template are left out.
        assertTrue(out.contains("[f7 row] 月度绩效模板(51)") && !out.contains("分公司模板") && !out.contains("停用模板"), out);
        out = host.run("set bizitemgroup 51");
        // The columns are: the fixed auditstatus, one column per template item (ht001, ht002),
        // then usagecount.
        assertTrue(out.contains("auditstatus(fixed), ht001, ht002, usagecount"), out);
        assertTrue(out.contains("id=91 salaryfile.number=SF001 salaryfile.name=张三 bizdataaccesstpl.name=月度绩效模板 auditstatus=C ht001=95.25 ht002=A"), out);
    }

    @Test
    void clearingTheTemplateEmptiesTheList() throws Exception {
        host.run("focus hsas_bizdatarecordlist", "set bizitemgroup 51");
        // "set" with no value clears the template. The refresh then filters on 1 != 1, which
        // returns zero rows.
        String out = host.run("set bizitemgroup", "do refresh");
        assertTrue(out.contains("[list] hsas_bizdatarecord: 0 rows where [1 != 1") && !out.contains("[row] id=91"), out);
    }

    @Test
    void exportWritesTheTableAndFeedsBackProgress() throws Exception {
        host.run("focus hsas_bizdatarecordlist", "set bizitemgroup 51", "select 91,92");
        // "sleep 3" gives the export time to finish, and cacheshow reads its progress from the
        // export task cache.
        String out = host.run("do donothing_export", "sleep 3", "cacheshow hsas_exporttask_appcache");
        assertTrue(out.contains("[show] hsas_caltableexportprog (Modal)") && out.contains("totalCount=2"), out);
        // completeCount 2 matches the two selected rows, and progress reaches 100.0 with an .xlsx
        // file.
        assertTrue(out.contains("\"completeCount\":2,\"progress\":100.0") && out.contains(".xlsx"), out);
    }

    @Test
    void usageLinksListTheTasksThatUsedTheRow() throws Exception {
        host.run("focus hsas_bizdatarecordlist", "set bizitemgroup 51");
        String out = host.run("link usagecount 91");
        // The usage link for row 91 lists the two rel rows, 93 and 94.
        assertTrue(out.contains("[list] hsas_calnonbizdatarel: 2 rows where [bizdataid in [93, 94]]"), out);
        assertTrue(out.contains("aftercaltype=薪资发放 actualcomsume=1 salaryitem=绩效工资"), out);
        assertTrue(out.contains("aftercaltype=非薪资发放 actualcomsume=0 salaryitem=null"), out);
        // btiknow closes the usage list.
        out = host.run("click btiknow");
        assertTrue(out.contains("[close] hsas_calnonbizdatarel_list"), out);
    }

    @Test
    void transferIsRefusedWhereTheTemplateIsNotUsable() throws Exception {
        host.run("focus hsas_bizdatarecordlist", "set bizitemgroup 51");
        // Row 91 is refused. The message allows only audited rows whose usage count is 0.
        String out = host.run("select 91", "do donothing_grptrans");
        assertTrue(out.contains("仅支持数据状态为“已审核”，且使用次数为0的数据按薪资核算组转移。"), out);
        // Moving row 92 to group 62 fails because template 51 cannot be used there; group 61
        // succeeds.
        out = host.run("select 92", "do donothing_grptrans", "pick 62");
        assertTrue(out.contains("转移失败：业务数据模板“月度绩效模板”在转移后算发薪管理组织“分部核算组”下不可用。"), out);
        out = host.run("select 92", "do donothing_grptrans", "pick 61");
        assertTrue(out.contains("[operation] donothing_grptrans done"), out);
    }
}
