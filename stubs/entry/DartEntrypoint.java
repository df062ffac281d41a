// Stand-in for Flutter's Dart entrypoint: a bundle path and the Dart function to run.
package entry;

import channel.MethodChannelSender;

public final class DartEntrypoint {
    public final String bundlePath;
    public final String function;

    public DartEntrypoint(String bundlePath, String function) {
        this.bundlePath = bundlePath;
        this.function = function;
    }

    public static DartEntrypoint defaultEntrypoint() {
        return new DartEntrypoint(MethodChannelSender.getInstance().loader.appInfo.bundlePath, "main");
    }

    @Override
    public String toString() {
        return bundlePath + ":" + function;
    }
}
