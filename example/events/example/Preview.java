/*
 * Holds the handlers that Main registers. Each @OnEvent names the event, the thread annotation
 * picks the calls map, and the options set an init call, a delay or revert skipping. Each
 * parameter gets the state handler's model of that type.
 */
package example;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import ly.img.android.pesdk.annotations.OnEvent;

public class Preview {

    @MainThread
    @OnEvent("TransformSettings.ROTATION")
    public void showRotation(Main.TransformSettings transform) {
        System.out.println("main thread: rotated to " + transform.rotation);
    }

    /**
     * Takes two models; filter is the same instance that Main set to sepia.
     */
    @WorkerThread
    @OnEvent(value = "TransformSettings.ROTATION", triggerDelay = 100)
    public void render(Main.TransformSettings transform, Main.FilterSettings filter) {
        System.out.println("worker thread, 100 ms later: rendered " + filter.name + " at " + transform.rotation);
    }

    @OnEvent(value = "History.UNDO", ignoreReverts = true)
    public void saveUndo() {
        System.out.println("synchrony: undo saved, as it is no revert");
    }

    @OnEvent(value = "FilterSettings.FILTER", doInitCall = true)
    public void showFilter(Main.FilterSettings filter) {
        System.out.println("synchrony: filter is " + filter.name);
    }
}
