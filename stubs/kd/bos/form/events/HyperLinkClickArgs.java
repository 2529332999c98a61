// Stand-in for the host platform's class of this name: a click on a list cell's hyperlink.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this.event = new HyperLinkClickEvent(fieldName, rowIndex);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public static class HyperLinkClickEvent {
        private final String fieldName;
        private final int rowIndex;

        public HyperLinkClickEvent(String fieldName, int rowIndex) {
            this.fieldName = fieldName;
            this.rowIndex = rowIndex;
        }

        public String getFieldName() {
            return fieldName;
        }

        public int getRowIndex() {
            return rowIndex;
        }
    }
}
