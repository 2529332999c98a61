// Stand-in for the host platform's class of this name: hears a list's filter panel being built.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
