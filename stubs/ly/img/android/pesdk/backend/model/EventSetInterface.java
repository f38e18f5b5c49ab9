/*
 * Stand-in for the host library's type, which cannot be had here: only the members that the
 * generated event accessors use.
 */
package ly.img.android.pesdk.backend.model;

public interface EventSetInterface {

    interface TimeOutCallback {
        void onTimeOut(EventSetInterface caller, Object object);
    }

    <T> T getStateModel(Class<T> stateClass);

    boolean hasInitCall(String event);

    void setTimeOut(int delay, Object object, TimeOutCallback callback);
}
