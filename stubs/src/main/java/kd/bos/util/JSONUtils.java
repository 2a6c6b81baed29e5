// Stand-in for the platform's kd.bos.util.JSONUtils: an object as JSON text (by fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
