/*
 * Holds the launcher's disk and network helpers: paths under the working directory, HTTP reads
 * routed by the proxy settings of system.properties, MD5 comparison with a server's .md5 file,
 * download with a jar check, and zip unpacking that keeps unix modes. Every remote read goes
 * through openStream, which calls getProxy afresh and then getHttpConn, so an edit to
 * system.properties counts from the next request on. updateFile chains validateChecksum and
 * downloadAndValidate, and a file that fails JarChecker is deleted before the error reaches the
 * caller. The platform object is built on first use and cached in a shared static field.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.clean.Cleaner;
import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.ui.component.Sources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * File, download and checksum helpers shared by the launcher and the cleaner.
 */
public class FileUtils {

    /**
     * The install directory is the working directory.
     */
    public static final String BSI_ROOT_DIRECTORY = new File("").getAbsolutePath() + File.separator;
    /**
     * These paths are relative, so they resolve against the working directory, the same place
     * BSI_ROOT_DIRECTORY names.
     */
    public static final String BSI_INSTANCES_DIR = "instances/";
    public static final String BSI_JRE_DIR = BSI_INSTANCES_DIR + "jre/";

    /**
     * A file of this name in the install directory turns the launcher into the dev launcher.
     */
    public static final String DEV_LAUNCHER_MARKER = "dev_launcher";

    private static final String SYSTEM_PROPERTIES = "system.properties";

    /**
     * Worked out once at class load; where the default file system has no posix view, unzip never
     * sets permissions.
     */
    private static final boolean POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    /**
     * Null until the first getPlatform call, which fills it under the class lock.
     */
    private static BsiPlatform platform;

    /**
     * Synchronized so that concurrent first calls build a single platform. An os.name starting
     * with "Windows" picks WinPlatform and every other name picks MacPlatform; a LaunchException
     * from either constructor is rethrown unchecked, with its description as the message, so
     * callers need not declare it.
     */
    public static synchronized BsiPlatform getPlatform() {
        if (platform == null) {
            try {
                boolean isWindows = System.getProperty("os.name").startsWith("Windows");
                platform = isWindows ? new WinPlatform() : new MacPlatform();
            } catch (LaunchException e) {
                throw new RuntimeException(e.getDescription(), e);
            }
        }
        return platform;
    }

    /**
     * The marker is looked up on each call rather than cached, so a file created before a later
     * call changes the answer.
     */
    public static boolean isDevLauncher() {
        return new File(BSI_ROOT_DIRECTORY + DEV_LAUNCHER_MARKER).exists();
    }

    /**
     * The result of mkdirs is ignored; a directory that could not be made only shows up when a
     * file is later written into it.
     */
    public static void createIfNotExists(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static boolean deleteDirectory(File directory) {
        return Cleaner.deleteDirectory(directory);
    }

    /**
     * Stops at the first file that cannot be deleted, so the files before it are already gone when
     * the IOException is thrown; an empty array does nothing.
     */
    public static void deleteFiles(File[] files) throws IOException {
        for (File file : files) {
            if (!file.delete()) {
                throw new IOException("Unable to delete " + file.getPath());
            }
        }
    }

    /**
     * Only spaces are replaced, so "Training Alpha" becomes "Training_Alpha" and other characters
     * pass through unchanged.
     */
    public static String getInstanceDirectory(String instanceName) {
        return instanceName.replace(" ", "_");
    }

    public static void initializeInstanceDir(String instanceName) {
        createIfNotExists(new File(BSI_INSTANCES_DIR + getInstanceDirectory(instanceName)));
    }

    public static void addFileWritePermission(String path) {
        new File(path).setWritable(true);
    }

    public static void removeFileWritePermission(String path) {
        new File(path).setWritable(false);
    }

    /**
     * The proxy settings of system.properties, read from the file so that they can be had before
     * the launcher's own properties are loaded.
     */
    public static ProxyInfo getProxy() {
        // A missing or unreadable file leaves settings empty, so all proxy fields come back null
        // and directConnect false, which getHttpConn treats as the system default.
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(BSI_ROOT_DIRECTORY + SYSTEM_PROPERTIES)) {
            settings.load(input);
        } catch (IOException e) {
            // No settings: the system decides how to connect.
        }
        // Only the value "1" turns on the direct connection; any other value or no value leaves it
        // off.
        boolean directConnect = "1".equals(settings.getProperty(Props.DIRECT_CONNECT));
        return new ProxyInfo(settings.getProperty(Props.PROXY_HOST), settings.getProperty(Props.PROXY_PORT),
                settings.getProperty(Props.PROXY_USER), settings.getProperty(Props.PROXY_PASSWORD), directConnect);
    }

