// Stand-in for the platform's kd.bos.entity.datamodel.events.ImportDataEventArgs: one row written into the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
