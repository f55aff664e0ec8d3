/* Stand-in for the maker's common library (org.jalrenor.common.logging.logback.filters.contextaware): a logback turbo filter that puts the current tenant's id into the MDC key "tenantid" of every log event, so appenders can route or tag the line per tenant. It never denies an event. */
package org.jalrenor.common.logging.logback.filters.contextaware;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.util.Objects;

import org.slf4j.MDC;
import org.slf4j.Marker;

public class TenantAwareLoggingFilter extends TurboFilter {
    public static final String TENANT_KEY = "tenantid";
    private final TenantAwareSysconfig sysconfig;
    /** The id this filter last put on the thread, removed again once the thread has no tenant. */
    private final ThreadLocal<String> lastSet = new ThreadLocal<>();

    public TenantAwareLoggingFilter(TenantAwareSysconfig sysconfig, String serviceName) {
        this.sysconfig = sysconfig;
        setName(serviceName + "-tenant-filter");
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        String tenantId = sysconfig.getTenantContext().map(TenantContext::getId).orElse(null);
        if (tenantId != null) {
            MDC.put(TENANT_KEY, tenantId);
            lastSet.set(tenantId);
        } else if (lastSet.get() != null) {
            if (Objects.equals(MDC.get(TENANT_KEY), lastSet.get())) {
                MDC.remove(TENANT_KEY);
            }
            lastSet.remove();
        }
        return FilterReply.NEUTRAL;
    }
}
