/*
 * Builds the purchase history price data in four steps. First it computes per-row prices, then
 * each material's highest, lowest and quantity-weighted average original-currency price, then a
 * status letter for each order entry. Rows pass through PurHistPriceFunction, are grouped by
 * material, and the group results are left-joined back onto the priced rows.
 * ComputHistoryPriceFunction then classifies each row. The letters are joined onto the full rows
 * by material, entry id and order id, and copied into compare. Data that lacks any required field
 * is returned unchanged.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.util.Iterator;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 
 * 计算历史价格，每个物料的最大采购价，最小采购价，平均采购价，比较。
 *
 */
public class PurHistPriceTransform implements IDataXTransform{

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// All fourteen names must exist in the schema. This includes compare, whose value is
		// replaced later.
		if (hasField(srcData.getRowMeta(),
				new String[] { "material", "biztime", "amountandtax", "qty", "curamountandtax", "baseqty", "historyprice", "curhistoryprice","entryid", "auxpty", "id", "billno", "rowseq", "compare" })) { // 选择物料属性字段需要存在
			
			//按照物料、业务日期排序
			srcData = srcData.orderBy(new String[] {
					"material desc",
					"biztime desc" });
			//计算历史采购价格、原币历史采购价格字段
			DataSetX resData = srcData.reduceGroup(new PurHistPriceFunction());
			
			//获取订单的历史采购价格数据
			DataSetX hisPrice = resData.select(new String[] {"historyprice", "curhistoryprice", "material", "entryid", "auxpty","id", "curamountandtax", "baseqty"});
			
			//过滤掉原币历史采购价格为0的数据
			hisPrice = hisPrice.filter("curhistoryprice != 0");
			
			//每个物料历史采购价格的最大值
			DataSetX recordHighPrice = hisPrice.groupBy(new String[] {
					"material" }).max("curhistoryprice", "recordhighprice");
			// The high and low values are taken from rows whose zero curhistoryprice was already
			// filtered out, so a zero never becomes a material's lowest price.
			recordHighPrice = recordHighPrice.select(new String[] {
					"material", "recordhighprice"});
			
			//每个物料历史采购价格的最小值
			DataSetX recordLowPrice = hisPrice.groupBy(new String[] {
					"material" }).min("curhistoryprice", "recordlowprice");
			recordLowPrice = recordLowPrice.select(new String[] {"material", "recordlowprice"});
			
			//每个物料的历史平均采购价格
			DataSetX recordAvgPrice = hisPrice.groupBy(new String[] {"material"}).sum("curamountandtax").sum("baseqty");
			
			//计算每个物料的平均价格
			recordAvgPrice = recordAvgPrice.reduceGroup(new ComputAvgPriceFunction())
					.select(new String[] {"material", "recordavgprice"});
			
			// The average is total amount over total quantity. Entries of 100 for 1 unit and 600
			// for 3 units give 700/4 = 175, not the per-entry mean of 150.
			DataSetX dataSet = hisPrice.leftJoin(recordHighPrice).on("material", "material")
					.select(new String[] { "material", "entryid", "id", "curhistoryprice", "auxpty",  "curamountandtax", "baseqty"}, new String[] { "recordhighprice" });
			
			dataSet = dataSet.leftJoin(recordLowPrice).on("material", "material")
					.select(new String[] {"material", "entryid", "id", "curhistoryprice", "auxpty",  "curamountandtax", "baseqty", "recordhighprice"}, new String[] { "recordlowprice" });
			
			// Each join keeps the earlier columns and appends one reference price, so allSet
			// carries all three beside curhistoryprice for the status step.
			DataSetX allSet = dataSet.leftJoin(recordAvgPrice).on("material", "material")
					.select(new String[] {"material", "entryid", "id", "curhistoryprice", "auxpty",  "curamountandtax", "baseqty", "recordhighprice", "recordlowprice"}, new String[] { "recordavgprice" });
			
			//过滤掉原币历史采购价格为0的数据
			allSet = allSet.filter("curhistoryprice != 0");
			
			//计算物料的各种价格状态
			DataSetX buildSet = allSet.reduceGroup(new ComputHistoryPriceFunction())
					.select(new String[] {"material", "entryid","id", "compared"});  //物料  分录id  订单id    价格状态
			
			// 获取源数据中的所有字段名称
			String[] fieldNames = srcData.getRowMeta().getFieldNames();
			
			//将计算后的状态值填充到订单中
			DataSetX finish = resData.leftJoin(buildSet).on("material", "material").on("entryid", "entryid").on("id","id")
					.select(fieldNames, new String[] { "compared" });
			// Copies the joined status into the existing compare field, so the result keeps the
			// source schema. Entries dropped by the zero filters found no match in the left join,
			// so their status comes from the join's unmatched side.
			finish = finish.reduceGroup(new GroupReduceFunction() {
				@Override
				public void reduce(Iterable<RowX> iterable, Collector collector) {
					Iterator<RowX> iterator = iterable.iterator();
					RowMeta rowMeta = this.getSourceRowMeta();
					int comparedIndex = rowMeta.getFieldIndex("compared");
					int compareIndex = rowMeta.getFieldIndex("compare");
					while (iterator.hasNext()) {
						RowX next = iterator.next();
						String compared = next.getString(comparedIndex);
						next.set(compareIndex, compared);
						collector.collect(next);
					}
				}
				@Override
				public RowMeta getResultRowMeta() {
					return this.getSourceRowMeta();
				}
			});	

			//过滤掉历史采购价格为0的数据
			DataSetX finalData = finish.filter("historyprice!= 0")
					.orderBy(new String[] {
							"material desc",
							"biztime desc",
							"billno desc",
							"rowseq asc" });
			// Rows with zero historyprice are removed only after the join. The result is then
			// re-sorted for display, with entries in ascending row order within each order.
			return finalData;
			
		}
		return srcData;
	}
	
	/**
	 * Returns false at the first name the schema lacks; an empty name list passes.
	 */
	private boolean hasField(RowMeta rowMeta, String[] fields) {
        for (String field : fields) {
            Field metaField = rowMeta.getField(field, false);
            if (metaField == null) {
                return false;
            }
        }
        return true;
    }
}
