/*
 * Holds one stair-price row copied out of an entry so the rows can be sorted and checked. The
 * start and end setters replace null with zero, so later compareTo calls and the sort never meet a
 * null quantity.
 */
package kd.scmc.pmp.business.helper;

import java.math.BigDecimal;

// 入参封装对象
class PurStairEntry {
  /**
   * The 1-based position of the row in the original collection, kept unchanged through sorting.
   */
  private Integer seq;// 行号
  private BigDecimal stairqtystart;// 起始数量
  private BigDecimal stairqtyend;// 结束数量
  private BigDecimal stairprice;// 阶梯价格

  public BigDecimal getStairprice() {
	return stairprice;
}

public void setStairprice(BigDecimal stairprice) {
	this.stairprice = stairprice;
}

public Integer getSeq() {
    return seq;
  }

  public void setSeq(Integer seq) {
    this.seq = seq;
  }

  public BigDecimal getStairqtystart() {
    return stairqtystart;
  }

  public void setStairqtystart(BigDecimal stairqtystart) {
      if (stairqtystart == null) {
        stairqtystart = BigDecimal.ZERO;
      }
    this.stairqtystart = stairqtystart;
  }

  public BigDecimal getStairqtyend() {
    return stairqtyend;
  }

  public void setStairqtyend(BigDecimal stairqtyend) {
      if (stairqtyend == null) {
        stairqtyend = BigDecimal.ZERO;
      }
    this.stairqtyend = stairqtyend;
  }
}
