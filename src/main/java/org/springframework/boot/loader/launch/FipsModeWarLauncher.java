/*
 * Boot launcher for a WAR that chooses at startup which BouncyCastle JARs under WEB-INF/lib enter
 * the classpath. main reads JF_FIPS_MODE and JF_FIPS_DEBUG, builds the launcher and starts the
 * inherited launch, which asks isLibraryFileOrClassesDirectory about archive entries. JARs
 * matching the FIPS name pattern are kept only in FIPS mode, JARs matching the JDK name pattern
 * only outside it, and every other entry keeps the parent's answer. Debug lines go to standard
 * output only when the debug flag is set.
 */
package org.springframework.boot.loader.launch;

import java.util.regex.Pattern;

/**
 * A war launcher that filters only BouncyCastle JARs, depending on the JF_FIPS_MODE
 * config. Of the recognized BouncyCastle JARs, only the FIPS (bc*-fips-*) or the non-FIPS
 * (bc*-jdk*-*) implementation will be loaded into the classpath, depending on the FIPS mode config.
 */
public class FipsModeWarLauncher extends WarLauncher {

    private final boolean isFipsModeEnabled;
    private final boolean isFipsDebugEnabled;

    /**
     * Matches names such as bc-fips-<version>.jar or bcpkix-fips-<version>.jar, since the letters
     * after "bc" may be empty.
     */
    private final Pattern fipsBCLibPattern = Pattern.compile("^WEB-INF/lib/bc[a-z]*-fips-.+\\.jar$");
    /**
     * Matches names such as bcprov-jdk18on-<version>.jar, where the JDK tag holds no hyphen.
     */
    private final Pattern nonFipsBCLibPattern = Pattern.compile("^WEB-INF/lib/bc[a-z]*-jdk[^-]+-.+\\.jar$");

    FipsModeWarLauncher(boolean isFipsModeEnabled, boolean isFipsDebugEnabled) throws Exception {
        this.isFipsModeEnabled = isFipsModeEnabled;
        this.isFipsDebugEnabled = isFipsDebugEnabled;
        logDebug("FIPS mode enabled: %b", isFipsModeEnabled);
    }

    @Override
    protected boolean isLibraryFileOrClassesDirectory(Archive.Entry entry) {
        boolean libraryFileOrClassesDirectory = super.isLibraryFileOrClassesDirectory(entry);
        String classpathEntry = entry.name();
        // Only non-directory entries the parent already accepts and whose names start with
        // "WEB-INF/lib/bc" are checked; all others return the parent's answer unchanged.
        if (libraryFileOrClassesDirectory && !entry.isDirectory() && classpathEntry.startsWith("WEB-INF/lib/bc")) {
            boolean isFipsBCLib = fipsBCLibPattern.matcher(classpathEntry).matches();
            boolean isNonFipsBCLib = nonFipsBCLibPattern.matcher(classpathEntry).matches();
            // A bc-prefixed JAR matching neither pattern stays, since the parent already accepted
            // it.
            if (!isFipsBCLib && !isNonFipsBCLib) {
                logDebug("'%s' is kept in the classpath (not recognized as a BouncyCastle JAR)", classpathEntry);
                return true;
            }
            // && binds tighter than ||: with FIPS on, a JDK-pattern JAR is excluded; with FIPS
            // off, a FIPS-pattern JAR is excluded.
            if (isFipsModeEnabled && !isFipsBCLib || !isFipsModeEnabled && !isNonFipsBCLib) {
                logDebug("'%s' is excluded from the classpath", classpathEntry);
                return false;
            }
            logDebug("'%s' is kept in the classpath", classpathEntry);
        }
        return libraryFileOrClassesDirectory;
    }

    private void logDebug(String format, Object... args) {
        if (isFipsDebugEnabled) {
            System.out.print("[FipsModeWarLauncher] ");
            System.out.printf(format, args);
            System.out.println();
        }
    }

    public static void main(String[] args) throws Exception {
        String fipsModeEnv = System.getenv("JF_FIPS_MODE");
        // Any non-empty value other than exactly "none" enables FIPS mode; unset, empty or "none"
        // leaves it off, and the comparison is case-sensitive.
        boolean isFipsModeEnabled = isNotEmpty(fipsModeEnv) && !"none".equals(fipsModeEnv);
        String fipsDebugEnv = System.getenv("JF_FIPS_DEBUG");
        // Only the exact lowercase string "true" turns debug output on.
        boolean isFipsDebugEnabled = "true".equals(fipsDebugEnv);
        new FipsModeWarLauncher(isFipsModeEnabled, isFipsDebugEnabled).launch(args);
    }

    private static boolean isNotEmpty(String envVar) {
        return (envVar != null && !envVar.isEmpty());
    }
}
