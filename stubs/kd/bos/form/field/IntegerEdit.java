// Stand-in for the host platform's class of this name: the editor of a field of this kind.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
