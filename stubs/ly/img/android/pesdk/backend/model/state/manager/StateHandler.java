/*
 * Stand-in for the host library's state handler, which cannot be had here. It does the host's
 * part of the dispatch: it takes the accessors of ly.img.android.sdk.IMGLYEventAccessors, runs an
 * object's init call when the object is registered and runs the calls of all three thread maps
 * in place when an event is dispatched.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class StateHandler implements EventSetInterface, SettingsHolderInterface {

    private final Map<Class<?>, EventAccessorInterface> accessors;
    private final List<Object> registered = new ArrayList<>();
    private final Map<Class<?>, Object> stateModels = new HashMap<>();
    private final Set<String> dispatched = new HashSet<>();
    private final Timer timer = new Timer(true);

    @SuppressWarnings("unchecked")
    public StateHandler() throws ReflectiveOperationException {
        Class<?> collection = Class.forName("ly.img.android.sdk.IMGLYEventAccessors");
        accessors = (Map<Class<?>, EventAccessorInterface>) collection.getField("eventWrapper").get(null);
        collection.getMethod("init", Object.class).invoke(null, this);
    }

    public void register(Object object) {
        registered.add(object);
        accessors.get(object.getClass()).getInitCall().call(this, object, false);
    }

    public void dispatch(String event, boolean isRevert) {
        dispatched.add(event);
        for (Object object : registered) {
            EventAccessorInterface accessor = accessors.get(object.getClass());
            for (Map<String, EventAccessorInterface.Call> calls : List.of(accessor.getMainThreadCalls(),
                    accessor.getSynchronyCalls(), accessor.getWorkerThreadCalls())) {
                EventAccessorInterface.Call call = calls.get(event);
                if (call != null) {
                    call.call(this, object, isRevert);
                }
            }
        }
    }

    @Override
    public synchronized <T> T getStateModel(Class<T> stateClass) {
        Object model = stateModels.get(stateClass);
        if (model == null) {
            try {
                model = stateClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            stateModels.put(stateClass, model);
        }
        return stateClass.cast(model);
    }

    @Override
    public boolean hasInitCall(String event) {
        return dispatched.contains(event);
    }

    @Override
    public void setTimeOut(int delay, Object object, TimeOutCallback callback) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.onTimeOut(StateHandler.this, object);
            }
        }, delay);
    }
}
