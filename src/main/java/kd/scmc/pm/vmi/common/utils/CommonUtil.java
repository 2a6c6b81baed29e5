package kd.scmc.pm.vmi.common.utils;

import java.util.List;

import org.apache.commons.collections4.ListUtils;

/**
 * Small list utilities of the VMI settlement.
 */
public class CommonUtil {

    /** The list in consecutive chunks of the size, the last one shorter (230 by 100: 100, 100, 30). */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        return ListUtils.partition(list, size);
    }
}
