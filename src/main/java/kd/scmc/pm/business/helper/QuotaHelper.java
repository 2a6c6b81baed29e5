package kd.scmc.pm.business.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Quota parameters. The quota pattern ("A" quota assignment, "B" purchase quota) is saved by the quota pattern form
 * into t_pm_quotapattern of the scm database.
 */
public class QuotaHelper {
    /** The saved quota pattern, or "" when none is saved. */
    public static String queryQuotaParam() {
        return DB.query(new DBRoute("scm"), "select fquotapattern from t_pm_quotapattern", null,
                rs -> rs.next() && rs.getString(1) != null ? rs.getString(1) : "");
    }
}
