// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: the current user of the request, and a
// user's main org, answered from the stored bos_user row (its "mainorg" field).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The id of the user's main org; null when the user has none. */
    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "mainorg", new QFilter("id", "=", userId).toArray());
        return user == null || user.getLong("mainorg") == 0L ? null : user.getLong("mainorg");
    }
}
