// Stand-in for the platform's kd.bos.form.events.HyperLinkClickEvent: the user clicked a link in a list control.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
