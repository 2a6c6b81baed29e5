// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertMetaServiceHelper: the convert rules between two
// entities, read from the files of botp/ (see kd.bos.stub.Botp).
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.stub.Botp;

public class ConvertMetaServiceHelper {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return Botp.rules(sourceEntityNumber, targetEntityNumber);
    }
}
