/*
 * Drives the field picker of a template overview for org 100. The tree holds enabled items under
 * their type nodes plus other fields, a search focuses the matching node, and saving returns the
 * name of the chosen leaf. Only the script's put lines are replayed.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The field picker of a template's overview, driven as scripts/approve-selectvalue.txt does, on its data. */
class ApproveSelectValueTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/approve-selectvalue.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
    }

    @Test
    void aFieldIsSearchedClickedAndReturned() throws Exception {
        String out = host.run("open hsas_approveselectvalue orgId=100", "find treesearchap 津贴", "node treeviewap A23",
            "do saveselect");
        assertTrue(out.contains("[tree] focus A23 岗位津贴") && out.contains("returns 岗位津贴"), out);
    }

    @Test
    void treeHoldsTheOrgsEnabledItemsByTypeAndOnlyLeavesAreFields() throws Exception {
        String out = host.run("open hsas_approveselectvalue orgId=100");
        // Indentation in the text shows depth, so A21 and A23 sit under the type node type_31.
        assertTrue(out.contains("[tree]   type_31 固定薪酬\n  [tree]     A21 基本工资\n  [tree]     A23 岗位津贴")
            && out.contains("[tree]     A22 绩效奖金") && out.contains("[tree]   A002 姓名")
            && out.contains("[tree]   A0001 档案编号"), out);
        assertTrue(!out.contains("分公司津贴") && !out.contains("停用项目"), out);
        // An unmatched search gives a tip, and saving while a type node is chosen returns an empty
        // value.
        out = host.run("find treesearchap 年终奖", "node treeviewap type_31", "do saveselect");
        assertTrue(out.contains("[tip] 未搜索到匹配的字段。") && out.contains("returns \n"), out);
    }
}
