// Stand-in for the window library's subscription: the method that ends it, on its receiver, with its argument.
package reflection;

import java.lang.reflect.Method;

public final class ConsumerHandle {
    public final Method method;
    public final Object receiver;
    public final Object argument;

    public ConsumerHandle(Method method, Object receiver, Object argument) {
        this.method = method;
        this.receiver = receiver;
        this.argument = argument;
    }
}
