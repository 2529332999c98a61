// Stand-in for the host platform's class of this name: actions sent to the user's browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    /** The state of an entry grid in the browser: its focused row is the model's current row of the top form. */
    default kd.bos.entity.datamodel.EntryState getEntryState(String key) {
        kd.bos.mvc.form.FormView top = kd.bos.host.Forms.top();
        return new kd.bos.entity.datamodel.EntryState(top == null ? -1 : top.getModel().getEntryCurrentRowIndex(key));
    }
}
