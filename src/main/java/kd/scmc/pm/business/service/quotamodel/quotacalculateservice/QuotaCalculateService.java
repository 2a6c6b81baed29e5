package kd.scmc.pm.business.service.quotamodel.quotacalculateservice;

import java.util.Date;
import java.util.List;

import kd.bos.form.IFormView;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;

/** 配额计算: splits purchase apply lines across the suppliers of their quotas. */
public interface QuotaCalculateService {
    /** Reads what the split needs: the apply lines (pm_purapplybill entry ids), the quotas and the limits. */
    QuotaCalculateDTO queryQuotaCalculateRawdata(List<Long> applyEntryIds, Object orgId, Date bizTime, IFormView view);

    /** Splits the lines of the raw data; the result rows and counts come back in a DTO. */
    QuotaCalculateDTO quotaCalculateService(QuotaCalculateDTO rawData);
}
