// Stand-in for the platform's kd.bos.report.plugin.AbstractReportFormPlugin: the plug-in of a report's filter form.
// Besides the form events it hears the query (kd.bos.stub.ReportView.query): verifyQuery may refuse it, then
// beforeQuery may add custom params for the report's data.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }
}
