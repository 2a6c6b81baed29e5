package kd.scmc.pm.report.purorderquery;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Fills the summary type column of the purchase order tracking report: 0 on an order line, 1 on a sum row (the
 * framework marks sum rows in column issumrow, which exists once sum rows were added). The handle adds it after the
 * union and again after the sum rows; a second run writes the same values. Without a summarytype column the data
 * passes unchanged.
 */
public class PurOrderBillRptTransform implements IDataXTransform {

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		if (srcData.getRowMeta().getField("summarytype", false) == null) {
			return srcData;
		}
		return srcData.reduceGroup(new GroupReduceFunction() {
			@Override
			public void reduce(Iterable<RowX> rows, Collector collector) {
				RowMeta meta = getSourceRowMeta();
				int typeIndex = meta.getFieldIndex("summarytype");
				int sumIndex = meta.getField("issumrow", false) == null ? -1 : meta.getFieldIndex("issumrow");
				for (RowX row : rows) {
					row.set(typeIndex, sumIndex >= 0 && Boolean.TRUE.equals(row.get(sumIndex)) ? 1 : 0);
					collector.collect(row);
				}
			}

			@Override
			public RowMeta getResultRowMeta() {
				return getSourceRowMeta();
			}
		});
	}
}
