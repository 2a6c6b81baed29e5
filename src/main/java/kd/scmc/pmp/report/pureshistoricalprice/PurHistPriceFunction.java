/*
 * Fills the historyprice and curhistoryprice fields of each row in place. historyprice is
 * amountandtax over qty, and curhistoryprice is curamountandtax over baseqty. Both use ten decimal
 * places with half-up rounding, or store zero when either operand is null or zero. The row itself
 * is changed and collected, so the output schema is the source schema. PurHistPriceTransform runs
 * this first and uses the zero value to drop rows that have no usable price.
 */
package kd.scmc.pmp.report.pureshistoricalprice;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 
 * 计算历史价格
 *
 */
public class PurHistPriceFunction extends GroupReduceFunction {

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		RowMeta rowMeta = this.getSourceRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		
		int amountandtaxIndex = rowMeta.getFieldIndex("amountandtax");
		int qtyIndex = rowMeta.getFieldIndex("qty");
		
		int curamountandtaxIndex = rowMeta.getFieldIndex("curamountandtax");
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		
		while(iterator.hasNext()) {
			// All four operands are read before the loop writes anything, so the results do not
			// depend on where the price fields sit among the others.
			RowX next = iterator.next();
			
			BigDecimal amountandtax = next.getBigDecimal(amountandtaxIndex);
			BigDecimal qty = next.getBigDecimal(qtyIndex);
			
			BigDecimal curamountandtax = next.getBigDecimal(curamountandtaxIndex);
			BigDecimal baseqty = next.getBigDecimal(baseqtyIndex);
			
			for(int index = 0; index < fieldNames.length; index++) {
				String field = fieldNames[index];
				// Field names are matched ignoring case. Example: amountandtax 226 and qty 2 give
				// a historyprice of 113.0000000000.
				if(field.equalsIgnoreCase("historyprice")) {
					if(amountandtax != null && qty != null && amountandtax.compareTo(BigDecimal.ZERO) != 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
						BigDecimal historyprice = amountandtax.divide(qty, 10, BigDecimal.ROUND_HALF_UP);
						next.set(index, historyprice);
					} else {
						next.set(index, BigDecimal.ZERO);
					}
				}else if(field.equalsIgnoreCase("curhistoryprice")) {
					if(curamountandtax != null && baseqty != null && curamountandtax.compareTo(BigDecimal.ZERO) != 0 && baseqty.compareTo(BigDecimal.ZERO) != 0) {
						BigDecimal curhistoryprice = curamountandtax.divide(baseqty, 10, BigDecimal.ROUND_HALF_UP);
						next.set(index, curhistoryprice);
					} else {
						next.set(index, BigDecimal.ZERO);
					}
					
				}else {
					// Every other field is written back with its own value.
					Object value = next.get(rowMeta.getFieldIndex(field));
					next.set(index, value);
				}
			
			}
			collector.collect(next);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.getSourceRowMeta();
	}
}
