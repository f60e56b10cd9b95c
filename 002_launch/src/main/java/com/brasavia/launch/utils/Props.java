/*
 * Loads the launcher's settings from system.properties in the working directory at construction,
 * then reads sources.yaml from base_url into an island map and a database map, which may rewrite
 * base_url to the home island's URL and save it. Because the constructor sets systemProps and both
 * maps, every other method relies on construction having succeeded. updateLocalInstanceList
 * downloads instance.properties from the current source URL and follows each numbered
 * properties_url in turn. It builds one InstanceInfo per named instance, sorts them by position,
 * caches the result per URI and fills LaunchMain's shared instance map. Changes to system
 * properties are written back to the same file by updateSystemProperty and clearDatabases.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;
import com.brasavia.launch.ui.component.Sources;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * This class is used to store all the properties used in the Launcher
 */
public class Props {

    /**
     * Database name to be used when user can access all the databases
     */
    public static final String ALLOW_ALL_DATABASES = "ALLOW_ALL_DATABASES";

    /**
     * Default tooltip to be used when no tool tip is provided
     */
    public static final String DEFAULT_TOOLTIP = "Select to launch the IdP selection dialog.";

    // Property files
    private static final String SYSTEM_PROPERTIES = "system.properties";
    public static final String LOCAL_PROPERTIES = "local.instance.properties";
    /**
     * Appended directly to the current source URL, so that URL must end with a separator for the
     * result to name a file under it.
     */
    public static final String INSTANCES_LIST_FILE = "instance.properties";
    /**
     * Concatenated onto base_url with no separator, so base_url "conf/" gives "conf/sources.yaml".
     */
    public static final String SOURCES_YAML = "sources.yaml";

    // Files
    public static final String PUBLIC_KEYS_FILE = "ims.rsa";

    public static final String SSO_ENABLED = "sso_enabled";
    public static final String PROXY_PASSWORD = "proxy_password";
    public static final String PROXY_USER = "proxy_user";
    public static final String PROXY_PORT = "proxy_port";
    public static final String PROXY_HOST = "proxy_host";
    /**
     * Only the exact value "1" turns direct connection on; any other value, or no value, leaves it
     * off.
     */
    public static final String DIRECT_CONNECT = "direct_connect";
    public static final String IGNORE_VM_ARGS = "ignore_vm_args";
    public static final String BASE_URL = "base_url";
    public static final String SSO_QUESTION_ASKED = "sso_question_asked";
    public static final String SYSTEM_CFG = "system_cfg";
    public static final String XMX = "xmx";
    public static final String BSI_CFG = "bsi_cfg";
    public static final String JARLIST = "jarlist";
    public static final String WIN_JARLIST = "winjarlist";
    public static final String MAC_JARLIST = "macjarlist";
    public static final String UPDATE_URL = "update_url";
    public static final String JRE_VERSION = "jre_version";

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    public static final String SSO_DATABASE = "sso_database";
    /**
     * getDatabaseProperties treats every key starting with sso_database as database-related, this
     * one included.
     */
    public static final String SELECTED_DATABASE = "sso_database.0";

    // Internal system properties to relax certain BSI checks
    public static final String RELAX_BSI_UPDATE = "relax_bsi_update";
    public static final String RELAX_LAUNCHER_UPDATE = "relax_launcher_update";
    public static final String RELAX_OBFUSCATION = "relax_obfuscation";
    public static final String UPDATE_JRES_IN_FOREGROUND = "update_jres_in_foreground";
    public static final String LOAD_NEWS = "load_news";
    // Base address of the Squishlist API, ending with "/"
    public static final String SQUISH_URL = "squish_url";

    private LogUtils log;
    Properties systemProps;
    /**
     * Island name to base URL, filled from sources.yaml with names kept in their original case.
     */
    Map<String, String> islandMap = new HashMap<>();
    /**
     * Database name to island; keys are upper-cased on insert, so lookups through
     * getDatabaseIsland must pass upper-case names.
     */
    Map<String, String> validDatabaseMap = new HashMap<>();
    /**
     * Null until sources are read; then it is either the tooltip from sources or DEFAULT_TOOLTIP.
     */
    private String tooltip = null;
    /**
     * Sorted instance maps keyed by instance-list URI, so switching back to a source skips the
     * download; this class only adds entries and never removes them.
     */
    private Map<URI, Map<String, InstanceInfo>> instanceInfoCache = new HashMap<>();

