// Stand-in for the platform's kd.bos.entity.report.ReportQueryParam: what a report query gets, the filter values and
// the custom params that the filter form's beforeQuery may add.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
