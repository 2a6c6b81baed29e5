// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a micro-service by name in this
// process. The registry is every file of the folder services/ on the class path (each part ships its own, e.g.
// services/pm.json; the stand-in's replacements of other applications' services are in
// services/stubs.json), merged; each is one JSON object that maps "<cloudId>.<appId>.<ServiceName>" to the
// implementing class, e.g. { "scmc.pm.PurOrderService": "kd.scmc.pm.mservice.PurOrderServiceImpl" }.
// A call makes a new instance of that class (no-argument constructor) and runs its public method of that name
// and argument count; an exception the method throws reaches the caller.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Resources;

public class DispatchServiceHelper {
    private static Map<String, String> registry;

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        String className = registry().get(key);
        if (className == null) {
            throw new IllegalArgumentException("no service registered as " + key);
        }
        try {
            Object service = Resources.newInstance(className, "cannot call service " + key);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("service " + key + " has no method " + methodName + " of "
                    + params.length + " arguments");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call service " + key, e);
        }
    }

    private static synchronized Map<String, String> registry() {
        if (registry == null) {
            Map<String, String> all = new HashMap<>();
            for (String file : Resources.jsonFiles("services")) {
                JSON.parseObject(file).forEach((k, v) -> all.put(k, (String) v));
            }
            registry = all;
        }
        return registry;
    }
}