    public Props() {
        try {
            log = LogUtils.getLog();
            log.logLauncher("----------Start loading launcher system properties----------");

            systemProps = new Properties();

            // Resolved against the process working directory; loadProperties closes this stream.
            InputStream localInput = new FileInputStream(SYSTEM_PROPERTIES);

            // Now load the local system properties
            loadProperties(systemProps, localInput);

            log.logLauncher("System properties loaded");
            // Load the Sources Properties into the island and database maps
            loadIslandAndDatabaseMap();

        } catch (IOException | LaunchException e) {

            log.logLauncherError("Error loading system properties for the launcher", Level.SEVERE, e);
            throw new RuntimeException("Unable to read launch properties. " + e.getMessage(), e);
        }
        log.logLauncher("----------End loading launcher system properties----------");
    }

    /**
     * A read error is only logged. Both that case and a missing file leave sources null, which
     * ends the JVM with status 1 instead of throwing.
     */
    private void loadIslandAndDatabaseMap() throws LaunchException {
        LogUtils.getLog().logLauncher("    ---- Loading Sources Properties ----");
        Sources sources = null;

        // Get the file from the base_url that came from system.properties;
        // if it cannot be found, exit.
        final boolean relaxDecrypting = "1".equals(systemProps.getProperty(RELAX_OBFUSCATION));
        try {
            sources = getSourcesFromBaseUrl(relaxDecrypting);
        } catch (IOException e) {
            try {
                // Logging can itself throw LaunchException; it is swallowed so that the null check
                // below still runs.
                LogUtils.getLog().logLauncherError("Error loading Sources!", Level.SEVERE, e);
            } catch (LaunchException e1) {
                // Do nothing
            }
        }

        if (sources == null) {
            LogUtils.getLog().logLauncher("  Unable to find sources.yaml file from base_url.  A source file is required.  Exiting!!!");
            System.exit(1);
        }
        // Now read the values in the sources and update the data model
        setUpSourceMaps(sources);
        if (tooltip == null) {
            tooltip = DEFAULT_TOOLTIP;
        }
        LogUtils.getLog().logLauncher("    ----Finished Loading Sources Properties ----");
    }

    /**
     * Returns null rather than throwing when no file exists at the concatenated path.
     */
    private Sources getSourcesFromBaseUrl(boolean relaxDecrypting) throws IOException, LaunchException {
        Sources sources = null;
        String sourcePropertiesFilePath = getSystemProp(BASE_URL) + SOURCES_YAML;
        if (FileUtils.fileExists(sourcePropertiesFilePath)) {
            sources = FileUtils.readSourceFile(sourcePropertiesFilePath, relaxDecrypting);
            LogUtils.getLog().logLauncher("Sources loaded from base_url.");
        }
        return sources;
    }

    /**
     * Adds to the existing maps rather than replacing them: duplicate keys are overwritten and
     * other keys are kept. The tooltip may be set to null here, and the caller then falls back to
     * the default.
     */
    private void setUpSourceMaps(Sources sources) throws LaunchException {
        LogUtils.getLog().logLauncher("Sources read, Setting up maps");
        this.tooltip = sources.getTooltip();
        for (String key : sources.getIslands().keySet()) {
            String value = sources.getIslands().get(key);
            islandMap.put(key, value);
        }

        for (String key : sources.getDatabases().keySet()) {
            String value = sources.getDatabases().get(key);
            // Upper-casing merges "prod" and "PROD" into one key; whichever of them is iterated
            // last supplies the value.
            key = key.toUpperCase();
            validDatabaseMap.put(key, value);
        }

        String launcherHomeIsland = sources.getLauncherHomeIsland();
        // Only update the base_url when the home island is set and known
        if (launcherHomeIsland != null) {
            // A home island that is missing from islandMap leaves base_url unchanged. Otherwise
            // the new URL is written to system.properties at once, so it persists across launches.
            String baseUrl = islandMap.get(launcherHomeIsland);
            if (baseUrl != null) {
                updateSystemProperty(BASE_URL, baseUrl);
            }
        }
    }

