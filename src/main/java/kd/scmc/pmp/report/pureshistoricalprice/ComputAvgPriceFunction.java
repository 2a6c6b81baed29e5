/*
 * Appends a recordavgprice column to each row: the row's curamountandtax divided by its baseqty,
 * at ten decimal places with half-up rounding, or zero when either value is null or zero.
 * PurHistPriceTransform passes in rows already summed per material. The result is therefore a
 * quantity-weighted average price for the material, not a mean of per-row prices.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 
 * 计算每个物料的历史平均采购价格
 *
 */
public class ComputAvgPriceFunction extends GroupReduceFunction {
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		RowMeta rowMeta = this.getSourceRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		int curamountandtaxIndex = rowMeta.getFieldIndex("curamountandtax");
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		
		while(iterator.hasNext()) {
			// Sized one slot past the source fields, so the price goes in the last position,
			// matching the field that getResultRowMeta appends.
			RowX result = new RowX(fieldNames.length + 1);
			RowX next = iterator.next();
			for(int index = 0; index < fieldNames.length; index++) {
				String field = fieldNames[index];
				Object value = next.get(rowMeta.getFieldIndex(field));
				result.set(index, value);
			}
			
			int recordavgpriceIndex = fieldNames.length;
			BigDecimal curamountandtax = next.getBigDecimal(curamountandtaxIndex);
			BigDecimal baseqty = next.getBigDecimal(baseqtyIndex);
			
			// Example: 700 over 4 gives 175.0000000000, and 100 over 3 gives 33.3333333333; a zero
			// amount or quantity skips the division and stores zero.
			if(curamountandtax != null && baseqty != null && curamountandtax.compareTo(BigDecimal.ZERO) != 0 && baseqty.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal avgprice = curamountandtax.divide(baseqty, 10, BigDecimal.ROUND_HALF_UP);
				result.set(recordavgpriceIndex, avgprice);
			} else {
				result.set(recordavgpriceIndex, BigDecimal.ZERO);
			}
			
			
			collector.collect(result);
		}
		
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		RowMeta sourceRowMeta = this.getSourceRowMeta();
		Field[] fields = sourceRowMeta.getFields();

		Field[] newFields = new Field[fields.length + 1];
		System.arraycopy(fields, 0, newFields, 0, fields.length);
		newFields[fields.length] = new Field("recordavgprice", DataType.BigDecimalType);
		return new RowMeta(newFields);
	}

}
