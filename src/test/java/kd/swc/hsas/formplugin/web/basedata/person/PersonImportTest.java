package kd.swc.hsas.formplugin.web.basedata.person;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PersonImportTest {

    @Test
    void uploadedPersonsAreImportedAndTheRowWithoutNameFails() throws Exception {
        HostScript host = new HostScript();
        String out = host.run("open hsas_person_importstart entityid=hsas_person", "upload btnupload scripts/personimport.xlsx",
            "click btnok", "sleep 1", "click progressbarap");
        assertTrue(out.contains("[value] filepath = scripts/personimport.xlsx") && out.contains("[open] hsas_person_importing")
            && out.contains("total 3, failed 1") && out.contains("[text] success = 2") && out.contains("[text] failed = 1")
            && out.contains("[progress] progressbarap 100%"), out);
    }

    @Test
    void importNeedsAFileOfTheRightEntity() throws Exception {
        HostScript host = new HostScript();
        String out = host.run("open hsas_person_importstart entityid=hsas_person", "click btnok",
            "upload btnupload scripts/personimport-salaryfile.xlsx");
        assertTrue(out.contains("[error] 请先上传数据文件后操作。") && out.contains("[error] 数据模板格式错误，请上传正确格式的数据模板。")
            && !out.contains("[value] filepath") && !out.contains("hsas_person_importing"), out);
    }
}
