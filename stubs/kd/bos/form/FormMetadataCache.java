// Stand-in for the host platform's class of this name: operations of a form read from its metadata (kd.bos.host.Metadata).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Metadata;

public class FormMetadataCache {
    /** An operation of a form: its type from "operations" and its name from "operationNames". */
    public static Object getFormOperation(String formId, String operateKey) {
        JSONObject form = Metadata.form(formId);
        JSONObject types = form == null ? null : form.getJSONObject("operations");
        JSONObject names = form == null ? null : form.getJSONObject("operationNames");
        FormOperate operate = new FormOperate(operateKey, types == null ? operateKey : types.getString(operateKey), null, null);
        operate.setOperateName(names == null ? null : names.getString(operateKey));
        return operate;
    }

    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = Metadata.form(formId);
        String caption = meta == null ? null : meta.getString("caption");
        return new FormConfig(caption == null ? formId : caption);
    }
}
