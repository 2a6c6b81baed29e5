// Stand-in for the platform's kd.bos.entity.report.AbstractReportListDataPlugin: a classic report's data plug-in,
// whose query gives the rows of the report list.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
