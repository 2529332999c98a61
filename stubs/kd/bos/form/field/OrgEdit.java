// Stand-in for the host platform's class of this name: an organisation field on a form.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
