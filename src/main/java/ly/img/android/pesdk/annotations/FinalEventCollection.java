package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks the compilation that writes the final collection of all event accessors.
 */
@Target(ElementType.TYPE)
public @interface FinalEventCollection {
}
