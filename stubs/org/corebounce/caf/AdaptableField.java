// Stands in for the host application's org.corebounce.caf.AdaptableField.
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A setting the host edits in a dialog and scripts set by {@link #name()}: a public field or a getter/setter pair. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface AdaptableField {
	String name();

	String tooltip() default "";

	/** Ordering key in the dialog. */
	String prefix() default "";

	float min() default Float.NEGATIVE_INFINITY;

	float max() default Float.POSITIVE_INFINITY;
}