    /**
     * Picks one of three routes: an explicit HTTP proxy, a direct connection bypassing any proxy,
     * or the JVM's default selection. A set proxy wins over directConnect, and a null proxy falls
     * to the default.
     */
    public static HttpURLConnection getHttpConn(ProxyInfo proxy, URL url) throws IOException {
        HttpURLConnection conn;
        if (proxy != null && proxy.isProxySet()) {
            // A blank or absent port means 80; a port that is not a number makes parseInt throw
            // NumberFormatException.
            int port = ProxyInfo.isSet(proxy.getPort()) ? Integer.parseInt(proxy.getPort().trim()) : 80;
            conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost().trim(), port)));
            if (ProxyInfo.isSet(proxy.getUser())) {
                String password = proxy.getPassword() == null ? "" : proxy.getPassword();
                String credentials = proxy.getUser() + ":" + password;
                // Basic authentication: "user:password" encoded as UTF-8 and then Base64; a null
                // password yields "user:".
                conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
        } else if (proxy != null && proxy.isDirectConnection()) {
            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }
        return conn;
    }

    /**
     * Returns the body only for status 200; any other code, such as 404, raises an IOException
     * naming the url as given. The caller owns the stream and must close it.
     */
    private static InputStream openStream(String url) throws IOException {
        // Characters that may not stand in a request line are escaped.
        String escaped = url.replace(" ", "%20").replace("<", "%3C").replace(">", "%3E");
        // getProxy reads system.properties again for each request, so there is no cached proxy
        // state.
        HttpURLConnection conn = getHttpConn(getProxy(), new URL(escaped));
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
        }
        return conn.getInputStream();
    }

    public static String getResponseFromUrl(String url) throws IOException {
        try (InputStream input = openStream(url)) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }

    /**
     * Only the first line is returned, trimmed; an empty body gives "", and any IOException
     * becomes a LaunchException.
     */
    public static String readLineFromFile(String url) throws LaunchException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openStream(url), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            throw new LaunchException("Unable to read " + url, LaunchException.DEFAULT_SUPPORT_MESSAGE, e);
        }
    }

    /**
     * The body is never read: the stream is opened and closed at once, and any IOException, a
     * non-200 status included, counts as not available.
     */
    public static boolean isFileAvailable(String url) {
        try (InputStream input = openStream(url)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean fileExists(String location) {
        return isFileAvailable(location);
    }

    /**
     * Reads the sources file. Only its plain form is read here: the obfuscated form needs
     * relax_obfuscation=1 and a plain file.
     */
    public static Sources readSourceFile(String location, boolean relaxDecrypting) throws IOException, LaunchException {
        // The check comes before any request, so with relaxDecrypting false the server is never
        // contacted.
        if (!relaxDecrypting) {
            throw new LaunchException("The sources file " + location + " is obfuscated and cannot be read",
                    "Set relax_obfuscation=1 in system.properties and serve a plain sources file.");
        }
        try (InputStream input = openStream(location)) {
            // The Constructor binds the top-level YAML mapping to the Sources bean, so its keys
            // must match Sources properties.
            Yaml yaml = new Yaml(new Constructor(Sources.class, new LoaderOptions()));
            return yaml.load(input);
        }
    }

    public static List<String> getPublicKeyList() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(BSI_ROOT_DIRECTORY + Props.PUBLIC_KEYS_FILE));
        // Trims each line and drops blank ones, so the list holds one entry per nonblank line; a
        // missing file throws IOException.
        return lines.stream().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Downloads the file and checks its signature; a jar that fails the check is deleted.
     */
    public static void downloadAndValidate(String url, String destinationPath, String instance) throws LaunchException {
        LogUtils.getLog().logLauncher("Downloading " + url + " to " + destinationPath + " for " + instance);
        File destination = new File(destinationPath);
        // getAbsoluteFile comes first so that a bare name such as "launcher.jar.tmp" still gives
        // the install directory instead of a null parent.
        File parent = destination.getAbsoluteFile().getParentFile();
        createIfNotExists(parent);
        try (InputStream input = openStream(url)) {
            // REPLACE_EXISTING lets a newer download overwrite the previous file of the same name.
            Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new LaunchException("Unable to download " + url, LaunchException.DEFAULT_SUPPORT_MESSAGE, e);
        }
        try {
            // The check runs only after the whole file is written; on failure the file is deleted
            // and the same exception is rethrown, so the caller still sees why.
            JarChecker.instance().validate(destinationPath);
        } catch (LaunchException e) {
            destination.delete();
            LogUtils.getLog().logLauncher("Deleted " + destinationPath + ": " + e.getDescription());
            throw e;
        }
    }

    /**
     * @return true when the local file exists and its MD5 equals the checksum at md5Url.
     */
    public static boolean validateChecksum(String localPath, String md5Url) throws LaunchException {
        File localFile = new File(localPath);
        // A missing local file returns false before any network call, which makes updateFile
        // download it.
        if (!localFile.exists()) {
            return false;
        }
        // The .md5 line is split on whitespace and only its first token is compared, so "abc123
        // launcher.jar" gives "abc123"; an empty line gives "" and the comparison fails.
        String[] remote = readLineFromFile(md5Url).split("\\s+");
        // md5 writes lowercase hex, so the case-insensitive match also accepts a server that
        // writes it in uppercase.
        return md5(localFile).equalsIgnoreCase(remote[0]);
    }

    private static String md5(File file) throws LaunchException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            // The whole file is read into memory before hashing.
            for (byte b : digest.digest(Files.readAllBytes(file.toPath()))) {
                // %02x keeps the leading zero, so byte 0x0a becomes "0a" and the digest always
                // gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new LaunchException("Unable to compute checksum of " + file.getPath(), LaunchException.DEFAULT_SUPPORT_MESSAGE, e);
        }
    }

    public static boolean updateFile(String localDir, String remoteDir, String remoteName, String instance) throws LaunchException {
        // The file is downloaded under the same name it is checked by.
        return updateFile(localDir, remoteDir, remoteName, remoteName, instance);
    }

    /**
     * Compares the file in use, localDir + remoteName, with the server's checksum, and only when
     * they differ downloads the server's file to localDir + localName.
     * @return true if the file was downloaded
     */
    public static boolean updateFile(String localDir, String remoteDir, String remoteName, String localName, String instance) throws LaunchException {
        // The checksum is compared with localDir + remoteName, not localName: updateFile(dir, url,
        // "launcher.jar", "launcher.jar.tmp", i) checks launcher.jar and writes launcher.jar.tmp,
        // leaving the file in use untouched, and keeps downloading until the new file is renamed
        // into place.
        boolean isCurrent = validateChecksum(localDir + remoteName, remoteDir + remoteName + ".md5");
        LogUtils.getLog().logLauncher(remoteName + (isCurrent ? " is current" : " has changed"));
        if (!isCurrent) {
            downloadAndValidate(remoteDir + remoteName, localDir + localName, instance);
        }
        return !isCurrent;
    }

    public static File[] getNonMatchingJarFiles(String directory, List<String> names) {
        // The filter applies to every entry, subdirectories included; a directory that does not
        // exist gives an empty array rather than null.
        File[] files = new File(directory).listFiles(file -> !names.contains(file.getName()));
        return files == null ? new File[0] : files;
    }

    public static String getPlatformUrl() {
        // BASE_URL is joined as it stands, so it must end in "/": the result is BASE_URL +
        // shortName + "/".
        return LaunchMain.getSystemProp(Props.BASE_URL) + getPlatform().getShortName() + "/";
    }

    public static boolean unzip(String zipPath, String destinationDir) throws LaunchException {
        return unzip(zipPath, destinationDir, false);
    }

    /**
     * Unpacks the zip into destinationDir, keeping the unix modes the zip records.
     * @param dropTopFolder drops each entry's first folder, so "jre/release" lands as
     *                      destinationDir/release
     * @return true if destinationDir holds the content
     */
    public static boolean unzip(String zipPath, String destinationDir, boolean dropTopFolder) throws LaunchException {
        Path destination = Paths.get(destinationDir);
        try (ZipFile zipFile = ZipFile.builder().setFile(zipPath).get()) {
            for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
                String name = entry.getName();
                if (dropTopFolder) {
                    // Cuts everything up to the first slash: "jre/bin/java" becomes "bin/java", a
                    // name with no slash stays whole (indexOf gives -1), and "jre/" becomes empty.
                    name = name.substring(name.indexOf('/') + 1);
                }
                // Skips the top folder's own entry, which dropTopFolder turns into an empty name.
                if (name.isEmpty()) {
                    continue;
                }
                Path target = destination.resolve(name);
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // The parent is created for each file because a zip may hold no directory entries,
                // as with zips that list only regular files.
                Files.createDirectories(target.getParent());
                try (InputStream input = zipFile.getInputStream(entry)) {
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // A mode of 0 means the zip recorded none; such files keep the file system's
                // default permissions.
                if (entry.getUnixMode() != 0 && POSIX) {
                    Files.setPosixFilePermissions(target, toPermissions(entry.getUnixMode()));
                }
            }
        } catch (IOException e) {
            throw new LaunchException("Unable to unpack " + zipPath, LaunchException.DEFAULT_SUPPORT_MESSAGE, e);
        }
        // True only says the destination is not empty, and files already there before the call
        // also count.
        String[] contents = destination.toFile().list();
        return contents != null && contents.length > 0;
    }

    /**
     * Tests the nine permission bits in the order of values(): 0755 gives OWNER_READ, OWNER_WRITE,
     * OWNER_EXECUTE, GROUP_READ, GROUP_EXECUTE, OTHERS_READ and OTHERS_EXECUTE. Bits above 0777,
     * such as the file type, are never looked at.
     */
    private static Set<PosixFilePermission> toPermissions(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] order = PosixFilePermission.values();
        // values() runs from OWNER_READ down to OTHERS_EXECUTE, the bits from 0400 down to 0001.
        for (int i = 0; i < order.length; i++) {
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(order[i]);
            }
        }
        return permissions;
    }
}
