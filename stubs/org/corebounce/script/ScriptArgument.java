// Stands in for the host application's org.corebounce.script.ScriptArgument.
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {
	String name();

	String description();

	/** The value a script gets when it omits the argument; {@link Value#NONE} = required. */
	String defaultValue() default Value.NONE;

	public interface Value {
		String NONE = "\u0000none";
		String NULL = "\u0000null";
	}
}
