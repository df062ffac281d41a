// Stand-in for Flutter's platform-views controller, which the engine is built with.
package io.flutter.plugin.platform;

public final class PlatformViewsController {
}
