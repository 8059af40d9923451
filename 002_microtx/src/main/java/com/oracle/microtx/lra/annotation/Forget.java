package com.oracle.microtx.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to the method in an LRA Participant implementation to
 * indicate that the data processed by the LRA Participant
 * should be forgotten.
 * @see Complete
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Forget {
}
