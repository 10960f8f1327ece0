/*
 * Stand-in for the framework's mark of a setter whose property the Spring configuration must
 * set; the host's Spring XML enforces it.
 */
package com.welroro.ccb.func.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mandatory {
}
