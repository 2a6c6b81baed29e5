package kd.scmc.pm.report.helper.transform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Sorts report rows by the order fields ("billno desc", "rowseq asc") and keeps each sum row right after the rows of
 * its group, the rows with the same values in the sum key columns. The framework marks sum rows in column issumrow;
 * without sum keys or that column it is a plain sort. A sum row whose group has no rows comes last.
 */
public class OrderByTransform implements IDataXTransform {

	private final List<String> orderBy;
	private final Set<String> sumKeyCols;

	public OrderByTransform(List<String> orderBy, Set<String> sumKeyCols) {
		this.orderBy = orderBy;
		this.sumKeyCols = sumKeyCols;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		DataSetX sorted = srcData.orderBy(orderBy.toArray(new String[0]));
		if (sumKeyCols == null || sumKeyCols.isEmpty() || sorted.getRowMeta().getField("issumrow", false) == null) {
			return sorted;
		}
		return sorted.reduceGroup(new GroupReduceFunction() {
			@Override
			public void reduce(Iterable<RowX> rows, Collector collector) {
				RowMeta meta = getSourceRowMeta();
				int sumIndex = meta.getFieldIndex("issumrow");
				Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
				Map<List<Object>, List<RowX>> sumRows = new LinkedHashMap<>();
				for (RowX row : rows) {
					List<Object> key = new ArrayList<>();
					for (String col : sumKeyCols) {
						key.add(row.get(meta.getFieldIndex(col)));
					}
					(Boolean.TRUE.equals(row.get(sumIndex)) ? sumRows : groups).computeIfAbsent(key, k -> new ArrayList<>()).add(row);
				}
				for (Map.Entry<List<Object>, List<RowX>> group : groups.entrySet()) {
					group.getValue().forEach(collector::collect);
					List<RowX> sums = sumRows.remove(group.getKey());
					if (sums != null) {
						sums.forEach(collector::collect);
					}
				}
				sumRows.values().forEach(list -> list.forEach(collector::collect));
			}

			@Override
			public RowMeta getResultRowMeta() {
				return getSourceRowMeta();
			}
		});
	}
}
