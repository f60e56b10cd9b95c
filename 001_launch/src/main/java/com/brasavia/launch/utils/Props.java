/*
 * Loads and persists the launcher's settings. The constructor reads system.properties from the
 * working directory. It then uses that file's base_url and relax flag to read sources.yaml, which
 * fills the island map, the database map and the tooltip, and may rewrite base_url to the launcher
 * home island. updateLocalInstanceList later fetches the instance list for the current source URL
 * and downloads each listed instance's properties. It fills the launcher's shared instance map and
 * caches the result per URL. Both clearDatabases and updateSystemProperty write the whole property
 * set back to system.properties.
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

public class Props {

    public static final String LOCAL_PROPERTIES = "local.instance.properties";
    public static final String INSTANCES_LIST_FILE = "instance.properties";
    public static final String SOURCES_YAML = "sources.yaml";
    public static final String PUBLIC_KEYS_FILE = "ims.rsa";

    public static final String PROXY_PASSWORD = "proxy_password";
    public static final String PROXY_USER = "proxy_user";
    public static final String PROXY_PORT = "proxy_port";
    public static final String PROXY_HOST = "proxy_host";

    public static final String DIRECT_CONNECT = "direct_connect";
    public static final String BASE_URL = "base_url";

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
    public static final String SSO_QUESTION_ASKED = "sso_question_asked";

    // SSO prop should be 1 or 0
    public static final String SSO_ENABLED = "sso_enabled";

    // Relax the BSI update process
    public static final String RELAX_BSI_UPDATE = "relax_bsi_update";

    // Relax the launcher update process
    public static final String RELAX_LAUNCHER_UPDATE = "relax_launcher_update";

    // Relax decrypting of the sources file ("1" to relax)
    public static final String RELAX_OBFUSCATION = "relax_obfuscation";

    // Update JREs while a user waits.  0 for background update.
    public static final String UPDATE_JRES_IN_FOREGROUND = "update_jres_in_foreground";

    private static final String SYSTEM_PROPERTIES = "system.properties";

    public static final String ALLOW_ALL_DATABASES = "ALLOW_ALL_DATABASES";
    public static final String DEFAULT_TOOLTIP = "Select to launch the IdP selection dialog.";

    /**
     * Key of the first numbered SSO database entry; getDatabaseProperties also picks it up through
     * its prefix.
     */
    public static final String SELECTED_DATABASE = SSO_DATABASE + ".0";

    private LogUtils log;

    /**
     * Holds system.properties in memory. Updates change this object first and then rewrite the
     * file from it.
     */
    Properties systemProps;
    /**
     * Island name to base URL, filled from the sources file.
     */
    Map<String, String> islandMap = new HashMap<>();
    /**
     * Database name, upper-cased, mapped to the value the sources file gives it, which
     * getDatabaseIsland returns.
     */
    Map<String, String> validDatabaseMap = new HashMap<>();
    private String tooltip = null;
    /**
     * Instance maps already downloaded, keyed by the instance list URI. Switching back to a source
     * reuses them instead of fetching again for the life of this object.
     */
    private Map<URI, Map<String, InstanceInfo>> instanceInfoCache = new HashMap<>();

    public Props() {
        try {
            log = LogUtils.getLog();
            log.logLauncher("----------Start loading launcher system properties----------");
            systemProps = new Properties();
            // Read from the current working directory; loadProperties closes the stream.
            InputStream localInput = new FileInputStream(SYSTEM_PROPERTIES);
            loadProperties(systemProps, localInput);
            log.logLauncher("System properties loaded");
            // Must follow the load above, because the sources step reads base_url and the relax
            // flag from the system properties.
            loadIslandAndDatabaseMap();
        }
        // If we can't load the properties, then something is actually pretty wrong!
        catch (IOException | LaunchException e) {
            log.logLauncherError("Error loading system properties for the launcher", Level.SEVERE, e);
            throw new RuntimeException("Unable to read launch properties. " + e.getMessage(), e);
        }
        log.logLauncher("----------End loading launcher system properties----------");
    }

    private void loadIslandAndDatabaseMap() throws LaunchException {
        LogUtils.getLog().logLauncher("    ---- Loading Sources Properties ----");

        Sources sources = null;
        // Only the exact string "1" relaxes decrypting; a missing property counts as strict.
        boolean relaxDecrypting = "1".equals(systemProps.getProperty(RELAX_OBFUSCATION));

        // Try to find a file in the base_url directory.
        try {
            sources = getSourcesFromBaseUrl(relaxDecrypting);
        }
        catch (IOException e) {
            // A read error is only logged. sources stays null, and the check below ends the
            // process.
            try {
                LogUtils.getLog().logLauncherError("Error loading Sources!", Level.SEVERE, e);
            }
            catch (LaunchException e1) {
            }
        }

        // Ensure we have a sources object.
        if (sources == null) {
            LogUtils.getLog().logLauncher("  Unable to find sources.yaml file from base_url.  A source file is required.  Exiting!!!");
            // Exits with status 1 when no sources file was found or it could not be read, so
            // nothing later runs without a sources object.
            System.exit(1);
        }

        setUpSourceMaps(sources);

        if (tooltip == null)
            tooltip = DEFAULT_TOOLTIP;

        LogUtils.getLog().logLauncher("    ----Finished Loading Sources Properties ----");
    }

    private Sources getSourcesFromBaseUrl(boolean relaxDecrypting) throws IOException, LaunchException {
        Sources sources = null;
        // Plain concatenation, so base_url must end with a path separator: a base_url of dir/
        // gives dir/sources.yaml. A missing file yields null rather than an exception.
        String sourcePropertiesFilePath = getSystemProp(BASE_URL) + SOURCES_YAML;

        if (FileUtils.fileExists(sourcePropertiesFilePath)) {
            sources = FileUtils.readSourceFile(sourcePropertiesFilePath, relaxDecrypting);
            LogUtils.getLog().logLauncher("Sources loaded from base_url.");
        }
        return sources;
    }

    private void setUpSourceMaps(Sources sources) throws LaunchException {
        LogUtils.getLog().logLauncher("Sources read, Setting up maps");
        // May be null; loadIslandAndDatabaseMap replaces null with DEFAULT_TOOLTIP.
        tooltip = sources.getTooltip();
        for (String key : sources.getIslands().keySet()) {
            String value = sources.getIslands().get(key);
            islandMap.put(key, value);
        }

        for (String key : sources.getDatabases().keySet()) {
            String value = sources.getDatabases().get(key);
            // Keys are upper-cased, so two names that differ only in case collapse to one entry,
            // and the one iterated last wins.
            key = key.toUpperCase();
            validDatabaseMap.put(key, value);
        }

        String launcherHomeIsland = sources.getLauncherHomeIsland();
        // When the home island names a known island, its URL becomes base_url and is written to
        // system.properties at once. An unknown island leaves base_url unchanged.
        if (launcherHomeIsland != null) {
            String baseUrl = islandMap.get(launcherHomeIsland);
            if (baseUrl != null)
                updateSystemProperty(BASE_URL, baseUrl);
        }
    }

    public void updateLocalInstanceList() {
        log.logLauncher("----------Start loading launcher instance properties----------");
        try {
            String sourceUrl = LaunchMain.getCurrentSourceUrl();
            String instanceListUrl = sourceUrl + INSTANCES_LIST_FILE;
            log.logLauncher("URL set as: " + instanceListUrl);
            URL url = new URL(instanceListUrl);
            URI cacheKey = url.toURI();
            // The shared map is cleared before either branch fills it, so entries from a previous
            // source never linger.
            LaunchMain.getInstanceMap().clear();

            if (instanceInfoCache.containsKey(cacheKey)) {
                LaunchMain.getInstanceMap().putAll(instanceInfoCache.get(cacheKey));
                log.logLauncher("----------launcher instance properties loaded from cache----------");
            }
            else {
                log.logLauncher("Downloading instance list from URL: " + instanceListUrl);
                ProxyInfo proxy = getProxyInfo();

                // If explicitly set to direct_connect or we have a proxy, then do NOT set java to use system proxies.
                String directConnectString = systemProps.getProperty(DIRECT_CONNECT);
                boolean directConnect = directConnectString != null && directConnectString.equals("1");
                boolean isProxySetInSystemProps = proxy.isProxySet();
                // System proxies are turned on only when the proxy info reports no proxy set and
                // direct_connect is not "1". The setting is JVM-wide, and this class never resets
                // it.
                if (!isProxySetInSystemProps && !directConnect) {
                    System.setProperty("java.net.useSystemProxies", "true");
                }

                Map<String, InstanceInfo> instanceMap = loadAllLocalInstanceProperties(proxy, url);
                // Entries are sorted by InstanceInfo position and collected into a LinkedHashMap,
                // so the shared map keeps that order. The keys come from a map and are already
                // unique, so the merge function never applies.
                Map<String, InstanceInfo> sortedMap = instanceMap.entrySet().stream().sorted(Map.Entry.comparingByValue(new InstanceInfoComparator()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
                // The sorted map is cached and its entries are copied into the shared map, so
                // later removals from the shared map leave the cache intact.
                instanceInfoCache.put(cacheKey, sortedMap);
                LaunchMain.getInstanceMap().putAll(sortedMap);
            }
        }
        // If we can't load the properties, then something is actually pretty wrong!
        catch (URISyntaxException | IOException | LaunchException e) {
            log.logLauncherError("Error loading instance properties for the launcher", Level.SEVERE, e);
            throw new RuntimeException("Unable to read launch properties. " + e.getMessage(), e);
        }
        log.logLauncher("----------End loading launcher instance properties----------");
    }

    /**
     * Orders instances by ascending position. Positions 1 and 3 give -1, so position 1 comes
     * first; equal positions compare as 0.
     */
    public class InstanceInfoComparator implements Comparator<InstanceInfo> {
        @Override
        public int compare(InstanceInfo o1, InstanceInfo o2) {
            if (o1.getPosition() > o2.getPosition())
                return 1;
            else if (o2.getPosition() > o1.getPosition())
                return -1;
            else
                return 0;
        }
    }

    /**
     * Reads instance.1.properties_url, instance.2.properties_url and so on, stopping at the first
     * missing or empty key. With entries 1 and 2 set and 3 absent, two instances are tried and key
     * 4 is never read. A failing instance URL is logged as a warning and skipped, and numbering
     * continues.
     */
    public Map<String, InstanceInfo> loadAllLocalInstanceProperties(ProxyInfo proxy, URL url) throws LaunchException, IOException, URISyntaxException {
        Properties instanceList = new Properties();

        HttpURLConnection conn = FileUtils.getHttpConn(proxy, url);
        try (InputStream instanceInput = conn.getInputStream()) {
            loadProperties(instanceList, instanceInput);
        }
        log.logLauncher("Instance list properties loaded");
        boolean finished = false;
        int instanceNum = 1;
        // Keyed by instance name, so a later instance with the same name replaces an earlier one.
        Map<String, InstanceInfo> instanceMap = new HashMap<>();
        while (!finished) {
            String localPropertiesUrl = instanceList.getProperty("instance." + instanceNum + ".properties_url");
            log.logLauncher("Checking " + localPropertiesUrl);
            if (localPropertiesUrl != null && !localPropertiesUrl.equals("")) {
                try {
                    loadLocalInstanceProperties(instanceMap, proxy, localPropertiesUrl, instanceNum);
                }
                catch (Exception e) {
                    log.logLauncherError("Error loading properties for the launcher for URL: " + localPropertiesUrl, Level.WARNING, e);
                }
                ++instanceNum;
            }
            else
                finished = true;
        }
        return instanceMap;
    }

    private void loadLocalInstanceProperties(Map<String, InstanceInfo> instanceMap, ProxyInfo proxy, String localPropertiesUrl, int instanceNum)
            throws LaunchException, IOException {
        log.logLauncher("Downloading from: " + localPropertiesUrl);
        Properties instanceProps = new Properties();

        URL localUrl = new URL(localPropertiesUrl);
        HttpURLConnection instanceConn = FileUtils.getHttpConn(proxy, localUrl);
        try (InputStream instancePropsStream = instanceConn.getInputStream()) {
            loadProperties(instanceProps, instancePropsStream);

            log.logLauncher("Completed loading properties from: " + localPropertiesUrl);
            InstanceInfo info = new InstanceInfo(localPropertiesUrl, instanceProps, instanceNum);
            String instanceName = info.getName();
            // Instances whose properties yield no name are not added to the map.
            if (instanceName != null)
                instanceMap.put(instanceName, info);
        }
    }

    /**
     * Closes the stream even after a successful load. A load failure prints the error and ends the
     * process with status -1 rather than throwing. Only a failure to close becomes a
     * LaunchException.
     */
    private void loadProperties(Properties properties, InputStream input) throws LaunchException {
        try {
            properties.load(input);
        }
        // If we can't load the properties, then something is actually pretty wrong!
        catch (Exception e) {
            System.out.println("Error loading properties");
            e.printStackTrace();
            System.exit(-1);
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    throw new LaunchException("Error closing properties file", "Please contact BSI support.", e);
                }
            }
        }
    }

    /**
     * direct_connect counts as on only for the exact value "1". The other proxy fields are passed
     * through as read and may be null.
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

    public List<String> getIslands() {
        // Returns a new list on each call, in the HashMap's undefined key order.
        Set<String> islands = islandMap.keySet();
        List<String> islandList = new ArrayList<>();
        islandList.addAll(islands);
        return islandList;
    }

    public String getIslandUrl(String island) {
        return islandMap.get(island);
    }

    public List<String> getConfiguredDatabases() {
        Set<String> databases = validDatabaseMap.keySet();
        List<String> databaseList = new ArrayList<>();
        databaseList.addAll(databases);
        return databaseList;
    }

    public String getDatabaseIsland(String database) {
        // Keys were upper-cased when stored, so a lowercase name finds nothing and returns null.
        return validDatabaseMap.get(database);
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getSystemProp(String propName) {
        return systemProps.getProperty(propName);
    }

    public void clearDatabases() throws LaunchException {

        Set<String> dbProps = getDatabaseProperties();

        for (String property : dbProps) {
            // Entries are blanked rather than removed, so the keys stay in the file with empty
            // values.
            systemProps.setProperty(property, "");
        }

        // The whole property set is rewritten, including any in-memory changes made since the last
        // store.
        try (FileOutputStream out = new FileOutputStream(SYSTEM_PROPERTIES)) {
            systemProps.store(out, null);
            log.logLauncher("....   Cleared Database List ");
        }
        catch (IOException e) {
            throw new LaunchException("Unable to clear databases from the system.property file. " + e.getMessage(), "Please contact BSI support.", e);
        }
    }

    public Set<String> getDatabaseProperties() {
        Set<Object> keys = systemProps.keySet();

        Set<String> dbProps = new HashSet<>();
        for (Object key : keys) {
            // Prefix match, so sso_database, sso_database.0 and any other key starting with it are
            // included.
            if (key != null && key.toString().startsWith(SSO_DATABASE))
                dbProps.add(key.toString());
        }

        return dbProps;
    }

    public void updateSystemProperty(String property, String value) throws LaunchException {
        // The value is set in memory before the file write. On an IOException it stays in effect
        // for this run while the file keeps the old value.
        systemProps.setProperty(property, value);

        try (FileOutputStream out = new FileOutputStream(SYSTEM_PROPERTIES)) {
            systemProps.store(out, null);
        }
        catch (IOException e) {
            throw new LaunchException("Unable to update system property. " + e.getMessage(), "Please contact BSI support.", e);
        }
    }
}
