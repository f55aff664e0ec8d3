/*
 * Configures the Jersey application under /api and exposes the tracer as a Spring bean. The
 * constructor registers the exception mappers, request filters and REST resources by class. It
 * then sets the bean validation and WADL properties and registers a Jackson JSON provider.
 */
package com.jalrenor.jfconfig.server.config;

import com.jalrenor.jfconfig.server.JFConfigHeadersFilter;
import com.jalrenor.jfconfig.server.exceptionmapper.AccessClientHttpExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.BadRequestExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.CatchAllExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.ForbiddenExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.JakartaValidationExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.JaxRsExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.NotSupportedExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.RequiredTenantExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.ServiceNotReadyExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.TooManyRequestsExceptionMapper;
import com.jalrenor.jfconfig.server.exceptionmapper.UnauthorizedExceptionMapper;
import com.jalrenor.jfconfig.server.logback.RequestLogFilter;
import com.jalrenor.jfconfig.server.multitenant.TenantContextFilter;
import com.jalrenor.jfconfig.server.opentracing.TraceIdFilter;
import com.jalrenor.jfconfig.server.opentracing.Tracer;
import com.jalrenor.jfconfig.server.rest.filter.TenantAwareHttpLimitFilter;
import com.jalrenor.jfconfig.server.rest.resources.MetricsResource;
import com.jalrenor.jfconfig.server.rest.resources.MigrationResource;
import com.jalrenor.jfconfig.server.rest.resources.SupportBundleResource;
import com.jalrenor.jfconfig.server.rest.resources.SystemResource;
import com.jalrenor.jfconfig.server.security.TokenAuthenticationFilter;

import jakarta.ws.rs.ApplicationPath;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
@ApplicationPath("/api")
public class ServiceConfig extends ResourceConfig {
    /**
     * Set.of has no defined iteration order, so filter order cannot depend on the order listed
     * here. A duplicate entry would make Set.of throw when the class loads.
     */
    private static final Set<Class<?>> JAXRS_CLASSES_TO_REGISTER = Set.of(
            ServiceNotReadyExceptionMapper.class,
            RequiredTenantExceptionMapper.class,
            BadRequestExceptionMapper.class,
            CatchAllExceptionMapper.class,
            ForbiddenExceptionMapper.class,
            UnauthorizedExceptionMapper.class,
            JaxRsExceptionMapper.class,
            JakartaValidationExceptionMapper.class,
            NotSupportedExceptionMapper.class,
            AccessClientHttpExceptionMapper.class,
            TooManyRequestsExceptionMapper.class,
            TenantContextFilter.class,
            TenantAwareHttpLimitFilter.class,
            TokenAuthenticationFilter.class,
            RequestLogFilter.class,
            TraceIdFilter.class,
            JFConfigHeadersFilter.class,
            SystemResource.class,
            MetricsResource.class,
            MigrationResource.class,
            SupportBundleResource.class
    );

    public ServiceConfig() {
        // Registered as classes, so Jersey creates the instances itself.
        registerClasses(JAXRS_CLASSES_TO_REGISTER);
        // Makes a response that fails output validation carry the validation errors in its entity.
        property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);
        // Disables Jersey's check of where ValidateOnExecution annotations are placed.
        property("jersey.config.beanValidation.disable.validateOnExecutableCheck.server", true);
        // Stops Jersey from generating WADL descriptions of the resources.
        property("jersey.config.server.wadl.disableWadl", true);
        // Registered as an instance that reads and writes JSON bodies with Jackson.
        JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
        register(provider);
    }

    @Bean
    public Tracer tracer() {
        return new Tracer();
    }
}
