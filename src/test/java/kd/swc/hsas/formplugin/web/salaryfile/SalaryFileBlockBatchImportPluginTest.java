/*
 * Imports pay settings with SalaryFileBlockBatchImportPlugin under the import types new, override
 * and overridenew, each with its chosen key fields. It checks per-file rules: override needs
 * salaryfile as its only key and exactly one existing record. new refuses files that already have
 * a record, and overridenew updates or adds. data() gives SF001 record 601 with 5000, none to
 * SF002 and two records to SF003.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.ImportSheet;

class SalaryFileBlockBatchImportPluginTest {
    /**
     * The bsed column carries each row's effective date; the first data row is reported as row 4.
     */
    private static final String HEAD = "发放设置 # hsas_paysetting\nsalaryfile.number|bsed|entryentity.payamount\n档案|生效日期|金额";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_salaryfile [{\"id\":31,\"number\":\"SF001\",\"iscurrentversion\":\"1\"},{\"id\":32,\"number\":\"SF002\",\"iscurrentversion\":\"1\"},"
                + "{\"id\":33,\"number\":\"SF003\",\"iscurrentversion\":\"1\"}]",
            "put hsas_paysetting [{\"id\":601,\"boid\":601,\"salaryfile\":{\"id\":31},\"iscurrentversion\":\"1\",\"entryentity\":[{\"payamount\":5000}]},"
                + "{\"id\":602,\"boid\":602,\"salaryfile\":{\"id\":33},\"iscurrentversion\":\"1\"},{\"id\":603,\"boid\":603,\"salaryfile\":{\"id\":33},\"iscurrentversion\":\"1\"}]");
    }

    /**
     * Unlike the other import test, this one also sets the key fields before uploading.
     */
    private String importRows(String importType, String keyFields, String... rows) throws Exception {
        String file = ImportSheet.write((HEAD + "\n" + String.join("\n", rows)).split("\n"));
        return host.run("open hsas_importpaysetting BillFormId=hsas_paysetting ImportPlugin=" + SalaryFileBlockBatchImportPlugin.class.getName(),
            "set importtype " + importType, "set keyfields " + keyFields, "upload btnupload " + file, "click btnok", "close");
    }

    private static List<DynamicObject> settings(long fileId) {
        return Store.query("hsas_paysetting", new QFilter[] {new QFilter("salaryfile.id", "=", fileId)}, "id");
    }

    /**
     * Reads the first entry row's amount; it fails on a record with no entries.
     */
    private static int amount(DynamicObject setting) {
        return setting.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("payamount").intValue();
    }

    @Test
    void overrideKeyedBySalaryFileTakesAFilesRowsInDateOrder() throws Exception {
        // SF001's rows, dated 06-01 and 04-01, are taken in date order, so the 06-01 row with 9500
        // ends up in 601. SF002 has no record, so row 6 fails and nothing is created for file 32.
        String out = importRows("override", "salaryfile", "SF001|2025-06-01|9500", "SF001|2025-04-01|9000", "SF002|2025-04-01|7000");
        assertTrue(out.contains("[import] hsas_paysetting: 3 rows, 2 imported, 1 with errors")
            && out.contains("[import error] row 6: 薪资档案:SF002不存在发放设置，请选择其他导入方式。"), out);
        assertEquals(9500, amount(Store.get("hsas_paysetting", 601L)));
        assertEquals("2025-06-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(Store.get("hsas_paysetting", 601L).getDate("bsed")));
        assertTrue(settings(32).isEmpty());
    }

    @Test
    void overrideNeedsTheSalaryFileAsItsOnlyKeyAndOneRecord() throws Exception {
        // The key field list offers only salaryfile, and adding number fails row 4.
        String out = importRows("override", "salaryfile,number", "SF001|2025-06-01|9500");
        assertTrue(out.contains("[items] keyfields = [salaryfile=薪酬档案]") && out.contains("[import error] row 4: 数据替换规则唯一值必须选择薪资档案。"), out);
        // SF003 has two records and SF009 does not exist, so both rows fail and 601 keeps 5000.
        out = importRows("override", "salaryfile", "SF003|2025-06-01|100", "SF009|2025-06-01|100");
        assertTrue(out.contains("[import error] row 4: 薪资档案：SF003存在多条记录。") && out.contains("[import error] row 5: “salaryfile”的值“SF009”不存在。"), out);
        assertEquals(5000, amount(Store.get("hsas_paysetting", 601L)));
    }

    @Test
    void newRefusesFilesWithARecordAndOverrideNewAddsOrUpdates() throws Exception {
        // new fails SF001, which has a record, and creates SF002's record with 7000.
        String out = importRows("new", "salaryfile", "SF001|2025-06-01|9500", "SF002|2025-06-01|7000");
        assertTrue(out.contains("[import] hsas_paysetting: 2 rows, 1 imported, 1 with errors")
            && out.contains("[import error] row 4: 薪资档案:SF001已存在发放设置,请选择更新导入。"), out);
        assertEquals(7000, amount(settings(32).get(0)));
        // overridenew updates 601 and SF002's record made above, leaving one record with 7100;
        // SF003's two records fail row 6.
        out = importRows("overridenew", "salaryfile", "SF001|2025-06-01|9500", "SF002|2025-07-01|7100", "SF003|2025-06-01|1");
        assertTrue(out.contains("[import] hsas_paysetting: 3 rows, 2 imported, 1 with errors")
            && out.contains("[import error] row 6: 薪资档案:SF003存在多条发放设置。"), out);
        assertEquals(9500, amount(Store.get("hsas_paysetting", 601L)));
        assertEquals(1, settings(32).size());
        assertEquals(7100, amount(settings(32).get(0)));
    }
}
