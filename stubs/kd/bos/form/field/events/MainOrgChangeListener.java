// Stand-in for the host platform's class of this name: hears of a change of a bill's main organisation.
package kd.bos.form.field.events;

public interface MainOrgChangeListener {
    void afterChangeMainOrg(AfterChangeMainOrgEventArgs args);
}
