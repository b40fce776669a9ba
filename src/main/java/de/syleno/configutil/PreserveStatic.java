/*
 * Declares a runtime-visible field annotation holding one boolean flag, which is true unless it is
 * set otherwise where applied.
 */
package de.syleno.configutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The interface Preserve static.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PreserveStatic {

    boolean value() default true;
}
