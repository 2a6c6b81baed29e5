// Stand-in for the platform's kd.bos.form.events.MessageBoxClosedEvent: the answer to a confirm.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, MessageBoxResult result) {
        super(source);
        this.result = result;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
