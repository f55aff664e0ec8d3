/* Stand-in for the maker's system-config library (com.jalrenor.sysconf): reads var/etc/system.yaml under the home dir, nested keys flattened to dotted ones, lists joined with commas. */
package com.jalrenor.sysconf;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

public class SysConfig {
    public static final String HOME_PROPERTY = "jfconfig.home";
    public static final String HOME_ENV = "JFCONFIG_HOME";

    private final Path homeDir;
    private final Map<String, String> values = new HashMap<>();

    public SysConfig(Path homeDir) {
        this.homeDir = homeDir;
        Path file = homeDir.resolve("var/etc/system.yaml");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                if (new Yaml().load(reader) instanceof Map<?, ?> root) {
                    flatten("", root);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
    }

    /** The system property jfconfig.home, else the env variable JFCONFIG_HOME, else the working dir. */
    public static Path detectAbsoluteHomeDir() {
        String home = Optional.ofNullable(System.getProperty(HOME_PROPERTY))
                .or(() -> Optional.ofNullable(System.getenv(HOME_ENV)))
                .orElse(System.getProperty("user.dir"));
        return Path.of(home).toAbsolutePath().normalize();
    }

    private void flatten(String prefix, Map<?, ?> map) {
        map.forEach((k, v) -> {
            String key = prefix + k;
            if (v instanceof Map<?, ?> nested) {
                flatten(key + ".", nested);
            } else if (v instanceof List<?> list) {
                values.put(key, list.stream().map(String::valueOf).collect(Collectors.joining(",")));
            } else if (v != null) {
                values.put(key, String.valueOf(v));
            }
        });
    }

    public Path getHomeDir() {
        return homeDir;
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(values.get(key));
    }

    public Helper helper() {
        return new Helper();
    }

    /** Platform-wide values under "shared.". */
    public class Helper {
        public int getRouterExternalPort() {
            return Integer.parseInt(get("shared.router.externalPort").orElse("8046"));
        }

        public long getBootstrapKeyReadTimeoutMs() {
            return Long.parseLong(get("shared.security.bootstrapKeyReadTimeoutMs").orElse("30000"));
        }

        /** shared.security.masterKey, else the file var/etc/security/master.key; null while neither is there. */
        public String getMasterKey() {
            Path file = homeDir.resolve("var/etc/security/master.key");
            return get("shared.security.masterKey").orElseGet(() -> {
                try {
                    return Files.isRegularFile(file) ? Files.readString(file).trim() : null;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
