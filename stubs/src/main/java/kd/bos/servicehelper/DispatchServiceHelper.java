/*
 * Stand-in for the host platform's cross-application service dispatcher. A call names a service
 * and a method; the stand-in finds the in-process class of that name in kd.bos.host.service and
 * calls its public static method of that name and argument count.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Calls a platform service by cloud, application, service and method name.
 */
public class DispatchServiceHelper {

    private static final String SERVICE_PACKAGE = "kd.bos.host.service.";

    /**
     * Calls serviceName.methodName with the given arguments and returns its reply. An unknown
     * service or method throws a KDException; an exception thrown by the service is passed on.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String name = cloudId + "/" + appId + " " + serviceName + "." + methodName;
        Class<?> service;
        try {
            service = Class.forName(SERVICE_PACKAGE + serviceName);
        } catch (ClassNotFoundException e) {
            throw new KDException(new ErrorCode("bos.service.notfound", "service not found: " + name));
        }
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDException(new ErrorCode("bos.service.failed", name + ": " + cause));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDException(new ErrorCode("bos.service.badargs", name + ": " + e));
                }
            }
        }
        throw new KDException(new ErrorCode("bos.service.nomethod", "method not found: " + name + " with " + args.length + " arguments"));
    }
}
