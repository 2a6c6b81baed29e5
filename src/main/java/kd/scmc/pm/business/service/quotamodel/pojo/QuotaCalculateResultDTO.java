package kd.scmc.pm.business.service.quotamodel.pojo;

import java.math.BigDecimal;

/**
 * 配额计算结果: one supplier's part of an apply line. Base data are ids (material: bd_materialpurchaseinfo, supplier:
 * bd_supplier, units: bd_measureunits); quotaqty and allotqty are in resultunit (the apply line's unit), as are the
 * supplier's limits maxbillqty, minbillqty and packagebatchqty (zero: no limit).
 */
public class QuotaCalculateResultDTO {
    private Object material;
    private Object supplier;
    private BigDecimal quotaqty;
    private Object resultunit;
    private BigDecimal auxqty;
    private Object auxunit;
    private String quotasrcbillno;
    private BigDecimal quotarate;
    private int supplyrank;
    private BigDecimal allotqty;
    private Long srcbillid;
    private Long srcbillentryid;
    private BigDecimal baseqty;
    private Object baseunit;
    private BigDecimal maxbillqty;
    private BigDecimal minbillqty;
    private BigDecimal packagebatchqty;

    public Object getMaterial() { return material; }
    public void setMaterial(Object material) { this.material = material; }
    public Object getSupplier() { return supplier; }
    public void setSupplier(Object supplier) { this.supplier = supplier; }
    /** The quantity ordered from the supplier. */
    public BigDecimal getQuotaqty() { return quotaqty; }
    public void setQuotaqty(BigDecimal quotaqty) { this.quotaqty = quotaqty; }
    public Object getResultunit() { return resultunit; }
    public void setResultunit(Object resultunit) { this.resultunit = resultunit; }
    public BigDecimal getAuxqty() { return auxqty; }
    public void setAuxqty(BigDecimal auxqty) { this.auxqty = auxqty; }
    public Object getAuxunit() { return auxunit; }
    public void setAuxunit(Object auxunit) { this.auxunit = auxunit; }
    /** The number of the purchase quota the supplier comes from. */
    public String getQuotasrcbillno() { return quotasrcbillno; }
    public void setQuotasrcbillno(String quotasrcbillno) { this.quotasrcbillno = quotasrcbillno; }
    public BigDecimal getQuotarate() { return quotarate; }
    public void setQuotarate(BigDecimal quotarate) { this.quotarate = quotarate; }
    public int getSupplyrank() { return supplyrank; }
    public void setSupplyrank(int supplyrank) { this.supplyrank = supplyrank; }
    /** The supplier's share of the line by its quota rate, before its limits. */
    public BigDecimal getAllotqty() { return allotqty; }
    public void setAllotqty(BigDecimal allotqty) { this.allotqty = allotqty; }
    public Long getSrcbillid() { return srcbillid; }
    public void setSrcbillid(Long srcbillid) { this.srcbillid = srcbillid; }
    public Long getSrcbillentryid() { return srcbillentryid; }
    public void setSrcbillentryid(Long srcbillentryid) { this.srcbillentryid = srcbillentryid; }
    public BigDecimal getBaseqty() { return baseqty; }
    public void setBaseqty(BigDecimal baseqty) { this.baseqty = baseqty; }
    public Object getBaseunit() { return baseunit; }
    public void setBaseunit(Object baseunit) { this.baseunit = baseunit; }
    public BigDecimal getMaxbillqty() { return maxbillqty; }
    public void setMaxbillqty(BigDecimal maxbillqty) { this.maxbillqty = maxbillqty; }
    public BigDecimal getMinbillqty() { return minbillqty; }
    public void setMinbillqty(BigDecimal minbillqty) { this.minbillqty = minbillqty; }
    public BigDecimal getPackagebatchqty() { return packagebatchqty; }
    public void setPackagebatchqty(BigDecimal packagebatchqty) { this.packagebatchqty = packagebatchqty; }
}
