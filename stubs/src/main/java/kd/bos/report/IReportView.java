// Stand-in for the platform's kd.bos.report.IReportView: the view of a report, its filter form with the form's
// controls and notices. kd.bos.stub.ReportView implements it.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
