// Stand-in for the host platform's class of this name: hears that a field's picker has returned.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
