// Stand-in for the platform's kd.bos.form.events.BeforeBindDataEvent: a list control is about to bind its rows.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBindDataEvent extends EventObject {
    public BeforeBindDataEvent(Object source) {
        super(source);
    }
}
