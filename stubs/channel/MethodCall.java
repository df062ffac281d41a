// Stand-in for Flutter's method call: a method name and its arguments.
package channel;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One entry of a Map argument; null when there are no arguments. */
    public Object argument(String key) {
        if (arguments == null) {
            return null;
        }
        // Only a Map is read here; Flutter's MethodCall also reads a JSONObject argument with opt.
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        throw new ClassCastException("arguments are not a map: " + arguments.getClass().getName());
    }
}
