// Stand-in for the scmc report framework's kd.bplat.scmc.report.core.transform.plan.GroupPlan: the columns the
// report data is grouped by (a handle may add to them before the grouping).
package kd.bplat.scmc.report.core.transform.plan;

import java.util.ArrayList;
import java.util.Collection;

public class GroupPlan {
    private final Collection<String> keyCols;

    public GroupPlan(Collection<String> keyCols) {
        this.keyCols = new ArrayList<>(keyCols);
    }

    public Collection<String> getKeyCols() {
        return keyCols;
    }
}
