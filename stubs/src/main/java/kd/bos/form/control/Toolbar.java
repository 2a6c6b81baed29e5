// Stand-in for the platform's kd.bos.form.control.Toolbar: a toolbar plug-ins listen to; no item click is fired here.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
    }
}
