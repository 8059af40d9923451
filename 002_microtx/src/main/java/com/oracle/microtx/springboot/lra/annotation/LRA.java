package com.oracle.microtx.springboot.lra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.temporal.ChronoUnit;

import org.springframework.http.HttpStatus;

/**
 * Runs the annotated controller method within a long running action, as {@link #value()} says.
 * When the method returns, the LRA is cancelled if the response status or its family is listed in
 * {@link #cancelOn()} or {@link #cancelOnFamily()}, otherwise closed if {@link #end()} is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface LRA {

    /**
     * How the method relates to an LRA context already present on the request.
     */
    Type value() default Type.REQUIRED;

    /**
     * Time limit of the LRA in {@link #timeUnit()}; 0 means no time limit.
     */
    long timeLimit() default 0;

    ChronoUnit timeUnit() default ChronoUnit.SECONDS;

    /**
     * Whether the LRA is closed when the method returns.
     */
    boolean end() default true;

    HttpStatus.Series[] cancelOnFamily() default {
            HttpStatus.Series.CLIENT_ERROR,
            HttpStatus.Series.SERVER_ERROR
    };

    HttpStatus[] cancelOn() default {};

    enum Type {
        REQUIRED,
        REQUIRES_NEW,
        MANDATORY,
        SUPPORTS,
        NOT_SUPPORTED,
        NEVER,
        NESTED
    }
}
