// Stand-in for the host platform's class of this name: a progress bar that, while started, polls its listeners; each click on it (runner: click KEY) is one poll.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        print("progressbar", "started");
    }

    public void stop() {
        started = false;
        print("progressbar", "stopped");
    }

    public void setPercent(int percent) {
        print("progressbar", percent + "%");
    }

    public ProgressBar() {
        addClickListener(new kd.bos.form.control.events.ClickListener() {
            @Override
            public void click(EventObject e) {
                poll();
            }
        });
    }

    /** A poll of the started bar: the listeners report the percentage, which is shown. */
    private void poll() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        print("progressbar", event.getProgress() + "%");
    }
}
