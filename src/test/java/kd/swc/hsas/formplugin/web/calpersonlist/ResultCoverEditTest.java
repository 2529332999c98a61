/*
 * Drives the result-cover page of payroll task 75 through the HostScript text interpreter and
 * asserts on the trace it prints. Setup stores one task, two salary items, four persons in
 * different calc statuses and one existing cover value. Most tests then open the person list,
 * select persons and run the cover action before scripting edits, clears, picks and saves. The
 * checks cover saving with change logs, adding persons from a filtered picker, searching, and the
 * refusals for a refused person status, an empty item choice, unchanged data, no selection and a
 * failed certificate check.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ResultCoverEditTest {
    /**
     * A new interpreter is built before each test, so no stored data, grant or open page carries
     * over from one test to the next.
     */
    private HostScript host;

    @BeforeEach
    void task() throws Exception {
        host = new HostScript();
        // Person 853 has no name and status 5; the cover action refuses it and the add picker
        // leaves it out, while 854 (status 3) is offered. Cover row 951 gives person 851 the value
        // 5000 on item 901, which the opened grid shows.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson cal_result_cover all", "grant hsas_calperson 2DXPSF5JTISP all",
            "put hsbs_datatype [{\"id\":1,\"storagetype\":\"3\"}]",
            "put hsas_calpayrolltask [{\"id\":75,\"number\":\"T075\",\"name\":\"五月\",\"calrulev\":{\"id\":25},\"period\":{\"id\":35}}]",
            "put hsbs_salaryitem [{\"id\":901,\"number\":\"SL001\",\"name\":\"基本工资\",\"calrulev\":{\"id\":25},\"datatype\":{\"id\":1}},"
                + "{\"id\":902,\"number\":\"SL002\",\"name\":\"绩效奖金\",\"calrulev\":{\"id\":25},\"datatype\":{\"id\":1}}]",
            "put hsas_calperson [{\"id\":851,\"filenumber\":\"F001\",\"name\":\"赵一\",\"caltask\":{\"id\":75},\"calstatus\":\"4\"},"
                + "{\"id\":852,\"filenumber\":\"F002\",\"name\":\"钱二\",\"caltask\":{\"id\":75},\"calstatus\":\"1\"},"
                + "{\"id\":853,\"filenumber\":\"F003\",\"caltask\":{\"id\":75},\"calstatus\":\"5\"},"
                + "{\"id\":854,\"filenumber\":\"F004\",\"name\":\"李四\",\"caltask\":{\"id\":75},\"calstatus\":\"3\"}]",
            "put hsas_calresultcoverdata [{\"id\":951,\"caltask\":{\"id\":75},\"calperson\":{\"id\":851},\"salaryitem\":{\"id\":901},\"covertype\":\"2\",\"value\":\"5000\"}]");
    }

    /**
     * Shared opening path: list of task 75, persons 851 and 852 selected, both items checked in
     * the tree, added and confirmed. Returns the trace so callers can assert on the grid rows it
     * printed.
     */
    private String openCoverList() throws Exception {
        return host.run("open hsas_calpersonlist payrolltaskdataid=75L", "select 851,852", "do cal_result_cover",
            "check treeviewap 901,902", "click btn_add", "click btnok");
    }

    // pick the items, change the results of two persons, save only: the cover rows and their change logs
    @Test
    void editedResultsAreSavedWithChangeLogs() throws Exception {
        // Row 851 carries item901=5000 from the stored cover row, while row 852 has no item value
        // yet.
        String out = openCoverList();
        assertTrue(out.contains("[row] entryentity {filenumber=F001, idstr=851, item901=5000, name=赵一, seq=1}")
            && out.contains("[row] entryentity {filenumber=F002, idstr=852, name=钱二, seq=2}"), out);
        // Saving writes the edited grid anew, so the old cover row 951 is expected to be deleted
        // and an op log row saved.
        out = host.run("set item901 5200 0", "set item902 300 1", "do donothing_save", "answer No");
        assertTrue(out.contains("是否需要对计算过的数据重新计算？ [取消, 保存并重算, 仅保存]") && out.contains("[deleted] hsas_calresultcoverdata 951")
            && out.contains("[saved] hsas_resultcoveroplog") && out.contains("item901[0] = 5200") && out.contains("[success] 操作成功。"), out);
    }

    @Test
    void addedPersonsComeFromThePickerAndTheSearchFiltersRows() throws Exception {
        openCoverList();
        // The picker query keeps only statuses 1, 3, 4, 14, 17 and 18 and excludes persons already
        // in the grid, so 854 is listed and 853 (status 5) is not.
        String out = host.run("do donothing_add");
        assertTrue(out.contains("calstatus in [1, 3, 4, 14, 17, 18], id not in [851, 852]]") && out.contains("[row] id=854") && !out.contains("id=853"), out);
        // The picked person 854 is appended as the third row (index 2); searching for "李" matches
        // only 854's name, so it becomes row 0 of the filtered grid.
        out = host.run("pick 854", "find searchap 李");
        assertTrue(out.contains("idstr[2] = 854") && out.endsWith("[value] idstr[0] = 854"), out);
    }

    @Test
    void coverIsRefusedForAuditedPersonsAndWithoutItems() throws Exception {
        // Even when the cover action is refused, the task lock it took must be released.
        String out = host.run("open hsas_calpersonlist payrolltaskdataid=75L", "select 853", "do cal_result_cover");
        assertTrue(out.contains("才允许结果覆盖。") && out.contains("[lock] released hsas_calpayrolltask/75/cal_result_cover"), out);
        // Confirming without checking any item must fail with an error; item 903 is not stored, so
        // the tree must not show it.
        out = host.run("select 851,852", "do cal_result_cover", "click btnok");
        assertTrue(out.contains("[tree] 903") == false && out.contains("[error] 请选择需要覆盖的薪酬项目。"), out);
    }

    @Test
    void clearEmptiesTheChosenRowsCoverAndSavingDeletesIt() throws Exception {
        openCoverList();
        // Clearing row 0 keeps its identifying fields such as the name but drops its item values,
        // so no item901[0] value is printed.
        String out = host.run("noselect entryentity", "selectrows entryentity 0", "do donothing_clear");
        assertTrue(out.contains("[entry] entryentity cleared") && out.contains("[value] name[0] = 赵一") && !out.contains("item901[0]"), out);
        // A cleared row saves as a deletion of cover row 951 with no new cover row.
        out = host.run("do donothing_save", "answer No");
        assertTrue(out.contains("[deleted] hsas_calresultcoverdata 951") && !out.contains("[saved] hsas_calresultcoverdata"), out);
    }

    @Test
    void saveChecksChangesSelectionAndTheCertificate() throws Exception {
        openCoverList();
        // An immediate save tips that nothing changed, a clear with no row selected asks for a
        // selection, and closing after an unsaved edit asks to continue; Cancel then closes the
        // list without saving.
        String out = host.run("do donothing_save", "noselect entryentity", "do donothing_clear", "set item902 10 1", "close", "answer Cancel");
        assertTrue(out.contains("[tip] 数据未作修改，无需保存。") && out.contains("[tip] 请至少选择一个薪资档案。")
            && out.contains("[confirm] continue_close") && out.contains("[close] hsas_calresultcoverlist cancelled"), out);
        // Answering Yes chooses save and recalculation; the certificate check fails for one
        // person, so no cover row is saved.
        out = host.run("set item901 6000 0", "do donothing_save", "answer Yes");
        assertTrue(out.contains("[error] 许可证书校验未通过，无法计算1人。") && !out.contains("[saved] hsas_calresultcoverdata"), out);
    }
}
