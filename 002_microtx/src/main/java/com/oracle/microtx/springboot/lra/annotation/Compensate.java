package com.oracle.microtx.springboot.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a compensation/cancel action for a Saga. In case when an enclosing
 * LRA is cancelled or compensated, the Saga service will call the method
 * annotated with the {@code @Compensate} annotation to do business specific
 * compensation.
 * <p>
 * Method signature is {@code public ResponseEntity<Object> compensate(@RequestBody String
 * lraId) }.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Compensate {

}
