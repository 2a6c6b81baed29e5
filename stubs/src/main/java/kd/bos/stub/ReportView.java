// Part of the stand-in platform: an open report (kd.bos.report.IReportView), a FormView over the report's filter
// fields with its filter form plug-ins (AbstractReportFormPlugin). kd.bos.stub.Forms opens a form as a report when
// its metadata/<report>.json names the report's data in one of these sections:
//   "dataplugin": "<class>"   a classic report: its list data plug-in (AbstractReportListDataPlugin)
//   "scmcreport": {...}       a report on the scmc report framework (format in kd.bplat.scmc.report.core.ReportRunner)
// query() is the user pressing Query: the filter values (as ReportRunner.queryParam gives them) go to each filter
// plug-in's verifyQuery, and unless one refused, to beforeQuery; then the data plug-in's query(param, null) or
// ReportRunner.run gives the rows. The tips stay on the view (notices("tip")).
package kd.bos.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bplat.scmc.report.core.ReportRunner;

public class ReportView extends FormView implements IReportView {
    private List<AbstractReportColumn> columns;

    ReportView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    static boolean isReport(JSONObject meta) {
        return meta != null && (meta.containsKey("dataplugin") || meta.containsKey("scmcreport"));
    }

    /** Host side: opens a report with its filter form's plug-ins. */
    public static ReportView open(String reportId) {
        return (ReportView) Forms.open(reportId, null);
    }

    /** Host side: the user presses Query. The rows, or null when a filter plug-in refused the query. */
    public DataSet query() {
        Map<String, Object> values = new HashMap<>();
        for (DynamicProperty p : model.getDataEntityType().getProperties()) {
            Object v = model.getValue(p.getName());
            values.put(p.getName(), "mulbasedata".equals(p.getKind()) && v != null
                    ? ((DynamicObjectCollection) v).stream().map(r -> r.get("fbasedataid")).collect(Collectors.toList()) : v);
        }
        ReportQueryParam param = ReportRunner.queryParam(getEntityId(), values);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                return null;
            }
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        if (meta.containsKey("scmcreport")) {
            ReportRunner.Result result = ReportRunner.run(meta, param);
            columns = result.columns();
            return result.rows();
        }
        try {
            AbstractReportListDataPlugin data = Resources.newInstance(meta.getString("dataplugin"),
                    "report data of " + getEntityId());
            return data.query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report data of " + getEntityId(), e);
        }
    }

    /** The shown columns of the last query of a framework report. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
