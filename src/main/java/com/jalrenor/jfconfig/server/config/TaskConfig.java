/*
 * Spring configuration that defines the shared ThreadPoolTaskScheduler bean used to run scheduled
 * tasks in the application.
 */
package com.jalrenor.jfconfig.server.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class TaskConfig {
    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // At most five scheduled tasks run at once, and any others wait for a free thread. The
        // name prefix makes these threads recognizable in logs and thread dumps.
        threadPoolTaskScheduler.setPoolSize(5);
        threadPoolTaskScheduler.setThreadNamePrefix("JFConfigTaskScheduler");
        return threadPoolTaskScheduler;
    }
}
