// Stand-in for the host platform's class of this name: the platform's own print-template dialog plugin.
package kd.bos.form.plugin.print;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PrintSelectTemplatePlugin extends AbstractFormPlugin {
}
