package com.oracle.microtx.springboot.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated method will be called, in most cases asynchronously, after the LRA
 * the resource is enlisted with has been closed or cancelled. Note that the LRA
 * may be closed or cancelled even without this resource enlisted. If this
 * resource is enlisted to multiple LRAs only the last LRA this participant
 * enlisted to will trigger invocation since this callback is resource-level.
 * <p>
 * Method signature is {@code public ResponseEntity<Object> afterLRA(@RequestBody String
 * lraId, @RequestBody String status) }.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AfterLRA {

}
