/*
 * Marks a field to be left out of JSON by the Gson in JsonUtils; runtime retention lets
 * NotExposeStrategy find it by reflection. The strategy checks only whether the annotation is
 * present, so serialize and deserialize do not change the outcome.
 */
package com.fenvovel.onboard.index.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotExpose {

    boolean serialize() default false;

    boolean deserialize() default false;

}
