package kd.scmc.pm.business.service.quotamodel;

import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.PurQuotaCalculateServiceImpl;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;

/** Picks the quota calculation: the split by the purchase quotas (pm_purquota). */
public class QuotaStrategyImpl {
    public static QuotaCalculateService invokeQuotaServiceImpl() {
        return new PurQuotaCalculateServiceImpl();
    }
}
