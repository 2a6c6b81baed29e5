// Stand-in for the platform's kd.bos.entity.botp.runtime.PushArgs: what to push, by which rule; custom params
// reach the convert plug-ins as option variables.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String ruleId;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * This stub drops the flag, while the platform's PushArgs keeps it for the push.
     */
    public void setBuildConvReport(boolean buildConvReport) {
    }

    /**
     * Also dropped here; the platform keeps this flag.
     */
    public void setHasRight(boolean hasRight) {
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }
}
