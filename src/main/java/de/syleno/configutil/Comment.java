/*
 * Declares a field annotation kept at runtime, so reflection can read it, holding one optional
 * string.
 */
package de.syleno.configutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type Comment.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Comment {
    String value() default "";
}
