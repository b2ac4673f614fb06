/*
 * Keeps one function per name in a map held by a single shared instance; setMethod registers a
 * function, and invoke looks it up and applies it.
 */
package endpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Named methods that one part of the app offers and another calls without knowing it. */
public class EndpointManager {
    private static final EndpointManager instance = new EndpointManager();
    private final Map<String, Function<Object, Object>> methods = new HashMap<>();

    public static EndpointManager getInstance() {
        return instance;
    }

    public void setMethod(String name, Function<Object, Object> method) {
        // A second registration under a name replaces the first; registering null acts like no
        // registration.
        methods.put(name, method);
    }

    /** null when nothing is registered under the name. */
    public Object invoke(String name, Object param) {
        Function<Object, Object> method = methods.get(name);
        return method == null ? null : method.apply(param);
    }
}
