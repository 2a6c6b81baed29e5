/*
 * Plain mutable holder of three Long ids, each read and written only through its own getter and
 * setter, with no checks or links between them.
 */
package kd.scmc.pm.vmi.business.pojo;

/**
 * 集中结算规则的查询条件: a purchase org, a requirement org and a material master.
 */
public class VMIFocusSettleRuleInfo {
    /**
     * Boxed Long, so a field never set reads as null rather than zero.
     */
    private Long purOrg;
    private Long reqOrg;
    private Long material;

    public Long getPurOrg() {
        return purOrg;
    }

    public void setPurOrg(Long purOrg) {
        this.purOrg = purOrg;
    }

    public Long getReqOrg() {
        return reqOrg;
    }

    public void setReqOrg(Long reqOrg) {
        this.reqOrg = reqOrg;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }
}
