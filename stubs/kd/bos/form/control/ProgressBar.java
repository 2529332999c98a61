// Stand-in for the host platform's class of this name: a progress bar that, while started, polls its
// listeners on a timer. Here each click on the started bar (runner: click KEY) is one poll.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (getClickListeners().isEmpty()) {
            addClickListener(new kd.bos.form.control.events.ClickListener() {
                @Override
                public void click(java.util.EventObject event) {
                    poll();
                }
            });
        }
        running = true;
        print("progress", "started");
    }

    public void stop() {
        running = false;
        print("progress", "stopped");
    }

    /** One poll: the listeners set the percentage, which is printed. */
    public void poll() {
        if (!running) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        print("progress", event.getProgress() + "%");
    }
}
