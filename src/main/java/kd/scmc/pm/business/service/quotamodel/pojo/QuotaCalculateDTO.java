package kd.scmc.pm.business.service.quotamodel.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配额计算数据: the raw data of a quota split (the apply bills with the lines to split, the quotas and source lists
 * that may apply, the day the quotas must be valid on) and its result (the rows and how many bills and lines were
 * split into how many rows).
 */
public class QuotaCalculateDTO {
    private DynamicObject[] applyBills = new DynamicObject[0];
    private Set<Long> applyEntryIds;
    private DynamicObject[] quotas = new DynamicObject[0];
    private DynamicObject[] sourceLists = new DynamicObject[0];
    private Date quotaDate;
    private boolean success;
    private List<QuotaCalculateResultDTO> calculateResult = new ArrayList<>();
    private int billNum;
    private int billEntryNum;
    private int billLineNum;

    public DynamicObject[] getApplyBills() { return applyBills; }
    public void setApplyBills(DynamicObject[] applyBills) { this.applyBills = applyBills; }
    public Set<Long> getApplyEntryIds() { return applyEntryIds; }
    public void setApplyEntryIds(Set<Long> applyEntryIds) { this.applyEntryIds = applyEntryIds; }
    public DynamicObject[] getQuotas() { return quotas; }
    public void setQuotas(DynamicObject[] quotas) { this.quotas = quotas; }
    public DynamicObject[] getSourceLists() { return sourceLists; }
    public void setSourceLists(DynamicObject[] sourceLists) { this.sourceLists = sourceLists; }
    public Date getQuotaDate() { return quotaDate; }
    public void setQuotaDate(Date quotaDate) { this.quotaDate = quotaDate; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public List<QuotaCalculateResultDTO> getCalculateResult() { return calculateResult; }
    public int getBillNum() { return billNum; }
    public void setBillNum(int billNum) { this.billNum = billNum; }
    public int getBillEntryNum() { return billEntryNum; }
    public void setBillEntryNum(int billEntryNum) { this.billEntryNum = billEntryNum; }
    public int getBillLineNum() { return billLineNum; }
    public void setBillLineNum(int billLineNum) { this.billLineNum = billLineNum; }
}
