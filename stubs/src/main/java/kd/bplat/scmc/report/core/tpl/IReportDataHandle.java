// Stand-in for the scmc report framework's kd.bplat.scmc.report.core.tpl.IReportDataHandle: a report's hooks into
// the framework's run, each a no-op unless the report's handle overrides it (ReportRunner gives their order).
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {
    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    }

    default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
    }

    default void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
    }

    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default void beforeGroupData(ReportDataCtx ctx) {
    }

    default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }
}
