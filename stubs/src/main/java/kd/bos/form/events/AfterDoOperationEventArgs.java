// Stand-in for the platform's kd.bos.form.events.AfterDoOperationEventArgs: a form operation has run.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
