/*
 * Replaces any existing Logback setup in code. The root logger writes JSON to the service file and
 * plain text to the console. Four named loggers each write only to their own file. Every appender
 * is built by file or directly, and is then started by start, which wires layout, encoder and
 * appender to the shared context in order.
 */
package com.jalrenor.jfconfig.environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import com.jalrenor.jfconfig.server.audit.request.out.RequestOutProcessor;
import com.jalrenor.jfconfig.server.logback.json.layout.RequestLogJsonLayout;
import com.jalrenor.jfconfig.server.logback.json.layout.RequestOutLogJsonLayout;
import com.jalrenor.jfconfig.server.logback.json.layout.ServiceLogJsonLayout;
import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Path;

import lombok.experimental.UtilityClass;

import org.jalrenor.common.audit.request.RequestLogger;
import org.slf4j.LoggerFactory;

/**
 * Sets up Logback in code: one file per log in the node's log dir, named jfconfig-&lt;name&gt;.log
 * (service, request, request-out, metrics, metrics-events), the service log also on the console.
 */
@UtilityClass
public class LogbackConfigurator {

    public static LoggerContext configureLogback() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops earlier appenders and logger settings, so repeated calls do not stack
        // appenders.
        context.reset();
        // Uses the same home-dir rule as ConfigurationProvider, so the log files land in its log
        // dir.
        Path logDir = new JfConfigFileSystemLayout(SysConfig.detectAbsoluteHomeDir()).getLogDir();

        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        root.addAppender(file(context, logDir, "service", new ServiceLogJsonLayout()));
        ConsoleAppender<ILoggingEvent> console = new ConsoleAppender<>();
        // The console gets a plain text pattern, while the service file gets JSON.
        root.addAppender(start(context, console, "console", pattern("%d{ISO8601} %-5level [%thread] %logger{36} - %msg%n")));

        // The request log is routed by the logger name RequestLogger uses. Request-out is routed
        // by the package of RequestOutProcessor, so it covers every logger under that package.
        own(context, RequestLogger.LOGGER_NAME, file(context, logDir, "request", new RequestLogJsonLayout()));
        own(context, RequestOutProcessor.class.getPackageName(), file(context, logDir, "request-out", new RequestOutLogJsonLayout()));
        own(context, "METRICS", file(context, logDir, "metrics", pattern("%msg%n")));
        own(context, "METRICS_EVENTS", file(context, logDir, "metrics-events", pattern("%msg%n")));
        return context;
    }

    /** The logger writes only to its own appender. */
    private static void own(LoggerContext context, String name, Appender<ILoggingEvent> appender) {
        Logger logger = context.getLogger(name);
        logger.setLevel(Level.INFO);
        logger.setAdditive(false);
        logger.addAppender(appender);
    }

    /**
     * The name "request" gives the file jfconfig-request.log in logDir; the appender carries the
     * same name.
     */
    private static Appender<ILoggingEvent> file(LoggerContext context, Path logDir, String name, Layout<ILoggingEvent> layout) {
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setFile(logDir.resolve("jfconfig-" + name + ".log").toString());
        return start(context, appender, name, layout);
    }

    private static Layout<ILoggingEvent> pattern(String pattern) {
        PatternLayout layout = new PatternLayout();
        layout.setPattern(pattern);
        return layout;
    }

    /**
     * Context and start come first for the layout, then the encoder, and the appender is started
     * last. Logback's output stream appender needs a set encoder when it starts.
     */
    private static Appender<ILoggingEvent> start(LoggerContext context, OutputStreamAppender<ILoggingEvent> appender, String name,
                                                 Layout<ILoggingEvent> layout) {
        layout.setContext(context);
        layout.start();
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(context);
        encoder.setLayout(layout);
        encoder.start();
        appender.setContext(context);
        appender.setName(name);
        appender.setEncoder(encoder);
        appender.start();
        return appender;
    }
}
