/*
 * Drives Preview through one StateHandler: it sets state models, dispatches events and registers
 * Preview, whose annotated methods print what they get. @FinalEventCollection makes this
 * compilation write the accessor collection that the handler's constructor loads.
 */
package example;

import ly.img.android.pesdk.annotations.FinalEventCollection;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

@FinalEventCollection
public class Main {

    public static class TransformSettings {
        public int rotation;
    }

    public static class FilterSettings {
        public String name = "none";
    }

    public static void main(String[] args) throws Exception {
        StateHandler stateHandler = new StateHandler();
        stateHandler.getStateModel(FilterSettings.class).name = "sepia";
        stateHandler.dispatch("FilterSettings.FILTER", false);
        // Registered after the filter event, so its init call shows the filter.
        stateHandler.register(new Preview());

        stateHandler.getStateModel(TransformSettings.class).rotation = 90;
        stateHandler.dispatch("TransformSettings.ROTATION", false);
        stateHandler.dispatch("History.UNDO", false);
        // This dispatch is a revert, so saveUndo, which ignores reverts, is skipped.
        stateHandler.dispatch("History.UNDO", true);
        // Keeps main alive past render's 100 ms trigger delay.
        Thread.sleep(300);
    }
}
