/*
 * Boots the Spring application with a custom config file name and an extra context initializer,
 * with the banner and startup info logging turned off. Any exception thrown while building or
 * running the context is logged and ends the JVM with exit code 1. The class extends
 * SpringBootServletInitializer, so it can also be deployed into a servlet container.
 */
package com.jalrenor.jfconfig;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

@Slf4j
@SpringBootApplication
public class JFConfigApplication extends SpringBootServletInitializer {
    /**
     * The value is in properties()'s "key:value" form. It sets a default spring.config.name, so
     * Spring looks for config files under this base name instead of "application".
     */
    private static final String SPRING_CONFIG_NAME = "spring.config.name:server.hidden.node";
    private static final int STARTUP_ERROR_EXIT_CODE = 1;

    public static void main(String[] args) {
        try {
            SpringApplication springApplication = new SpringApplicationBuilder(JFConfigApplication.class)
                    .properties(SPRING_CONFIG_NAME)
                    .initializers(new JfconfigApplicationContextInitializer())
                    .build();
            springApplication.setBannerMode(Banner.Mode.OFF);
            springApplication.setLogStartupInfo(false);
            springApplication.run(args);
        } catch (Exception e) {
            log.error("Fatal error during startup: {}. Exit now!", e.getMessage(), e);
            // A non-zero code tells the launching process that startup failed. System.exit still
            // runs any registered shutdown hooks.
            System.exit(STARTUP_ERROR_EXIT_CODE);
        }
    }
}
