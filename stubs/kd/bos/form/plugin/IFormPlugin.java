// Stand-in for the host platform's class of this name: what every form plugin is.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
