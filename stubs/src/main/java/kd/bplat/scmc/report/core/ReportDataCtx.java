// Stand-in for the scmc report framework's kd.bplat.scmc.report.core.ReportDataCtx: what one run of a report knows,
// the params (filter values and custom params), the group plan, the sum key columns and the shown key and quantity
// columns.
package kd.bplat.scmc.report.core;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

public class ReportDataCtx {
    private final Map<String, Object> params;
    private final GroupPlan groupPlan;
    private final Set<String> sumKeyCols;
    private final List<String> showKeyCols;
    private final List<String> showQtyCols;

    ReportDataCtx(Map<String, Object> params, GroupPlan groupPlan, Set<String> sumKeyCols, List<String> showKeyCols,
            List<String> showQtyCols) {
        this.params = params;
        this.groupPlan = groupPlan;
        this.sumKeyCols = sumKeyCols;
        this.showKeyCols = showKeyCols;
        this.showQtyCols = showQtyCols;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public GroupPlan getGroupPlan() {
        return groupPlan;
    }

    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    public List<String> getShowKeyCols() {
        return showKeyCols;
    }

    public List<String> getShowQtyCols() {
        return showQtyCols;
    }
}
