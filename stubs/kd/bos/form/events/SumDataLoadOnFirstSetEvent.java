// Stand-in for the host platform's class of this name: asks a list plugin whether totals load with the first page.
package kd.bos.form.events;

public class SumDataLoadOnFirstSetEvent {
    private boolean sumDataLoadOnFirst;

    public void setSumDataLoadOnFirst(boolean sumDataLoadOnFirst) {
        this.sumDataLoadOnFirst = sumDataLoadOnFirst;
    }
}
