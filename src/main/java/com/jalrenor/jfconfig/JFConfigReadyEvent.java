package com.jalrenor.jfconfig;

import org.springframework.context.ApplicationEvent;

/**
 * Published once startup migrations and initialization have completed.
 */
public class JFConfigReadyEvent extends ApplicationEvent {
    /**
     * Carries nothing beyond its source, the publishing listener.
     */
    public JFConfigReadyEvent(final Object source) {
        super(source);
    }
}
