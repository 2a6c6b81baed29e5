// Stand-in for the platform's kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: one row about to be
// imported, which a plug-in may rewrite or cancel with a message.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private boolean cancel;
    private String cancelMessage;
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
