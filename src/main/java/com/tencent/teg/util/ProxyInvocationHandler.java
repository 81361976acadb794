package com.tencent.teg.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards every proxy call to the target, rethrowing what the target itself threw.
 */
public class ProxyInvocationHandler implements InvocationHandler {
    private final Object target;

    public ProxyInvocationHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Object methods such as equals and hashCode also go to the target; args is null for
            // methods without parameters.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the target's own exception instead of an
            // InvocationTargetException, which the proxy would wrap again as an
            // UndeclaredThrowableException.
            throw e.getCause();
        }
    }
}
