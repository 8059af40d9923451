package com.oracle.microtx.springboot.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates how a Saga commits business state after all transactions it comprises
 * succeeded. In case when an enclosing LRA is closed, the Saga service will
 * call the {@code @Complete} annotated method.
 * <p>
 * Method signature is {@code public ResponseEntity<Object> complete(@RequestBody String
 * lraId) }.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Complete {

}
