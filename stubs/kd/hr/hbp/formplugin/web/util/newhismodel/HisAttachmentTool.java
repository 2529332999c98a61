// Stand-in for the host platform's class of this name: hands a version's attachments (store rows of
// "bos_attachment" by entity and interid) to the form that opens it.
package kd.hr.hbp.formplugin.web.util.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HisAttachmentTool {
    public static void putAttachmentsIntoCustomParam(String entityNumber, Long id, FormShowParameter parameter) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.query("bos_attachment", new QFilter[] {new QFilter("entity", "=", entityNumber),
            new QFilter("interid", "=", id)}, null)) {
            ids.add(row.getPkValue());
        }
        parameter.setCustomParam("attachmentsourceid", id);
        parameter.setCustomParam("attachments", ids);
    }
}
