/*
 * Thin wrappers over Process and ProcessHandle for waiting with a timeout, checking liveness and
 * killing descendant processes by executable name.
 */
package checkproject;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ProcessHelper {

    public static void waitForProcess(Process p, int timeoutSeconds) throws InterruptedException {
        // The boolean result of waitFor is dropped, so callers must use isAlive to tell a timeout
        // from an exit.
        p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
    }

    public static boolean isAlive(Process p) {
        return p.isAlive();
    }

    /**
     * Forcibly ends every process below this JVM whose executable's file name is exeName. No other
     * process is touched.
     */
    public static void killProcess(String exeName) {
        // descendants reaches grandchildren too, such as a program started under a wrapper;
        // processes with an unknown command fall to orElse(false).
        ProcessHandle.current().descendants()
                .filter(h -> h.info().command().map(c -> new File(c).getName().equals(exeName)).orElse(false))
                .forEach(ProcessHandle::destroyForcibly);
    }
}
