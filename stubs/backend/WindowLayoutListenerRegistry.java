// Stand-in for the window library's backend interface: window-layout listeners per context.
package backend;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public interface WindowLayoutListenerRegistry {
    void addListener(Context context, Executor executor, Consumer consumer);

    void removeListener(Consumer consumer);
}
