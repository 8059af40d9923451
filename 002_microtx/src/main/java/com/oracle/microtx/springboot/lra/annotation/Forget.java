package com.oracle.microtx.springboot.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the Microtx Saga implementation can forget about this LRA.
 * This method will be called after the participant finished the final phase of the TCS protocol and
 * acknowledged the call to complete()
 * <p>
 * Method signature is {@code public ResponseEntity<Object> forget(@RequestBody String
 * lraId) }.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Forget {

}
