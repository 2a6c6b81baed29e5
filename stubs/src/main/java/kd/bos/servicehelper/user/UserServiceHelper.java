// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: the current user of the request.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