    /**
     * Replaces the contents of LaunchMain's shared instance map with the instances for the current
     * source. A failure after the clear leaves that map empty and surfaces as a RuntimeException.
     */
    public void updateLocalInstanceList() {
        log.logLauncher("----------Start loading launcher instance properties----------");

        try {
            // get the url from the base URL.
            String sourceUrl = LaunchMain.getCurrentSourceUrl();
            String instanceListUrl = sourceUrl + INSTANCES_LIST_FILE;
            log.logLauncher("URL set as: " + instanceListUrl);

            URL url = new URL(instanceListUrl);
            // A URI is used as the cache key because URI equality compares text, while URL
            // equality can involve host-name resolution.
            URI cacheKey = url.toURI();

            LaunchMain.getInstanceMap().clear();
            if (instanceInfoCache.containsKey(cacheKey)) {
                LaunchMain.getInstanceMap().putAll(instanceInfoCache.get(cacheKey));
                log.logLauncher("----------launcher instance properties loaded from cache----------");
            } else {
                log.logLauncher("Downloading instance list from URL: " + instanceListUrl);

                ProxyInfo proxy = getProxyInfo();
                String directConnectString = systemProps.getProperty(DIRECT_CONNECT);
                boolean directConnect = directConnectString != null && directConnectString.equals("1");

                // Use the system proxies when no proxy is configured and no direct connection is requested
                boolean isProxySetInSystemProps = proxy.isProxySet();
                // Sets a JVM-wide property that affects every later connection in the process. A
                // blank proxy_host with direct_connect "0" turns system proxies on; a set
                // proxy_host leaves the property untouched.
                if (!(isProxySetInSystemProps || directConnect)) {
                    System.setProperty("java.net.useSystemProxies", "true");
                }

                Map<String, InstanceInfo> instanceMap = loadAllLocalInstanceProperties(proxy, url);
                // Now sort the instance info by position
                Map<String, InstanceInfo> sortedMap =
                        instanceMap.entrySet().stream().sorted(Map.Entry.comparingByValue(new InstanceInfoComparator())).collect(Collectors.toMap(Map.Entry::getKey
                                , Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
                // putAll copies the entries, so later clears of the shared map leave this cached
                // map intact.
                instanceInfoCache.put(cacheKey, sortedMap);
                LaunchMain.getInstanceMap().putAll(sortedMap);
            }

        } catch (URISyntaxException | IOException | LaunchException e) {

            log.logLauncherError("Error loading instance properties for the launcher", Level.SEVERE, e);
            throw new RuntimeException("Unable to read launch properties. " + e.getMessage(), e);
        }
        log.logLauncher("----------End loading launcher instance properties----------");
    }

    /**
     * Reads instance.1.properties_url, then instance.2 and so on, stopping at the first missing or
     * empty value. With entries 1, 2 and 4, only 1 and 2 are loaded. A failure on one instance is
     * logged as a warning and skipped.
     */
    public Map<String, InstanceInfo> loadAllLocalInstanceProperties(ProxyInfo proxy, URL url) throws LaunchException, IOException, URISyntaxException {
        Properties instanceList;
        instanceList = new Properties();
        HttpURLConnection conn = FileUtils.getHttpConn(proxy, url);
        try (InputStream instanceInput = conn.getInputStream()) {
            // loadProperties has already closed the stream; the second close from
            // try-with-resources has no effect under the Closeable contract.
            loadProperties(instanceList, instanceInput);
        }
        log.logLauncher("Instance list properties loaded");

        boolean finished = false;
        // Instance numbers start at 1
        int instanceNum = 1;
        Map<String, InstanceInfo> instanceMap = new HashMap<>();

        while (!finished) {
            String localPropertiesUrl = instanceList.getProperty("instance." + instanceNum + ".properties_url");
            log.logLauncher("Checking " + localPropertiesUrl);

            if (localPropertiesUrl == null || localPropertiesUrl.equals("")) {
                finished = true;
            } else {
                try {
                    loadLocalInstanceProperties(instanceMap, proxy, localPropertiesUrl, instanceNum);
                } catch (Exception e) {
                    log.logLauncherError("Error loading properties for the launcher for URL: " + localPropertiesUrl, Level.WARNING, e);
                }
                // Incremented even after a failure, so one bad URL does not end the scan.
                instanceNum += 1;
            }
        }
        return instanceMap;
    }

    /**
     * An instance with no name is dropped without a log entry. When two instances share a name,
     * the higher-numbered one wins because put overwrites.
     */
    private void loadLocalInstanceProperties(Map<String, InstanceInfo> instanceMap, ProxyInfo proxy, String localPropertiesUrl, int instanceNum) throws LaunchException, IOException {
        log.logLauncher("Downloading from: " + localPropertiesUrl);
        Properties instanceProps = new Properties();
        URL localUrl = new URL(localPropertiesUrl);
        HttpURLConnection instanceConn = FileUtils.getHttpConn(proxy, localUrl);
        try (InputStream instancePropsStream = instanceConn.getInputStream()) {
            loadProperties(instanceProps, instancePropsStream);
            log.logLauncher("Completed loading properties from: " + localPropertiesUrl);
            InstanceInfo info = new InstanceInfo(localPropertiesUrl, instanceProps, instanceNum);
            String instanceName = info.getName();
            if (instanceName != null) {
                instanceMap.put(instanceName, info);
            }
        }
    }

    // load the properties from an input stream
    private void loadProperties(Properties properties, InputStream input) throws LaunchException {
        try {
            try {
                properties.load(input);
            } catch (Exception e) {
                throw new LaunchException("Error loading properties", "Please contact BSI support.", e);
            } finally {
                // Always close the file
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {
            throw new LaunchException("Error closing properties file", "Please contact BSI support.", e);
        }
    }

    /**
     * Port, user and password are passed on as raw strings without validation.
     */
    private ProxyInfo getProxyInfo() {
        String proxyHost = systemProps.getProperty(PROXY_HOST);
        String proxyPort = systemProps.getProperty(PROXY_PORT);
        String proxyUser = systemProps.getProperty(PROXY_USER);
        String proxyPassword = systemProps.getProperty(PROXY_PASSWORD);
        String directConnectString = systemProps.getProperty(DIRECT_CONNECT);
        boolean directConnect = directConnectString != null && directConnectString.equals("1");
        return new ProxyInfo(proxyHost, proxyPort, proxyUser, proxyPassword, directConnect);
    }

    /**
     * Returns a new list on every call, so callers may modify it; the order follows HashMap
     * iteration and is not defined.
     */
    public List<String> getIslands() {
        Set<String> islands = islandMap.keySet();
        List<String> islandList = new ArrayList<>();
        islandList.addAll(islands);
        return islandList;
    }

    public String getIslandUrl(String island) {
        return islandMap.get(island);
    }

    /**
     * Names come back upper-cased, as they are stored.
     */
    public List<String> getConfiguredDatabases() {
        Set<String> databases = validDatabaseMap.keySet();
        List<String> databaseList = new ArrayList<>();
        databaseList.addAll(databases);
        return databaseList;
    }

    public String getDatabaseIsland(String database) {
        // Case-sensitive lookup against the upper-cased keys; returns null for unknown names.
        return validDatabaseMap.get(database);
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getSystemProp(String propName) {
        return systemProps.getProperty(propName);
    }

    /**
     * Clears the allowable list of databases
     *
     * @throws LaunchException if the system properties file cannot be written
     */
    public void clearDatabases() throws LaunchException {
        // Blanks the values instead of removing the keys, so the keys remain in the file and
        // getDatabaseProperties keeps returning them. The whole property set is rewritten, and
        // Properties.store keeps neither comments nor the original key order.
        Set<String> dbProps = getDatabaseProperties();
        for (String property : dbProps) {
            systemProps.setProperty(property, "");
        }
        // Now write the file again.
        try (FileOutputStream out = new FileOutputStream(SYSTEM_PROPERTIES)) {
            systemProps.store(out, null);
            log.logLauncher("....   Cleared Database List ");
        } catch (IOException e) {
            throw new LaunchException("Unable to clear databases from the system.property file. " + e.getMessage(), "Please contact BSI support.", e);
        }
    }

    /**
     * @return set of properties that are associated with a database.
     */
    public Set<String> getDatabaseProperties() {
        Set<Object> keys = systemProps.keySet();
        Set<String> dbProps = new HashSet<>();
        for (Object key : keys) {
            if (key != null && key.toString().startsWith(SSO_DATABASE)) {
                dbProps.add(key.toString());
            }
        }
        return dbProps;
    }

    /**
     * Memory is updated before the write, so when the write fails the in-memory value no longer
     * matches the file.
     */
    public void updateSystemProperty(String property, String value) throws LaunchException {
        systemProps.setProperty(property, value);
        // Now write the file again.
        try (FileOutputStream out = new FileOutputStream(SYSTEM_PROPERTIES)) {
            systemProps.store(out, null);
        } catch (IOException e) {
            throw new LaunchException("Unable to update system property. " + e.getMessage(), "Please contact BSI support.", e);
        }
    }

    /**
     * Sorts ascending by position. Equal positions compare as 0, and their relative order after
     * sorting is not defined.
     */
    public class InstanceInfoComparator implements Comparator<InstanceInfo> {

        @Override
        public int compare(InstanceInfo o1, InstanceInfo o2) {
            if (o1.getPosition() > o2.getPosition()) {
                return 1;
            }
            if (o2.getPosition() > o1.getPosition()) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Static, and independent of any Props instance. Returns the empty string, not null, when
     * vmargs.properties is unavailable.
     */
    public static String getBsiVmArgsFromServer() throws LaunchException {
        String platformUrl = FileUtils.getPlatformUrl();
        String vmArgsUrl = platformUrl + "vmargs.properties";
        boolean isFileAvailable = FileUtils.isFileAvailable(vmArgsUrl);
        String vmArgs = "";
        if (isFileAvailable) {
            vmArgs = FileUtils.readLineFromFile(vmArgsUrl);
        }
        return vmArgs;
    }
}
