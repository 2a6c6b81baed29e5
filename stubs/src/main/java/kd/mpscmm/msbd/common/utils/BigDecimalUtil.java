// Stand-in for the sibling module's kd.mpscmm.msbd.common.utils.BigDecimalUtil.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {
    /** True for a value that is set and not zero. */
    public static boolean isNotBlank(BigDecimal value) {
        return value != null && value.signum() != 0;
    }
}
