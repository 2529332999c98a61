/*
 * Runs the person import page end to end: upload, template check, background import and progress.
 * It also reaches the same page through the salary file list for tax files, and checks the
 * template rule for salary files with tax files. Results are read from HostScript output, except
 * where a failure escapes run as an exception.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.swc.hsas.formplugin.HostScript;

class PersonImportTest {

    @Test
    void uploadedPersonsAreImportedAndTheRowWithoutNameFails() throws Exception {
        HostScript host = new HostScript();
        String out = host.run("open hsas_person_importstart entityid=hsas_person", "upload btnupload scripts/personimport.xlsx",
            "click btnok", "sleep 1", "click progressbarap");
        // The import runs in the background after btnok. The sleep lets it finish before the
        // progress bar is clicked, which then reports three rows, one of them failed, and 100%.
        assertTrue(out.contains("[value] filepath = scripts/personimport.xlsx") && out.contains("[open] hsas_person_importing")
            && out.contains("total 3, failed 1") && out.contains("[text] success = 2") && out.contains("[text] failed = 1")
            && out.contains("[progress] progressbarap 100%"), out);
    }

    @Test
    void importNeedsAFileOfTheRightEntity() throws Exception {
        HostScript host = new HostScript();
        String out = host.run("open hsas_person_importstart entityid=hsas_person", "click btnok",
            "upload btnupload scripts/personimport-salaryfile.xlsx");
        // btnok is clicked before any upload, which gives the first error. The uploaded
        // salary-file template does not fit hsas_person, which gives the second, and no file path
        // is kept.
        assertTrue(out.contains("[error] 请先上传数据文件后操作。") && out.contains("[error] 数据模板格式错误，请上传正确格式的数据模板。")
            && !out.contains("[value] filepath") && !out.contains("hsas_person_importing"), out);
    }

    @Test
    void taxFilesAreImportedFromTheSalaryFileListAndListedInItsImportResults() throws Exception {
        HostScript host = new HostScript();
        // With the tax-file grant, import_taxfile opens the import page with the tax-file title
        // and saves rows to the temporary tax-file entity. The two closes return to the list
        // before importdetail_taxfile runs.
        String out = host.run("put hsas_salaryfile {\"id\":31,\"number\":\"SF001\",\"name\":\"张三\"}",
            "grant itc_taxfile 47156aff000000ac all", "open hsas_salaryfile_list", "do import_taxfile",
            "upload btnupload scripts/personimport-taxfile.xlsx", "click btnok", "sleep 1", "click progressbarap",
            "close", "close", "do importdetail_taxfile");
        assertTrue(out.contains("[visible] new = false") && out.contains("[text] title = 人员个税档案")
            && out.contains("[saved] hsas_taxfiletmp") && out.contains("total 3, failed 1") && out.contains("[text] success = 2"), out);
        // The import log list is filtered by the name of the tax-file import.
        assertTrue(out.contains("[list] bos_importlog: 1 rows where [name = '人员个税档案'"), out);
    }

    @Test
    void salaryFilesWithTaxFilesNeedTheTaxColumn() throws Exception {
        HostScript host = new HostScript();
        String out = host.run("open hsas_person_importstart entityid=hsas_salaryfile hastaxfileperm=true",
            "upload btnupload scripts/personimport-salaryfile.xlsx");
        assertTrue(out.contains("[value] filepath = scripts/personimport-salaryfile.xlsx"), out);
        // Here the check fails inside the btnok call itself: KDBizException leaves run instead of
        // being printed as an error line.
        assertEquals("数据模板格式错误，请上传正确格式的数据模板。", assertThrows(KDBizException.class, () -> host.run("click btnok")).getMessage());
        // A run with no commands must still show no importing page.
        assertFalse(host.run().contains("hsas_person_importing"));
    }
}
