/*
 * Tests the cover data view opened from task 76's person list. The setup seeds three persons at
 * calc statuses 4, 1 and 5, one salary item and a calc table with a second proration segment. It
 * also seeds a type 2 cover row for each person plus a type 1 segment cover for the first. The
 * helper selects rows on the summary list, then returns focus to the view to press a toolbar item,
 * because selection and toolbar belong to different forms. Tests cover listing, deleting and
 * editing by person and by segment, the status and selection refusals, export, and opening
 * proration cover and import from the list.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ResultCoverDataViewTest {
    private HostScript host;

    @BeforeEach
    void coverData() throws Exception {
        host = new HostScript();
        // Task 76 is of type 0 with calc count 2, and its rule version also owns salary item 911.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson view_cover_data all", "grant hsas_calperson 2DXPSF5JTISP all",
            "grant hsas_calperson 4730fc9f000004ae all", "grant hsas_calperson 2DXPU453B4ZK all",
            "put hsas_calpayrolltask [{\"id\":76,\"number\":\"T076\",\"name\":\"六月\",\"calrulev\":{\"id\":26},\"tasktype\":\"0\",\"calcount\":2}]",
            "put hsbs_salaryitem [{\"id\":911,\"number\":\"SL011\",\"name\":\"基本工资\",\"calrulev\":{\"id\":26}}]",
            "put hsas_calperson [{\"id\":3000000861,\"filenumber\":\"F061\",\"name\":\"周一\",\"caltask\":{\"id\":76},\"calstatus\":\"4\"},"
                + "{\"id\":3000000862,\"filenumber\":\"F062\",\"caltask\":{\"id\":76},\"calstatus\":\"1\"},"
                + "{\"id\":3000000863,\"filenumber\":\"F063\",\"caltask\":{\"id\":76},\"calstatus\":\"5\"}]",
            "put hsas_caltable [{\"id\":761,\"caltask\":{\"id\":76},\"calpersonid\":\"3000000861L\",\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":911},"
                + "\"slprorationindex\":2,\"slstartdate\":\"2025-06-16\",\"slenddate\":\"2025-06-30\",\"calamountvalue\":2600}]}]",
            "put hsas_calresultcoverdata [{\"id\":961,\"caltask\":{\"id\":76},\"calperson\":{\"id\":3000000861},\"salaryitem\":{\"id\":911},\"covertype\":\"2\",\"value\":\"5000\"},"
                + "{\"id\":962,\"caltask\":{\"id\":76},\"calperson\":{\"id\":3000000862},\"salaryitem\":{\"id\":911},\"covertype\":\"2\",\"value\":\"800\"},"
                + "{\"id\":963,\"caltask\":{\"id\":76},\"calperson\":{\"id\":3000000863},\"salaryitem\":{\"id\":911},\"covertype\":\"2\",\"value\":\"4000\"},"
                + "{\"id\":964,\"caltask\":{\"id\":76},\"calperson\":{\"id\":3000000861},\"salaryitem\":{\"id\":911},\"covertype\":\"1\",\"prorationindex\":\"2\",\"value\":\"2700\"}]",
            "open hsas_calpersonlist payrolltaskdataid=76L");
    }

    /**
     * rows is a selection command run on the summary list; item is the toolbar key pressed on the
     * view.
     */
    private String onRows(String rows, String item) throws Exception {
        return host.run("focus hsas_sumcoverdatalist", rows, "focus hsas_resultcoverdataview", "item toolbarap " + item);
    }

    // view the saved cover data by tab, delete a person's, modify another's
    @Test
    void coverDataIsShownDeletedAndReopenedForEditing() throws Exception {
        String out = host.run("do view_cover_data");
        // Each person is one row with the cover value in column item911; task type 0 shows as
        // regular payroll and calc count 2 as 第2次.
        assertTrue(out.contains("[row] entryentity {filenumber=F061, idstr=3000000861, item911=5000, name=周一, seq=1}")
            && out.contains("[page] entryentity page 1, 3 of 3 rows") && out.contains("[text] caltasktypevalue = 常规薪资核算") && out.contains("第2次"), out);
        // Row 1 is person 862 at status 1, whose cover 962 may be deleted; the deletion is logged
        // and the page shrinks to 2 rows.
        out = onRows("selectrows entryentity 1", "delete") + host.run("answer Yes");
        assertTrue(out.contains("共选中1条数据，删除后数据无法恢复") && out.contains("[deleted] hsas_calresultcoverdata 962")
            && out.contains("[saved] hsas_resultcoveroplog") && out.contains("2 of 2 rows"), out);
        // Modify on row 0 opens the cover editor filled with person 861's value.
        out = onRows("selectrows entryentity 0", "modify");
        assertTrue(out.contains("[open] hsas_calresultcoverlist") && out.contains("{filenumber=F061, idstr=3000000861, item911=5000, name=周一, seq=1}"), out);
        out = host.run("close", "focus hsas_resultcoverdataview", "tab tabap tabproration");
        // The proration tab keys rows by person id and segment index, taking the dates from calc
        // table segment 2 and the value from cover 964.
        assertTrue(out.contains("{enddate=2025-06-30, filenumber=F061, idstr=3000000861#2, item911=2700, name=周一, seq=1, startdate=2025-06-16}"), out);
    }

    @Test
    void aProrationSegmentIsModifiedBySegment() throws Exception {
        // Selecting the first proration row and pressing modify opens that segment in the editor.
        host.run("do view_cover_data", "focus hsas_resultcoverdataview", "tab tabap tabproration", "focus hsas_prorationcoverlist",
            "selectrows entryentity 0", "focus hsas_resultcoverdataview", "item toolbarap modify");
        String out = host.run("set item911 2750 0", "do donothing_save", "answer No");
        // Saving replaces the segment: row 964 is deleted and a new row is saved with 2750,
        // keeping the segment's start date.
        assertTrue(out.contains("[deleted] hsas_calresultcoverdata 964") && out.contains("[saved] hsas_calresultcoverdata")
            && out.contains("startdate[0] = 2025-06-16") && out.contains("item911[0] = 2750"), out);
    }

    @Test
    void auditedRowsAreKeptAndExportAsksForAllRows() throws Exception {
        host.run("do view_cover_data");
        // Row 2 is person 863 at status 5, whose cover data may not be deleted, so deleting it
        // alone is refused.
        String out = onRows("selectrows entryentity 2", "delete");
        assertTrue(out.contains("[error] 所选数据的核算状态均不允许删除覆盖数据"), out);
        out = onRows("selectrows entryentity 1,2", "delete");
        // With 862 and 863 selected, the confirm reports the one row that will be kept.
        assertTrue(out.contains("共选中2条数据，其中1条数据因核算状态不符"), out);
        // Cancelling keeps both rows; export with no selection asks to export all 3, and delete
        // with nothing selected asks for a selection, so nothing was deleted.
        out = host.run("answer Cancel") + onRows("noselect entryentity", "export") + host.run("answer Yes", "item toolbarap delete");
        assertTrue(out.contains("当前操作将导出3张覆盖数据") && out.contains("[download]") && out.contains("[tip] 请选择要执行的数据。")
            && !out.contains("[deleted]"), out);
    }

    // from the list: the list's own operation lock does not block the cover's task lock
    @Test
    void prorationCoverAndImportOpenFromTheList() throws Exception {
        // Item 911 gets a data type of storage type 3, and the calc table gets two segments for
        // person 861 only.
        String out = host.run("grant hsas_calperson proration_cover all",
            "put hsbs_datatype [{\"id\":1,\"storagetype\":\"3\"}]",
            "put hsbs_salaryitem [{\"id\":911,\"name\":\"基本工资\",\"calrulev\":{\"id\":26},\"datatype\":{\"id\":1}}]",
            "put hsas_caltable [{\"id\":761,\"caltask\":{\"id\":76},\"calpersonid\":\"3000000861L\",\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":911},"
            + "\"slprorationindex\":1,\"slstartdate\":\"2025-06-01\",\"calamountvalue\":2500},{\"salaryitem\":{\"id\":911},\"slprorationindex\":2,\"slstartdate\":\"2025-06-16\",\"calamountvalue\":2600}]}]",
            "select 3000000862", "do proration_cover");
        // Person 862 has no segments, so the cover is refused and its task lock released.
        assertTrue(out.contains("[tip] 勾选的核算人员不存在分段事件") && out.contains("released hsas_calpayrolltask/76/cal_result_cover"), out);
        // a second attempt on the same list: its plugins are new, the task context is read again
        out = host.run("select 3000000861", "do proration_cover");
        // Person 861 has segments, so the editor opens with cover 964's value on segment 2.
        assertTrue(out.contains("[open] hsas_calresultcoverlist") && out.contains("idstr=3000000861#2, item911=2700"), out);
        out = host.run("close", "focus hsas_calpersonlist", "do import_proration");
        // Closing the editor frees the proration cover lock, and the import form then opens.
        assertTrue(out.contains("released hsas_calpayrolltask/76/proration_cover") && out.contains("[open] hsas_resultcoverimport"), out);
    }
}
