// Stand-in for the window library's consumer adapter: subscribes a Kotlin function to a device
// component, and hands back what ends the subscription.
package adapter;

import android.app.Activity;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.util.function.Consumer;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;

import reflection.ConsumerHandle;

public final class WindowBackend {
    public ConsumerHandle createSubscription(WindowLayoutComponent component, KClass type, Activity activity, Function1 consumer) {
        Class javaType = JvmClassMappingKt.getJavaClass(type);
        Consumer listener = value -> consumer.invoke(javaType.cast(value));
        component.addWindowLayoutInfoListener(activity, listener);
        try {
            return new ConsumerHandle(WindowLayoutComponent.class.getMethod("removeWindowLayoutInfoListener", Consumer.class), component, listener);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
