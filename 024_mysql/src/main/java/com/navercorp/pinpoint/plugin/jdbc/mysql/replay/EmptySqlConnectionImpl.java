package com.navercorp.pinpoint.plugin.jdbc.mysql.replay;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection a replayed connect returns: it reaches no server; each of its methods does nothing and returns the
 * empty value of its type (null, false, 0). It implements java.sql.Connection and the connection interface of the
 * driver line on the class path, so it stands where the driver's own connection is expected.
 */
public final class EmptySqlConnectionImpl {

    private static final String[] DRIVER_CONNECTIONS = {"com.mysql.jdbc.MySQLConnection",
            "com.mysql.cj.api.jdbc.JdbcConnection", "com.mysql.cj.jdbc.JdbcConnection"};

    private EmptySqlConnectionImpl() {
    }

    public static Object createEmptyConnection() {
        ClassLoader loader = EmptySqlConnectionImpl.class.getClassLoader();
        List<Class<?>> interfaces = new ArrayList<>();
        interfaces.add(java.sql.Connection.class);
        for (String name : DRIVER_CONNECTIONS) {
            try {
                interfaces.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException e) {
                // not this driver line
            }
        }
        return Proxy.newProxyInstance(loader, interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "EmptySqlConnection";
                default:
                    return emptyValue(method.getReturnType());
            }
        });
    }

    private static Object emptyValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type.isPrimitive() && type != void.class) {
            return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
        }
        return null;
    }
}
