package com.oracle.microtx.springboot.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to ask the participant what it thinks its state is. When a participant is
 * asked for its status, it should reply with a JSON document with an enumerated
 * field in it. That field should have one of the values of
 * {@link ParticipantStatus}.
 * <p>
 * Method signature is {@code public String status(@RequestBody String lraId) }.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Status {

}
