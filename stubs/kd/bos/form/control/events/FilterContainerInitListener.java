// Stand-in for the host platform's class of this name: told when a filter container is set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
