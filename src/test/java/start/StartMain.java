package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app outside the tests: mvn -q test-compile exec:exec@start [-Dstart.lat=… -Dstart.lon=… -Dstart.place=…]
 * Runs StartLauncher (MainActivity under Robolectric, the host here) through JUnitCore.
 */
public final class StartMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartLauncher.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.println("start " + (result.wasSuccessful() ? "ok" : "FAILED") + "; screenshots in "
                + System.getProperty("start.out", "target/start"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
