/*
 * Calls Props, ProxyInfo and MacPlatform directly, with the selected island and the instance map
 * held in LaunchMain's static state and the instance lists served from TestWorld.server.
 */
package com.brasavia.launch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brasavia.launch.TestWorld;
import com.brasavia.launch.ui.LaunchMain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules that pick the instances and build the client's command line.
 */
class LaunchRulesTest {

    @BeforeAll
    static void world() throws Exception {
        TestWorld.start();
    }

    @Test
    void instancesKeepTheListOrderSkipFailuresAndAreCachedPerIsland() throws Exception {
        Path list = TestWorld.server.resolve("islands/alpha/instance.properties");
        String url = TestWorld.URL + "islands/alpha/";
        Files.writeString(TestWorld.server.resolve("islands/alpha/malformed.properties"), "name=Bad \\uZZ\n");
        Files.write(list, List.of("instance.1.properties_url=" + url + "alpha-production.properties",
                "instance.2.properties_url=" + url + "missing.properties",
                "instance.3.properties_url=" + url + "malformed.properties",
                "instance.4.properties_url=" + url + "alpha-training.properties",
                "instance.6.properties_url=" + url + "alpha-training.properties"));
        Props props = new Props();
        LaunchMain.setSelectedSource("Alpha", false);

        props.updateLocalInstanceList();
        assertEquals(List.of("Production Alpha", "Training Alpha"), new ArrayList<>(LaunchMain.getInstanceMap().keySet()));
        assertEquals(4, LaunchMain.getInstanceMap().get("Training Alpha").getPosition());

        Files.write(list, List.of("instance.1.properties_url=" + url + "alpha-training.properties"));
        props.updateLocalInstanceList();
        assertEquals(List.of("Production Alpha", "Training Alpha"), new ArrayList<>(LaunchMain.getInstanceMap().keySet()));

        LaunchMain.setSelectedSource("Beta", false);
        props.updateLocalInstanceList();
        assertEquals(List.of("Training Beta", "Production Beta"), new ArrayList<>(LaunchMain.getInstanceMap().keySet()));
    }

    @Test
    void proxySettingsBecomeVmArguments() {
        assertEquals(" -Dhttps.proxyHost=proxy  -Dhttps.proxyPort=3128 ", new ProxyInfo("proxy", "3128", "user", "secret", false).getProxyVmArgs());
        assertEquals(" -Dhttps.proxyHost=proxy ", new ProxyInfo("proxy", " ", null, null, true).getProxyVmArgs());
        assertEquals(" -Djava.net.useSystemProxies=true ", new ProxyInfo(" ", "3128", null, null, false).getProxyVmArgs());
        assertEquals("", new ProxyInfo(null, null, null, null, true).getProxyVmArgs());
    }

    @Test
    void theClientRunsOnTheOldJreFolderWhileItExists() throws Exception {
        MacPlatform platform = new MacPlatform();
        assertEquals("jre/bin/java", platform.getJreBinPath("Training Alpha"));
        Files.createDirectories(TestWorld.INSTALL.resolve("bsijre/bin"));
        Files.writeString(TestWorld.INSTALL.resolve("bsijre/bin/java"), "");
        assertEquals("bsijre/bin/java", platform.getJreBinPath("Training Alpha"));
        assertEquals(".:instances/Alpha_Training/lib/*", platform.formatClasspath("instances/Alpha_Training/lib/*"));
    }
}
