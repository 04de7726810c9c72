/*
 * Stand-in for the jain I18N add-on (com.jain.addon), written from the project's calls.
 */
package com.jain.addon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method of a component that {@link com.jain.addon.i18N.component.I18NUI} calls
 * once, when the component is first attached to the UI.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JNIComponentInit {
}
