/*
 * Gives each row a one-letter price status and appends it as a compared column. The letter comes
 * from comparing the row's curhistoryprice with the recordhighprice, recordlowprice and
 * recordavgprice values on that same row. PurHistPriceTransform joins these three reference values
 * onto every row per material before this runs. It later copies the letter into the report's
 * compare field. The branches are tested in order, and the first one that matches wins.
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
 * 计算物料的各种历史价格状态
 *
 */
public class ComputHistoryPriceFunction extends GroupReduceFunction{

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		RowMeta rowMeta = this.getSourceRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		
		int curhistorypriceIndex = rowMeta.getFieldIndex("curhistoryprice");
		int recordhighpriceIndex = rowMeta.getFieldIndex("recordhighprice");
		int recordlowpriceIndex = rowMeta.getFieldIndex("recordlowprice");
		int recordavgpriceIndex = rowMeta.getFieldIndex("recordavgprice");
		
		
		while(iterator.hasNext()) {
			// One extra slot past the copied fields holds the status letter, matching the compared
			// field that getResultRowMeta appends.
			RowX result = new RowX(fieldNames.length + 1);
			RowX next = iterator.next();
			for(int index = 0; index < fieldNames.length; index++) {
				String field = fieldNames[index];
				Object value = next.get(rowMeta.getFieldIndex(field));
				result.set(index, value);
			}
			
			int comparedIndex = fieldNames.length;
			// compareTo is used throughout, so scale is ignored: a price of 10.0 and an average of
			// 10.0000000000 count as equal.
			BigDecimal historyprice = next.getBigDecimal(curhistorypriceIndex);
			BigDecimal recordhighprice = next.getBigDecimal(recordhighpriceIndex);
			BigDecimal recordlowprice = next.getBigDecimal(recordlowpriceIndex);
			BigDecimal recordavgprice = next.getBigDecimal(recordavgpriceIndex);
			
			// Take high 12, low 8 and average 10. A price of 12 gives A, 8 gives B, 10 gives C, 11
			// gives D and 9 gives E. When high, low and average are all equal, a price equal to
			// them gives C through the last branch.
			if(historyprice.compareTo(recordhighprice) == 0 && historyprice.compareTo(recordlowprice) != 0 && historyprice.compareTo(recordavgprice) != 0) {
				//A  当前采购价格是历史最高采购价格
				result.set(comparedIndex, "A");
			}
				
			else if(historyprice.compareTo(recordlowprice) == 0 && historyprice.compareTo(recordhighprice) != 0 && historyprice.compareTo(recordavgprice) != 0) {
				//B  当前采购价格是历史最低采购价格
				result.set(comparedIndex, "B");
			}
				
			else if(historyprice.compareTo(recordavgprice) == 0 && historyprice.compareTo(recordhighprice) != 0 && historyprice.compareTo(recordlowprice) != 0) {
				//C  当前采购价格与历史平均采购价格一致
				result.set(comparedIndex, "C");
			}
				
			else if(historyprice.compareTo(recordavgprice) > 0 && historyprice.compareTo(recordhighprice) < 0) {
				//D  当前采购价格高于历史平均采购价格
				result.set(comparedIndex, "D");
			}
				
			else if(historyprice.compareTo(recordlowprice) > 0 && historyprice.compareTo(recordavgprice) < 0) {
				//E  当前采购价格低于历史平均采购价格
				result.set(comparedIndex, "E");
			}
				
			else if(historyprice.compareTo(recordhighprice) == 0 && historyprice.compareTo(recordlowprice) == 0 && historyprice.compareTo(recordavgprice) == 0) {
				//C  当前采购价格与历史平均采购价格一致
				result.set(comparedIndex, "C");
			}
			// A row that matches no branch is still collected, with nothing set in its status
			// slot.
			collector.collect(result);
		}	
	}

	@Override
	public RowMeta getResultRowMeta() {
		RowMeta sourceRowMeta = this.getSourceRowMeta();
		Field[] fields = sourceRowMeta.getFields();

		Field[] newFields = new Field[fields.length + 1];
		System.arraycopy(fields, 0, newFields, 0, fields.length);
		newFields[fields.length] = new Field("compared", DataType.StringType); //比较(高、中、平等)
		return new RowMeta(newFields);
	}

}
