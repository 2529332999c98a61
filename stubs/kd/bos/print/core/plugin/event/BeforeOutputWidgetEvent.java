// Stand-in for the host platform's class of this name: a widget of the template is about to be drawn.
package kd.bos.print.core.plugin.event;

public class BeforeOutputWidgetEvent {
}
