package com.oracle.microtx.tcc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.temporal.ChronoUnit;

/**
 * This class defines annotation used to indicate the TCC transaction boundary.
 */
@Target(value = { ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TCC {

    /**
     * Attribute to override default transaction time out value.
     * 
     * @return long
     */
    public long timeLimit() default 0;

    // Unit for timeLimit. The server interceptor converts the pair to milliseconds only when
    // timeLimit is non-zero.
    public ChronoUnit timeUnit() default ChronoUnit.SECONDS;

}
