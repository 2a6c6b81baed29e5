// Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: the stored bills pushed from the
// given source bills, by target entity, read from their link fields (see kd.bos.stub.Botp).
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import kd.bos.stub.Botp;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Botp.targets(entityNumber, billIds);
    }
}
