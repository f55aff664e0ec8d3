/*
 * Selects the log files for the support bundle: the collector reads from the log directory given
 * at construction, and its matcher keeps a file only if the inherited match passes and the file
 * name itself fits the jfconfig log pattern.
 */
package com.jalrenor.jfconfig.server.supportbundle;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.core.collectors.DefaultFilesMatcher;
import org.jalrenor.support.common.core.collectors.LogsCollector;

public class JFConfigLogsCollector extends LogsCollector {

    private final File logsDir;

    public JFConfigLogsCollector(File logsDir) {
        this.logsDir = logsDir;
        setFilesMatcher(new JFConfigLogsMatcher());
    }

    @Override
    protected File getLogsDirectory() {
        return logsDir;
    }

    private static class JFConfigLogsMatcher extends DefaultFilesMatcher {
        /**
         * matches() must cover the whole file name. For example, jfconfig-service.log.gz passes,
         * while jfconfig.log fails because a hyphen and at least one character are required.
         */
        private static final Pattern JFCONFIG_LOG_PATTERN = Pattern.compile("jfconfig-.+\\.log(\\.gz)?");

        @Override
        public boolean isMatch(Path filePath, SystemLogsConfiguration configuration) {
            // The inherited check runs first. The file-name check runs only when the inherited
            // check accepts the path.
            return super.isMatch(filePath, configuration) && isFileNameMatches(filePath);
        }

        private boolean isFileNameMatches(Path filePath) {
            //add .log | .log.gz
            String fileName = filePath.getFileName().toString();
            return JFCONFIG_LOG_PATTERN.matcher(fileName).matches();
        }
    }
}
