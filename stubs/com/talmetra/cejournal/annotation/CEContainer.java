// Stands in for the host application's com.talmetra.cejournal.annotation.CEContainer.
package com.talmetra.cejournal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class that the journal may restore. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CEContainer {
}
