/*
 * Binds a ContextLayoutRegistry as the receiver of a Kotlin function reference, so invoking the
 * reference with a WindowLayoutInfo forwards it to that registry's accept.
 */
package app.windowlayout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** A Kotlin function reference to a registry's accept, so a subscription can call it. */
public final class ReferenceAdapter extends FunctionReferenceImpl implements Function1 {
    public ReferenceAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public Object invoke(Object info) {
        ((ContextLayoutRegistry) receiver).accept((WindowLayoutInfo) info);
        // Function1 must return a value, and Unit.INSTANCE is Kotlin's empty result.
        return Unit.INSTANCE;
    }
}
