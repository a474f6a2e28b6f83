/*
 * Runtime-retained annotation for classes that carries one SearchMode value, which can be read by
 * reflection through searchModel().
 */
package com.fenvovel.search.policy.annotation;

import com.fenvovel.search.commons.types.SearchMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface  RunWith {
	SearchMode searchModel();
}
