/*
 * Indexes REST resource methods marked with Findable-based annotations as HTTP method and path
 * pairs, grouped by the simple name of the annotation placed on each method. Candidate classes are
 * found by their JAX-RS @Path under the resources package. isAnnotated normalizes an incoming
 * request URI and checks whether it is in the list for the asked annotation name. init builds the
 * index and replaces the map; it runs from the constructor and again through @PostConstruct when
 * Spring creates the bean.
 */
package com.jalrenor.jfconfig.server.multitenant;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.core.type.MethodMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class FindableAnnotationService {

    public static final String KEY = "value";
    /**
     * Maps an annotation's simple name to its endpoints. Only init assigns it.
     */
    private Map<String, List<Endpoint>> annotatedEndpoints;

    public FindableAnnotationService() {
        init();
    }

    @PostConstruct
    public void init() {
        // Passing false turns off the default component filters, so only classes carrying @Path
        // become candidates.
        ClassPathScanningCandidateComponentProvider classpathProvider = new ClassPathScanningCandidateComponentProvider(false);
        classpathProvider.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        annotatedEndpoints = buildAnnotatedEndpoint(classpathProvider);
    }

    public boolean isAnnotated(HttpServletRequest request, String annotationName) {
        // The request URI has no query string. For example, "/jfconfig/api/configs/x/" becomes
        // "configs/x", which matches an entry built from @Path("configs") on the class and
        // @Path("x") on the method.
        String path = StringUtils.removeStart(StringUtils.removeEnd(request.getRequestURI(), "/"), "/jfconfig/api/");
        // An unknown annotation name gives false. The lookup relies on the record's value equality
        // over method and path.
        return Optional.ofNullable(annotatedEndpoints.get(annotationName))
                .map(endpoints -> endpoints.contains(new Endpoint(request.getMethod(), path)))
                .orElse(false);
    }

    private Map<String, List<Endpoint>> buildAnnotatedEndpoint(ClassPathScanningCandidateComponentProvider classpathProvider) {
        Map<String, List<Endpoint>> annotatedEndpointsByType = new HashMap<>();
        // Scans this package and its subpackages.
        Set<BeanDefinition> beanDefs = classpathProvider.findCandidateComponents("com.jalrenor.jfconfig.server.rest.resources");
        for (BeanDefinition beanDefinition : beanDefs) {
            // Only definitions that expose annotation metadata can be read for paths and annotated
            // methods.
            if (beanDefinition instanceof AnnotatedBeanDefinition annotatedBeanDefinition) {
                String basePath = getResourcePath(annotatedBeanDefinition);
                // Spring matches methods whose annotations are meta-annotated with Findable as
                // well as those using Findable directly, so several marker annotations can be
                // grouped here.
                Set<MethodMetadata> annotatedMethods = annotatedBeanDefinition.getMetadata().getAnnotatedMethods(Findable.class.getCanonicalName());
                for (MethodMetadata md : annotatedMethods) {
                    String methodPath = extractValue(md, Path.class.getCanonicalName());
                    // Read through the HttpMethod meta-annotation on @GET, @POST and the like,
                    // which gives e.g. "GET". The result is an empty string when the method has
                    // none.
                    String method = extractValue(md, HttpMethod.class.getCanonicalName());
                    // Base "configs" with method path "" gives "configs/", and the trailing slash
                    // is then cut to give "configs". Method path "{key}" gives "configs/{key}",
                    // which is stored literally.
                    String uri = StringUtils.removeEnd(basePath + "/" + methodPath, "/");
                    String annotationName = getRootAnnotationName(md, Findable.class.getCanonicalName());

                    add(annotatedEndpointsByType, annotationName, new Endpoint(method, uri));
                }
            }
        }
        return annotatedEndpointsByType;
    }

    /**
     * Appends to the existing list for the name or starts a new one. Duplicate endpoints are kept.
     */
    private static void add(Map<String, List<Endpoint>> annotatedEndpointsByType, String annotationName, Endpoint endpoint) {
        if (annotatedEndpointsByType.containsKey(annotationName)) {
            annotatedEndpointsByType.get(annotationName).add(endpoint);
            return;
        }
        List<Endpoint> endpoints = new ArrayList<>();
        endpoints.add(endpoint);
        annotatedEndpointsByType.put(annotationName, endpoints);
    }

    private String getResourcePath(final AnnotatedBeanDefinition abd) {
        return extractValue(abd.getMetadata(), Path.class.getCanonicalName());
    }

    private String extractValue(final AnnotatedTypeMetadata metadata, final String annotationName) {
        return (String) Optional.ofNullable(metadata.getAnnotationAttributes(annotationName))
                .map(m -> m.get(KEY))
                .orElse("");
    }

    private String getRootAnnotationName(MethodMetadata md, String annotationName) {
        // Element 0 of the meta-type chain is the root, which is the annotation actually written
        // on the method. Its simple name becomes the map key, and that key is Findable itself when
        // Findable is used directly.
        return md.getAnnotations().get(annotationName).getRoot().getMetaTypes().get(0).getSimpleName();
    }

    record Endpoint(String httpMethod, String path) { }
}
