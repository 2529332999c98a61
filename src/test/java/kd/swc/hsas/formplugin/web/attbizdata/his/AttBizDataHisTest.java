/*
 * Tests the search over archived attendance data, reached from the summary list's history button,
 * which data() opens after seeding three employees, their employment records and three archived
 * rows. A search needs employees and a month option; month option 5 also needs a date range of at
 * most one year. A valid search shows the list inside a container, and the history form can then
 * narrow it further. Each test starts with the history form already open.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class AttBizDataHisTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Employee 13's only record is under organization 200, which is why the picker leaves 王五
        // out.
        host.run("grant hsas_attbizdatasummary 47150e89000000ac 100",
            "put hrpi_employee [{\"id\":11,\"name\":\"张三\"},{\"id\":12,\"name\":\"李四\"},{\"id\":13,\"name\":\"王五\"}]",
            "put hrpi_depemp [{\"id\":501,\"employee\":{\"id\":11},\"adminorg\":{\"id\":100},\"iscurrentversion\":\"1\",\"businessstatus\":\"1\"},"
                + "{\"id\":502,\"employee\":{\"id\":12},\"adminorg\":{\"id\":100},\"iscurrentversion\":\"1\",\"businessstatus\":\"1\"},"
                + "{\"id\":503,\"employee\":{\"id\":13},\"adminorg\":{\"id\":200},\"iscurrentversion\":\"1\",\"businessstatus\":\"1\"}]",
            "put hsas_attbsdatasummary_his [{\"id\":821,\"identifynumber\":\"HIS001\",\"depemp\":{\"id\":501},\"attstartdate\":\"2024-01-03\",\"auditstatus\":\"C\"},"
                + "{\"id\":822,\"identifynumber\":\"HIS002\",\"depemp\":{\"id\":502},\"attstartdate\":\"2024-01-20\",\"auditstatus\":\"A\"},"
                + "{\"id\":823,\"identifynumber\":\"HIS003\",\"depemp\":{\"id\":501},\"attstartdate\":\"2024-05-01\",\"auditstatus\":\"C\"}]",
            "open hsas_attbizdatasummary_list", "do donothing_viewhisatt");
    }

    @Test
    void archivedDataIsSearchedByEmployeesAndMonthThenNarrowed() throws Exception {
        String out = host.run("f7 employee");
        assertTrue(out.contains("[f7 row] 张三(11)") && out.contains("李四(12)") && !out.contains("王五"), out);
        // Month option 5 is a custom range; within this month only HIS001 and HIS002 fall, and
        // HIS003 starts months later.
        out = host.run("set employee [11,12]", "set monthandyearoption 5", "set attstartdate 2024-01-01", "set attenddate 2024-01-31",
            "do donothing_search");
        assertTrue(out.contains("[show] hsas_listtpl (InContainer)") && out.contains("hsas_attbsdatasummary_his: 2 rows")
            && out.contains("HIS001") && out.contains("HIS002") && !out.contains("HIS003"), out);
        // After focusing the history form, a status filter of C narrows the two rows to HIS001.
        out = host.run("focus hsas_attbizdatahis", "set auditstatus ,C", "do donothing_search");
        assertTrue(out.contains("1 rows") && out.contains("HIS001") && out.contains("[operation] refresh done"), out);
        // Clear empties the employee list and shows the empty-result panel.
        out = host.run("do donothing_clear");
        assertTrue(out.contains("[value] employee = []") && out.contains("[visible] nullpanelap = true"), out);
    }

    @Test
    void searchNeedsEmployeesMonthAndACustomRangeOfAtMostAYear() throws Exception {
        // With nothing set, the error names both missing conditions; each later set removes one
        // name from the message.
        String out = host.run("do donothing_search");
        assertTrue(out.contains("[error] 维护查询条件：“人员”，“所属年月”。") && out.contains("cancelled"), out);
        out = host.run("set employee [11]", "do donothing_search");
        assertTrue(out.contains("[error] 维护查询条件：“所属年月”。"), out);
        out = host.run("set monthandyearoption 5", "do donothing_search");
        assertTrue(out.contains("[visible] attdaterang = true") && out.contains("[error] 请填写日期范围。"), out);
        // A range one day longer than a year is refused; the next step ends a day earlier and
        // passes, so a span of exactly one year is allowed.
        out = host.run("set attstartdate 2024-01-15", "set attenddate 2025-01-16", "do donothing_search");
        assertTrue(out.contains("[error] 为保证查询性能，开始日期和结束日期的跨度不允许超过1年。") && !out.contains("[show]"), out);
        out = host.run("set attenddate 2025-01-15", "do donothing_search");
        assertTrue(out.contains("[show] hsas_listtpl"), out);
    }

    @Test
    void moreThanAHundredEmployeesAreRefused() throws Exception {
        StringBuilder rows = new StringBuilder("[");
        StringBuilder ids = new StringBuilder("[");
        // Builds 101 employee rows with ids 1001 to 1101 and the matching id list, one more than
        // the limit of 100.
        for (int i = 1; i <= 101; i++) {
            rows.append(i == 1 ? "" : ",").append("{\"id\":").append(1000 + i).append('}');
            ids.append(i == 1 ? "" : ",").append(1000 + i);
        }
        host.run("put hrpi_employee " + rows + "]");
        String out = host.run("set employee " + ids + "]");
        // The selection over the limit is refused, and the field is reset to an empty list.
        assertTrue(out.contains("[error] 单次查询的人员数量上限为100人，请重新选择。") && out.contains("[value] employee = []"), out);
    }
}
