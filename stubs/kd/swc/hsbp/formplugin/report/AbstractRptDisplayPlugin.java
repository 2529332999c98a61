// Stand-in for the host platform's class of this name: the base plugin of a report display scheme form; the handlers answer its confirms through it.
package kd.swc.hsbp.formplugin.report;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractRptDisplayPlugin extends AbstractFormPlugin {
}
