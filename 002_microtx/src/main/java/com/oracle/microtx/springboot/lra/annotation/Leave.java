package com.oracle.microtx.springboot.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When the annotated method is called, the application no longer wants to be associated with
 * the LRA and expects the LRA implementation to invoke the {@code @Forget}
 * annotated method when it has finished.
 * <p>
 * Method signature is {@code public ResponseEntity<Object> leave(@RequestBody String lraId) }.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Leave {

}
