package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that is called when one of the named events is dispatched.
 */
@Target(ElementType.METHOD)
public @interface OnEvent {

    /**
     * The names of the events that call the method.
     */
    String[] value();

    /**
     * Also calls the method when its object is registered after one of the events has been dispatched.
     */
    boolean doInitCall() default false;

    /**
     * Delay in milliseconds before the call runs, 0 calls at once.
     */
    int triggerDelay() default 0;

    /**
     * Skips the call when the event is dispatched as a revert.
     */
    boolean ignoreReverts() default false;
}
