// Stand-in for the host platform's class of this name: the edit control of a multi-select base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
