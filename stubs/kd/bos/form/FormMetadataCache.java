// Stand-in for the host platform's class of this name: the cached configuration of a form, read
// from its metadata (caption from "caption", else the form id).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = Metadata.form(formId);
        String caption = meta == null ? null : meta.getString("caption");
        return new FormConfig(caption == null ? formId : caption);
    }
}
