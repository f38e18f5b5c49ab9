/*
 * Stand-in for the host library's type, which cannot be had here. A plain JVM has no main thread
 * loop, so the runnable runs in place.
 */
package ly.img.android.pesdk.utils;

public class ThreadUtils {

    public interface MainThreadRunnable extends Runnable {
    }

    public static void runOnMainThread(MainThreadRunnable runnable) {
        runnable.run();
    }
}
