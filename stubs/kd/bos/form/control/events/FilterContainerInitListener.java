// Stand-in for the host platform's class of this name: listens to a filter panel being set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
