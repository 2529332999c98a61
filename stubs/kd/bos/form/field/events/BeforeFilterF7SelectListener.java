// Stand-in for the host platform's interface of this name: hears a filter column's picker about to open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
