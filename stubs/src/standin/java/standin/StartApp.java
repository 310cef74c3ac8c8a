// Stand-in for the panel's host: starts the stand-ins (mosquitto, device slaves, app server), runs
// the app under Robolectric from Welcome (AppLauncher) and stops them again.
// Usage: mvn -q test-compile exec:exec@start -Drun.seconds=60
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class StartApp {
    private StartApp() {
    }

    public static void main(String[] args) throws Exception {
        Broker broker = Broker.start();
        DeviceStandIn devices = DeviceStandIn.start();
        AppServerStandIn appServer = AppServerStandIn.start(0);
        System.setProperty("standin.appServer", appServer.getBaseUrl());
        Result result;
        try {
            result = new JUnitCore().run(AppLauncher.class);
        } finally {
            appServer.stop();
            devices.stop();
            broker.stop();
        }
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println("app run " + (result.wasSuccessful() ? "OK" : "FAILED"));
        // Robolectric's main thread and the app's threads are not daemons.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
