// Stand-in for the platform's kd.bos.form.field.BasedataEdit: a base data field with its F7 (pick list) listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7 = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7 = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7;
    }
}
