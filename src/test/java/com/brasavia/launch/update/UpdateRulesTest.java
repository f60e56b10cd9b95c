/*
 * Calls Updater and FileUtils directly, against files served from TestWorld.server and files laid
 * out in the install folder. The tests cover the launcher checksum check, jar signature checks,
 * finding jars missing from a list, ordering JRE folders by version and clearing old launcher
 * JREs. Each test builds the files it needs, and the signature test runs keytool and jarsigner as
 * outside processes.
 */
package com.brasavia.launch.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brasavia.launch.TestWorld;
import com.brasavia.launch.utils.FileUtils;
import com.brasavia.launch.utils.LaunchException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update rules the launch and the Cleaner rest on: checksums, signatures, jar lists and the
 * order and clean-up of JREs.
 */
class UpdateRulesTest {
    private static final Path INSTALL = TestWorld.INSTALL;

    @BeforeAll
    static void world() throws Exception {
        TestWorld.start();
    }

    @Test
    void launcherIsFetchedOnlyWhenItsChecksumChanged() throws Exception {
        // Against the unchanged installed launcher, updateLauncher(false) reports false and
        // downloads nothing. Once the local file differs it reports true and leaves the served
        // bytes in launcher.jar.tmp beside it. A local file that does not exist gives false rather
        // than an exception.
        assertFalse(Updater.updateLauncher(false));
        assertFalse(Files.exists(INSTALL.resolve("launcher.jar.tmp")));

        Files.writeString(INSTALL.resolve("launcher.jar"), "an older launcher");
        assertTrue(Updater.updateLauncher(false));
        assertArrayEquals(Files.readAllBytes(TestWorld.server.resolve("launcher.jar")), Files.readAllBytes(INSTALL.resolve("launcher.jar.tmp")));
        assertFalse(FileUtils.validateChecksum("missing.jar", TestWorld.URL + "launcher.jar.md5"));
    }

    /**
     * Three jars go through downloadAndValidate. The served alpha client jar passes. An unsigned
     * copy fails with "Jar entry not signed", and no file is left at the target. The same jar
     * signed with a newly made key fails with "Jar not signed by recognized key".
     */
    @Test
    void downloadedJarsMustBeSignedByAKnownKey() throws Exception {
        FileUtils.downloadAndValidate(TestWorld.URL + "islands/alpha/lib/bsi-client.jar", "checked/signed.jar", "test");
        assertTrue(Files.exists(INSTALL.resolve("checked/signed.jar")));

        Files.copy(TestWorld.DEMO.resolve("work/bsi-client.jar"), TestWorld.server.resolve("unsigned.jar"));
        LaunchException unsigned = assertThrows(LaunchException.class,
                () -> FileUtils.downloadAndValidate(TestWorld.URL + "unsigned.jar", "checked/unsigned.jar", "test"));
        assertTrue(unsigned.getDescription().startsWith("Jar entry not signed"));
        assertFalse(Files.exists(INSTALL.resolve("checked/unsigned.jar")));

        Path keys = INSTALL.resolve("other.p12");
        run("keytool", "-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=Other", "-keystore", keys.toString(),
                "-storetype", "PKCS12", "-storepass", "otherpass");
        run("jarsigner", "-keystore", keys.toString(), "-storepass", "otherpass", "-signedjar", TestWorld.server.resolve("foreign.jar").toString(),
                TestWorld.DEMO.resolve("work/bsi-client.jar").toString(), "other");
        LaunchException foreign = assertThrows(LaunchException.class,
                () -> FileUtils.downloadAndValidate(TestWorld.URL + "foreign.jar", "checked/foreign.jar", "test"));
        assertTrue(foreign.getDescription().startsWith("Jar not signed by recognized key"));
    }

    /**
     * Asserts exit code 0 so a failing keytool or jarsigner stops the test here. The tool's
     * combined output goes to tool.out.
     */
    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(INSTALL.resolve("tool.out").toFile()).start().waitFor());
    }

    @Test
    void filesOutsideTheJarListAreFound() throws Exception {
        Path lib = Files.createDirectories(INSTALL.resolve("instances/Test/lib"));
        for (String name : List.of("a.jar", "b.jar", "old.jar")) {
            Files.writeString(lib.resolve(name), name);
        }
        // split drops trailing empty strings, so "a.jar,b.jar," gives [a.jar, b.jar] and only
        // old.jar is reported; a folder that does not exist gives an empty array, not null.
        File[] stale = FileUtils.getNonMatchingJarFiles(lib.toString(), Arrays.asList("a.jar,b.jar,".split(",")));
        assertEquals(List.of("old.jar"), Arrays.stream(stale).map(File::getName).toList());
        assertEquals(0, FileUtils.getNonMatchingJarFiles("instances/None/lib", List.of("a.jar")).length);
    }

    @Test
    void jreVersionsAreOrderedNewestFirst() throws Exception {
        Path jres = Files.createDirectories(INSTALL.resolve("versions"));
        jre(jres.resolve("jre_11.0.15"), "11.0.15", false);
        jre(jres.resolve("jre_17.0.2"), "17.0.2", false);
        Files.createDirectories(jres.resolve("jre_17.0.10"));
        Files.createDirectories(jres.resolve("jre_x"));
        Files.createDirectories(jres.resolve("other_18.0.1"));
        File[] dirs = jres.toFile().listFiles();

        assertEquals(List.of("17.0.10", "17.0.2", "11.0.15"), versions(Updater.getOrderedJavaVersionMap(dirs, false)));
        // With validation only JREs with a release file count.
        assertEquals(List.of("17.0.2", "11.0.15"), versions(Updater.getOrderedJavaVersionMap(dirs, true)));
        assertThrows(LaunchException.class, () -> Updater.getOrderedJavaVersionMap(new File[0], true));
    }

    @Test
    void olderLauncherJresAreClearedButTheNewestExecutableAndTheActiveStay() throws Exception {
        Path jre = INSTALL.resolve("jre");
        jre(jre.resolve("jre_99.0.1"), "99.0.1", true);
        jre(jre.resolve("jre_50.0.1"), "50.0.1", true);
        jre(jre.resolve("jre_20.0.1"), "20.0.1", false);

        Updater.clearOlderLauncherJres();

        assertTrue(Files.exists(jre.resolve("jre_99.0.1/bin")));
        assertFalse(Files.exists(jre.resolve("jre_50.0.1")));
        assertFalse(Files.exists(jre.resolve("jre_20.0.1")));
        // The top jre/ holds the running version.
        assertTrue(Files.exists(jre.resolve("bin/java")));
    }

    /**
     * Lays out a JRE folder with bin, conf and a release file naming the version, plus the
     * .isExecutable marker when asked for.
     */
    private static void jre(Path dir, String version, boolean executable) throws Exception {
        Files.createDirectories(dir.resolve("bin"));
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("release"), "JAVA_VERSION=\"" + version + "\"\n");
        if (executable) {
            Files.writeString(dir.resolve(".isExecutable"), "");
        }
    }

    /**
     * Keeps the map's iteration order, so the assertions check the order the map was built in.
     */
    private static List<String> versions(Map<JreVersionData, File> map) {
        List<String> versions = new ArrayList<>();
        map.keySet().forEach(version -> versions.add(version.toString()));
        return versions;
    }
}
