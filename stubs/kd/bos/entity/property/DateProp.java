// Stand-in for the host platform's class of this name: a date field property.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp() {
        super("date");
    }
}
