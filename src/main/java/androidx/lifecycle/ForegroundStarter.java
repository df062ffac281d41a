/*
 * Promotes the given service to the foreground with notification id 1001 and the special-use type,
 * which an API 34 start must name.
 */
package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** The API 34 foreground start, which must name the service's foreground type. */
public final class ForegroundStarter {
    private ForegroundStarter() {
    }

    public static void startSpecialUse(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
