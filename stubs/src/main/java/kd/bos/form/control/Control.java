// Stand-in for the platform's kd.bos.form.control.Control: a control of a form, found by its key; it keeps the
// click listeners that the host calls when the user clicks it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
