/*
 * Runtime-visible method marker; CETest collects public methods carrying it and invokes them
 * reflectively.
 */
package net.ce.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UnitTest
{

}
