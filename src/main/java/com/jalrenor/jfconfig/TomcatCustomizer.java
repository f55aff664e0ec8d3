/*
 * Adjusts the embedded Tomcat factory before the web server is created. The context path and HTTP
 * port come from ConfigurationProvider rather than from Spring's own server properties. Shutdown
 * is set to graceful, so in-flight requests get a chance to finish when the application stops.
 */
package com.jalrenor.jfconfig;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TomcatCustomizer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    private final ConfigurationProvider configurationProvider;

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        factory.setContextPath(configurationProvider.getContextPath());
        factory.setPort(configurationProvider.getHttpPort());
        factory.setShutdown(Shutdown.GRACEFUL);

        // Don't suspend wrapped responses after a forward
        factory.addContextCustomizers(context -> context.setSuspendWrappedResponseAfterForward(false));
    }
}
