/*
 * Drives the calculation-person list for task 71 through a scripted host to test person marks. It
 * covers adding a mark through a modal editor, refusing blank reasons and the data-rule checks on
 * each operation. It also covers cancelling marks and the mark list page with its save, delete and
 * count link. Each test starts from the data put by data(). Most tests call grantAll first and
 * build marks with mark(), so later steps see stored hsas_salarydtmark rows. Assertions read the
 * host's text output and the stored marks of task 71.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.HostScript;

class SalaryDetailResultMarkTest {
    private HostScript host;

    /**
     * Task 71 gets three persons and task 72 gets one, so person 104 can be selected on the list
     * without having any mark of task 71.
     */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_calpayrolltask [{\"id\":71,\"name\":\"一月工资\"},{\"id\":72,\"name\":\"一月补发\"}]",
            "put hsas_calperson [{\"id\":101,\"name\":\"张三\",\"caltask\":{\"id\":71}},{\"id\":102,\"name\":\"李四\",\"caltask\":{\"id\":71}},"
                + "{\"id\":103,\"name\":\"王五\",\"caltask\":{\"id\":71}},{\"id\":104,\"name\":\"赵六\",\"caltask\":{\"id\":72}}]",
            "put perm_permitem {\"id\":4731,\"name\":\"标记\"}",
            "open hsas_calpersonlist payrolltaskdataid=71L");
    }

    /**
     * Grants add, view-list and cancel on hsas_calperson with "all" scope; without this call each
     * operation ends in a data-rule error.
     */
    private void grantAll() throws Exception {
        host.run("grant hsas_calperson donothing_addmark all", "grant hsas_calperson donothing_viewmarklist all",
            "grant hsas_calperson donothing_cancelmark all");
    }

    /**
     * Runs the whole add-mark dialog, from selection to confirm; ids are a comma-separated list
     * with no spaces, as the select command takes them.
     */
    private void mark(String ids, String reason) throws Exception {
        host.run("select " + ids, "do donothing_addmark", "set markreason " + reason, "set isapproveshow 1", "click btnok");
    }

    /**
     * Filters on caltaskid 71, so any mark of task 72 is never counted.
     */
    private static DynamicObject[] marks() {
        return Store.query("hsas_salarydtmark", new QFilter[] {new QFilter("caltaskid", "=", 71L)}, null).toArray(new DynamicObject[0]);
    }

    @Test
    void selectedPersonsAreMarkedWithTheReasonReturnedByTheEditor() throws Exception {
        grantAll();
        // The editor opens modal and gets the selected ids as selectList.
        String out = host.run("select 101,102", "do donothing_addmark");
        assertTrue(out.contains("[show] hsas_salarydtmarkedit (Modal) {selectList=[101, 102]}"), out);
        out = host.run("set markreason 实发异常", "click btnok");
        assertTrue(out.contains("[success] 保存成功") && out.contains("[operation] refresh done"), out);
        // One mark covers both persons, so marknum 2 equals the two calpersonentry rows.
        assertEquals(1, marks().length);
        assertEquals("实发异常", marks()[0].getString("markreason"));
        assertEquals(2, marks()[0].getInt("marknum"));
        assertEquals(2, marks()[0].getDynamicObjectCollection("calpersonentry").size());
    }

    @Test
    void theEditorRefusesAnEmptyReason() throws Exception {
        grantAll();
        // A reason of one space counts as empty, so nothing is saved and no mark exists.
        String out = host.run("select 101", "do donothing_addmark", "set markreason \" \"", "click btnok");
        assertTrue(out.contains("[error] 标记原因不能为空。") && !out.contains("保存成功"), out);
        assertEquals(0, marks().length);
    }

    @Test
    void operationsNeedTheDataRuleOfEverySelectedRow() throws Exception {
        // No grants were given here, so both add and cancel fail. The cancel message shows the
        // item as 4733 while the add message shows a name; data() puts only item 4731.
        String out = host.run("select 101", "do donothing_addmark");
        assertTrue(out.contains("[error] 不能标记。您没有【核算名单】【标记】的数据规则权限，请联系管理员。"), out);
        out = host.run("do donothing_cancelmark");
        assertTrue(out.contains("[error] 不能取消标记。您没有【核算名单】【4733】的数据规则权限"), out);
        // Person 105 sits in org 200 while the grant covers only org 100. A selection of 101 and
        // 105 therefore fails as a whole and the editor never opens.
        host.run("put hsas_calperson {\"id\":105,\"name\":\"钱七\",\"caltask\":{\"id\":71},\"org\":{\"id\":200}}",
            "grant hsas_calperson donothing_addmark 100");
        out = host.run("select 101,105", "do donothing_addmark");
        assertTrue(out.contains("[error] 不能标记。") && !out.contains("[show]"), out);
    }

    @Test
    void cancellingRemovesPersonsFromMarksAndDeletesFullyCoveredOnes() throws Exception {
        grantAll();
        mark("101,102", "实发异常");
        mark("103", "补扣个税");
        // Person 104 has no mark in task 71, so a tip is shown and no confirm is asked.
        String out = host.run("select 104", "do donothing_cancelmark");
        assertTrue(out.contains("[tip] 暂无数据，无法执行该操作。") && !out.contains("[confirm]"), out);
        // Answering Cancel leaves both marks in place.
        out = host.run("select 101,103", "do donothing_cancelmark", "answer Cancel");
        assertTrue(out.contains("[confirm] cancelMarkCloseLabel: 取消标记后无法恢复，请确认是否取消标记。"), out);
        assertEquals(2, marks().length);
        // After OK, the mark of 103 has no persons left and is deleted. The mark of 101 and 102
        // loses 101, leaving marknum 1 with only 102.
        out = host.run("do donothing_cancelmark", "answer OK");
        assertTrue(out.contains("[success] 取消成功。"), out);
        DynamicObject[] left = marks();
        assertEquals(1, left.length);
        assertEquals(1, left[0].getInt("marknum"));
        assertEquals(102L, left[0].getDynamicObjectCollection("calpersonentry").get(0).getLong("calpersonid"));
    }

    @Test
    void markListCountsTaskPersonsAndChecksReasonsBeforeSaving() throws Exception {
        grantAll();
        mark("101,102", "实发异常");
        mark("103", "补扣个税");
        // The list shows one row per mark in creation order, with counts 2 and 1.
        String out = host.run("do donothing_viewmarklist");
        assertTrue(out.contains("[show] hsas_salarydtmarklist (Modal) {calTaskId=71}"), out);
        assertTrue(out.contains("[value] marknum[0] = 2") && out.contains("[value] marknum[1] = 1"), out);
        // Blanking the reason of row index 1 reports "row 2", counted from one, and cancels the
        // save.
        out = host.run("row marklistentry 1", "set markreason \"\"", "do donothing_savemark");
        assertTrue(out.contains("[error] 第2行标记原因不能为空。") && out.contains("donothing_savemark cancelled"), out);
        // The trailing 1 in the set command is the entry row index.
        out = host.run("set markreason 个税差异 1", "do donothing_savemark");
        assertTrue(out.contains("[success] 保存成功"), out);
        assertEquals("个税差异", Store.get("hsas_salarydtmark", marks()[1].getPkValue()).getString("markreason"));
    }

    @Test
    void marksAreDeletedAfterConfirmAndTheCountLinkHandsIdsToTheList() throws Exception {
        grantAll();
        mark("101,102", "实发异常");
        mark("103", "补扣个税");
        host.run("do donothing_viewmarklist");
        // Row 1 is the mark of person 103; answering No keeps both marks.
        String out = host.run("selectrows marklistentry 1", "do donothing_delmark", "answer No");
        assertTrue(out.contains("[confirm] delMarkCallBack: 删除标记后无法恢复，请确认是否删除标记？"), out);
        assertEquals(2, marks().length);
        // Deleting on Yes also saves an operation log record.
        out = host.run("do donothing_delmark", "answer Yes");
        assertTrue(out.contains("[success] 删除成功。") && out.contains("[saved] bos_operationlog"), out);
        assertEquals(1, marks().length);
        // The count link on row 0 stores that mark's person ids in the top page's cache under its
        // page id plus "_cacheCalPersonIds".
        host.run("link marklistentry marknum 0");
        String pageId = Forms.top().getPageId();
        assertEquals("[101, 102]", Forms.top().getPageCache().get(pageId + "_cacheCalPersonIds"));
    }
}
