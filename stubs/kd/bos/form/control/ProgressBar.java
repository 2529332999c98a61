// Stand-in for the host platform's class of this name: a progress bar the client polls while it
// runs; here each click on it (the runner's click verb) is one poll of its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.EventObject;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;

    public ProgressBar() {
        addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                poll();
            }
        });
    }

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
        print("progress", "started");
    }

    public void stop() {
        running = false;
        print("progress", "stopped");
    }

    public void setPercent(int percent) {
        print("progress", percent + "%");
    }

    public void setPercent(int percent, String text) {
        print("progress", percent + "% " + text);
    }

    private void poll() {
        if (!running) {
            print("progress", "not running");
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(event);
        }
        print("progress", event.getProgress() + "%");
    }

    private final List<ProgresssListener> listeners = new ArrayList<>();
}
