package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Org permissions of the current user. They are stored as perm_userorg rows: user (bos_user), org (bos_org),
 * entity (the form id; empty: every form) and viewtype (the org view; empty: every view).
 */
public class OrgHelper {
    /** The ids of the orgs the current user may use on the form within the org view, once each. */
    public static List<Long> getHasPermissionOrg(String formId, String viewType) {
        List<Long> orgs = new ArrayList<>();
        QFilter filter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId());
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org, entity, viewtype", filter.toArray())) {
            String entity = row.getString("entity");
            String view = row.getString("viewtype");
            Long org = row.getLong("org");
            if ((entity == null || entity.isEmpty() || entity.equals(formId))
                    && (view == null || view.isEmpty() || view.equals(viewType)) && org != 0L && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
