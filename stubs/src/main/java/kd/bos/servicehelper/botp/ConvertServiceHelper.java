// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertServiceHelper: runs a push (see kd.bos.stub.Botp).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.stub.Botp;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Botp.push(args);
    }
}
