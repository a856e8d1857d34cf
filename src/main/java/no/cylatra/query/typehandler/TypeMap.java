package no.cylatra.query.typehandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The type handlers by Java class. A caller registers its own; there are none built in.
 */
public class TypeMap {

    private static final Map<Class, TypeHandler> handlers = new HashMap<Class, TypeHandler>();

    public static void register(Class javaClass, TypeHandler handler) {
        handlers.put(javaClass, handler);
    }

    /**
     * Returns the handler for javaClass, or null when there is none or when resultClass is already
     * a javaClass and so needs no conversion.
     */
    public static TypeHandler getHandler(Class javaClass, Class resultClass) {
        if (resultClass != null && javaClass.isAssignableFrom(resultClass)) {
            return null;
        }
        return handlers.get(javaClass);
    }
}
