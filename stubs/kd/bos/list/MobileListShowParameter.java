// Stand-in for the host platform's class of this name: shows a list on a mobile device.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
