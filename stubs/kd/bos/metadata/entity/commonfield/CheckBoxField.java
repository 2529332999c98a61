// Stand-in for the host platform's class of this name: the metadata of a field of this kind.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
