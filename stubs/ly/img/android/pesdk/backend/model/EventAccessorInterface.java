/*
 * Stand-in for the host library's type, which cannot be had here: only the members that the
 * generated event accessors use.
 */
package ly.img.android.pesdk.backend.model;

import java.util.Map;

public interface EventAccessorInterface {

    interface Call {
        void call(EventSetInterface caller, Object object, boolean isRevert);
    }

    Map<String, Call> getMainThreadCalls();

    Map<String, Call> getSynchronyCalls();

    Map<String, Call> getWorkerThreadCalls();

    Call getInitCall();
}
