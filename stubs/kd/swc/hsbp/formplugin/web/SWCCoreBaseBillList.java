// Stand-in for the host platform's class of this name: the payroll base of bill list plugins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCCoreBaseBillList extends AbstractListPlugin {
    public void listRowClick(kd.bos.list.events.ListRowClickEvent evt) {
    }
}
