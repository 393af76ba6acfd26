// Stand-in for the framework's log module: the operation-log annotation, inert here.
package com.af.v4.system.common.log.annotation;

import com.af.v4.system.common.log.enums.BusinessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
    String title();

    BusinessType businessType();
}
