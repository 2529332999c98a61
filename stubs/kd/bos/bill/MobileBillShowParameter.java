// Stand-in for the host platform's class of this name: how a bill opens on a mobile client.
package kd.bos.bill;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {
    private final FormConfig formConfig = new FormConfig(null);

    public FormConfig getFormConfig() {
        return formConfig;
    }
}
