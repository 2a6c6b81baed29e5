// Stand-in for the platform's kd.bos.entity.datamodel.events.InitImportDataEventArgs: a batch of rows to import;
// the source is the form's data model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
