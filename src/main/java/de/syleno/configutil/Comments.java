/*
 * Declares a runtime-visible field annotation carrying a required array of strings that has no
 * default value.
 */
package de.syleno.configutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type Comments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Comments {
    String[] value();
}
