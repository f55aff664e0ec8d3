/*
 * Prepares the Spring context before it is refreshed. It configures Logback and logs each
 * successful reload of its configuration, then logs a startup banner with deployment and FIPS
 * details. It also creates the file system layout directories and turns the free-text tomcat
 * setting into server.tomcat.* properties. Those properties are added as the highest-priority
 * property source, so they override same-named values from any other source.
 */
package com.jalrenor.jfconfig;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.spi.ConfigurationEvent;

import com.jalrenor.jfconfig.environment.ConfigurationProvider;
import com.jalrenor.jfconfig.environment.LogbackConfigurator;
import com.jalrenor.sysconf.SysConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jalrenor.security.util.FipsMode;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

@Slf4j
public class JfconfigApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(@NotNull ConfigurableApplicationContext applicationContext) {
        LoggerContext loggerContext = LogbackConfigurator.configureLogback();
        // The listener fires on every successful Logback configuration pass, and each one is
        // logged as a reload.
        loggerContext.addConfigurationEventListener((ConfigurationEvent configurationEvent) -> {
            if (configurationEvent.getEventType() == ConfigurationEvent.EventType.CONFIGURATION_ENDED_SUCCESSFULLY) {
                log.info("Logback configuration file has changed and is being reloaded");
            }});


        // An initializer runs before the context refresh, so no beans exist yet and the provider
        // is built directly.
        ConfigurationProvider configurationProvider = new ConfigurationProvider();
        logBanner(configurationProvider);
        log.info("JFConfig service deployment type: {}", configurationProvider.isSaas() ? "SaaS" : "OnPrem");
        if (FipsMode.isFipsModeEnabled()) {
            log.info("Running in FIPS mode {}", FipsMode.getFipsMode());
        }

        // Directories are created before any bean is instantiated.
        configurationProvider.getJfConfigFileSystemLayout().createDirectoriesIfNeeded();
        Map<String, Object> tomcatProperties = buildTomcatConfigMap(configurationProvider);
        // When nothing valid was parsed, no property source is added at all.
        if (!tomcatProperties.isEmpty()) {
            logAdditionalProperties(tomcatProperties);
            applicationContext.getEnvironment()
                    .getPropertySources()
                    .addFirst(new MapPropertySource("custom-tomcat-properties", tomcatProperties));
        }
    }

    void logAdditionalProperties(Map<String, Object> tomcatProperties) {
        log.info("Adding tomcat configuration: {}", tomcatProperties.entrySet()
                .stream()
                .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(", ")));
    }

    /**
     * Runs of newlines collapse, so inner blank lines add no entry. Each line is split only at its
     * first '=' or ':', so "connection-timeout=20s" gives server.tomcat.connection-timeout mapped
     * to 20s, and "a:b=c" gives key "a" with value "b=c". Lines with no separator or a blank key
     * are logged and dropped, and a repeated key keeps its last value.
     */
    Map<String, Object> buildTomcatConfigMap(ConfigurationProvider configurationProvider) {
        // Custom tomcat configuration: one key=value (or key:value) pair per line
        String tomcatConfig = configurationProvider.getTomcatConfig();
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isBlank(tomcatConfig)) {
            return result;
        }
        String[] props = tomcatConfig.split("\\n+");

        for (String prop : props) {
            String[] kv = prop.trim().split("[=:]", 2);
            if (kv.length == 2 && StringUtils.isNotBlank(kv[0])) {
                result.put(String.format("server.tomcat.%s", kv[0].trim()), kv[1].trim());
            } else {
                log.warn("Ignoring invalid tomcat property: {}", prop);
            }
        }
        return result;
    }

    /**
     * Version and revision both come from the same config version record, and the PID falls back
     * to "UNKNOWN" when it cannot be read.
     */
    static void logBanner(@NonNull ConfigurationProvider configurationProvider) {
        log.info("{} ({}) service initialization started. Version: {} Revision: {} PID: {} Home: {}",
                "jfconfig",
                "jfcfg",
                configurationProvider.getConfigVersion().version(),
                configurationProvider.getConfigVersion().revision(),
                getPid(),
                SysConfig.detectAbsoluteHomeDir());
    }

    /**
     * ProcessHandle.pid throws UnsupportedOperationException when the platform cannot supply a
     * process id. Startup then continues with the placeholder instead of failing.
     */
    private static String getPid() {
        try {
            return String.valueOf(ProcessHandle.current().pid());
        } catch (UnsupportedOperationException e) {
            log.warn(e.getMessage(), e);
            return "UNKNOWN";
        }
    }
}
