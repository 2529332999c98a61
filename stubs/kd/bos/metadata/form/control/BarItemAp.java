// Stand-in for the host platform's class of this name: the design of a toolbar button.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class BarItemAp {
    private String key;
    private LocaleString name;
    private String operationKey;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** The control as the client builds it: key, caption and operation. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("operationKey", operationKey);
        return control;
    }

    private boolean commitValidate;

    public void setCommitValidate(boolean commitValidate) {
        this.commitValidate = commitValidate;
    }
}
