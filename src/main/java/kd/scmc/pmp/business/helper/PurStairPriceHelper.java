/*
 * Validates the stair-price rows of a purchase price entry and, if they pass, rewrites them in
 * ascending order of start quantity. purStairPricesCheck copies the rows into PurStairEntry
 * objects and stops at the first row whose price is missing or not positive. The list is then
 * sorted by start quantity, and purStairEntrySortCheck checks that the stairs start at zero and
 * join without gaps. Each step returns 0 on success or the original 1-based number of the failing
 * row.
 */
package kd.scmc.pmp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *采购价目阶梯价格工具类
 *
 */
public class PurStairPriceHelper {

  /**
   * 校验阶梯价格录入信息是否合法及阶梯价格填写
   * 
   * @param minPrice 最小阶梯价格
   * @param maxPrice 最大阶梯价格
   * @param purStairPrices 阶梯价格
   * @return 0 校验通过；-1 阶梯不足两行；其他为出错行号
   */
  public static int getCheckStairPrice(BigDecimal minPrice, BigDecimal maxPrice,
      DynamicObjectCollection purStairPrices) {
    // A null collection or one with fewer than two rows returns -1 before any row is read.
    if (purStairPrices == null || purStairPrices.size() <= 1) {
      return -1;
    }
    List<PurStairEntry> list = new ArrayList<>(8);
    /*
     * 规则校验
     */
    // 阶梯价格阶梯单价必录，阶梯单价不填，则默认视为没录，判断填到了 哪一行
    int seq = purStairPricesCheck(list, purStairPrices, minPrice, maxPrice);
    // Each entry keeps its original seq, so an error reported after sorting still names the row as
    // it was entered.
    list = list.stream().sorted(Comparator.comparing(PurStairEntry::getStairqtystart)).collect(Collectors.toList());

    /*
     * 阶梯价格合法性校验
     */
    if(seq == 0) {
    	seq = purStairEntrySortCheck(list);
    }
    if(seq == 0) {
    	// 排序后将阶梯重新赋予给校验的原数据
        for (int i = 0; i < purStairPrices.size(); i++) {
            // This runs only when every row was copied, so the list and the collection are the
            // same size; rows entered as [10,50],[0,10] are written back as [0,10],[10,50].
            purStairPrices.get(i).set("stairqtystart", list.get(i).getStairqtystart());
            purStairPrices.get(i).set("stairqtyend", list.get(i).getStairqtyend());
            purStairPrices.get(i).set("stairprice", list.get(i).getStairprice());
          }
    }
    return seq;
  }

  /**
   * 阶梯价格填写判断,阶梯单价未填或不大于零时返回该行行号
   * 
   * @param purStairPrices 待校验的采购价目阶梯价格
   * @return
   */
  private static int purStairPricesCheck(List<PurStairEntry> list, DynamicObjectCollection purStairPrices,
      BigDecimal minPrice, BigDecimal maxPrice) {
    int seq = 1;// 行号计数
    // 阶梯价格阶梯单价必录，阶梯单价不填，则默认视为没录，校验结束
    for (DynamicObject purStairPrice : purStairPrices) {
      // 设置行号
      PurStairEntry purStairEntry = new PurStairEntry();
      purStairEntry.setSeq(seq);
      // 获取阶梯单价
      BigDecimal stairPrice = purStairPrice.getBigDecimal("stairprice");
      // Rows before the failing one are already in the list, but the caller skips the order check
      // when seq is non-zero.
      if (stairPrice == null || stairPrice.compareTo(BigDecimal.ZERO) <= 0) {
        return seq;
      }
      BigDecimal stairQtyStart = purStairPrice.getBigDecimal("stairqtystart");
      BigDecimal stairQtyEnd = purStairPrice.getBigDecimal("stairqtyend");
      purStairEntry.setStairqtystart(stairQtyStart);
      purStairEntry.setStairqtyend(stairQtyEnd);
      purStairEntry.setStairprice(stairPrice);
      list.add(purStairEntry);
      seq++;
    }
    return 0;
  }

  /**
   * 阶梯顺序判断[0,10][10,50][50,100]
   * 
   */
  private static int purStairEntrySortCheck(List<PurStairEntry> list) {
    for (int i = 0; i < list.size() - 1; i++) {
      PurStairEntry stairFirst = list.get(0);// 取第一行
      PurStairEntry stairRow = list.get(i);// 取第i行
      PurStairEntry stairNextRow = list.get(i + 1);// 取第i+1行
      int seq = stairRow.getSeq();
      // 第一行起始数量必须为零
      if (stairFirst.getStairqtystart().compareTo(BigDecimal.ZERO) != 0) {
        return seq;
      }
      // 结束数量不能为零
      if (stairRow.getStairqtyend().compareTo(BigDecimal.ZERO) == 0) {
        return seq;
      }
      // 起始数量不能等于结束数量
      if (stairRow.getStairqtystart().compareTo(stairRow.getStairqtyend()) == 0) {
        return seq;
      }
      // 结束数量须与下一行起始数量衔接
      if (stairRow.getStairqtyend().compareTo(stairNextRow.getStairqtystart()) != 0) {
        // For example, [0,10] followed by [12,50] returns the seq of the [0,10] row, because 10
        // does not equal 12.
        return seq;
      }
    }
    return 0;
  }
}
