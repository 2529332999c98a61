/*
 * Drives the salary-file list through a scripted host and checks the text that host echoes back.
 * It covers exporting selected files or all files through a background exporting page, and the
 * tax-file import actions. Each test gets a fresh HostScript seeded with two countries, a
 * tax-service row for country 1 only and three salary files, with the list already open. Every
 * assertion searches the output returned by one run call and passes that output as the failure
 * message.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The salary-file list's export and imports (SalaryFileExportPlugin, SalaryFileExportingPlugin). */
class SalaryFileExportPluginTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Country 1 has an enabled itc_taxcalcountry row and country 2 has none, so file 32 is the
        // only file whose payroll region lacks the tax service; files 31 and 33 share region 1.
        host.run("put bd_country [{\"id\":1,\"name\":\"中国\"},{\"id\":2,\"name\":\"新加坡\"}]",
            "put itc_taxcalcountry {\"id\":11,\"country\":{\"id\":1},\"enable\":\"1\"}",
            "put hsas_salaryfile [{\"id\":31,\"number\":\"SF001\",\"name\":\"张三\",\"payrollregion\":{\"id\":1}},"
                + "{\"id\":32,\"number\":\"SF002\",\"name\":\"李四\",\"payrollregion\":{\"id\":2}},{\"id\":33,\"number\":\"SF003\",\"name\":\"王五\",\"payrollregion\":{\"id\":1}}]",
            "open hsas_salaryfile_list");
    }

    @Test
    void selectedFilesAreExportedInTheBackgroundAndDownloaded() throws Exception {
        // The sleep gives the background export time before the progress bar is clicked; the
        // assertions below look for their lines anywhere in the output of this whole sequence.
        String out = host.run("select 31,33", "do export_template", "sleep 1", "click progressbarap", "click progressbarap");
        // A selection makes this a partial export, so the export-all flag is false and both total
        // and complete equal the two selected files.
        assertTrue(out.contains("isexportall=false") && out.contains("[text] listname = 正在导出薪资档案，完成后将自动下载"), out);
        assertTrue(out.contains("[download] file:") && out.contains("[text] total = 2") && out.contains("[text] complete = 2"), out);
        assertTrue(out.contains("[progress] progressbarap 99%") && out.contains("[close] hsas_salaryfile_exporting"), out);
    }

    @Test
    void exportingAllAsksFirstWithTheListCount() throws Exception {
        // With nothing selected, the export first asks for confirmation and names the list's count
        // of 3; answering No must open no page.
        String out = host.run("do export_template", "answer No");
        assertTrue(out.contains("[confirm] commfireExport: 当前操作将导出3张单据，是否导出？") && !out.contains("[show]"), out);
        // Answering Yes exports all three files with the export-all flag set.
        out = host.run("do export_template", "answer Yes", "sleep 1", "click progressbarap");
        assertTrue(out.contains("isexportall=true") && out.contains("[text] total = 3"), out);
    }

    @Test
    void taxFileImportNeedsTheAddRightAndWarnsOfRegionsWithoutTaxService() throws Exception {
        // Without any grant, both the import action and the import-detail action stop at the
        // missing add right on the personal tax file, and neither opens a page.
        String out = host.run("do import_taxfile", "do importdetail_taxfile");
        assertTrue(out.contains("[tip] 您没有“人员个税档案”的“新增”权限。") && !out.contains("[show]"), out);
        // After the grant, a selection that includes file 32 (country 2) raises a confirmation
        // naming 新加坡 as lacking the tax service, and the import still does not open.
        out = host.run("grant itc_taxfile 47156aff000000ac all", "select 31,32", "do import_taxfile");
        assertTrue(out.contains("[confirm] continueImportTaxFile: 国家/地区“新加坡”没有启用个税云服务") && !out.contains("[show]"), out);
        // Selecting only file 31, in country 1, opens the import-start dialog on hsas_taxfiletmp
        // without any confirmation.
        out = host.run("answer OK", "close", "select 31", "do import_taxfile");
        assertTrue(out.contains("[show] hsas_person_importstart (Modal) {entityid=hsas_taxfiletmp"), out);
        assertFalse(out.contains("[confirm]"), out);
    }

    @Test
    void importStartsWithTheListEntityAndDetailOpensTheTaxFileImportLog() throws Exception {
        // The plain import opens the dialog with the list entity and hastaxfileperm=false, since
        // nothing is granted yet. After the grant, the detail action queries the import log by
        // tax-file name and bill-number prefix, which returns no rows here.
        String out = host.run("do donothing_import", "close", "grant itc_taxfile 47156aff000000ac all", "do importdetail_taxfile");
        assertTrue(out.contains("[show] hsas_person_importstart (Modal) {entityid=hsas_salaryfile, hastaxfileperm=false}"), out);
        assertTrue(out.contains("[list] bos_importlog: 0 rows where [name = '人员个税档案' AND (billno like 'IMPORT_hsas_taxfiletmp_%')]"), out);
    }
}
