// Stands in for the host application's org.corebounce.script.ScriptMethod.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method that the host's scripting offers under {@link #name()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
	String name();

	String description();

	String returnDescription() default "";

	boolean isThreadSave() default false;
}
