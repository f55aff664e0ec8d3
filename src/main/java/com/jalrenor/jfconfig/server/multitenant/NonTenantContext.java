package com.jalrenor.jfconfig.server.multitenant;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Identify annotation used to declare methods supporting non TenantContext requests
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Findable
public @interface NonTenantContext {
}
