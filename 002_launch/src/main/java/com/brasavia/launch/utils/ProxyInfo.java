/*
 * Holds proxy host, port, credentials and a direct-connection flag, and turns them into JVM
 * options for a launched process. Only the host decides whether a proxy counts as set, so a port
 * without a host is ignored.
 */
package com.brasavia.launch.utils;

/**
 * This class is a simple VO class
 */
public class ProxyInfo {

    private String host;
    private String port;
    private String user;
    private String password;
    private boolean directConnection;

    public ProxyInfo(String host, String port, String user, String password, boolean directConnection) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        setDirectConnection(directConnection);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isDirectConnection() {
        return directConnection;
    }

    public void setDirectConnection(boolean directConnection) {
        this.directConnection = directConnection;
    }

    public boolean isProxySet() {
        return isSet(getHost());
    }

    /**
     * null, "" and whitespace-only values such as "  " all count as unset.
     */
    public static boolean isSet(String prop) {
        return (prop != null && !prop.isEmpty() && !prop.trim().isEmpty());
    }

    /**
     * Produces only https options and never includes the user or password. With host "proxy" and
     * port "8080" the result holds both host and port flags. With no host it holds the
     * system-proxy flag, or is "" when directConnection is true. The padding spaces let the result
     * be concatenated straight onto a command line.
     */
    public String getProxyVmArgs() {
        boolean isProxySet = isProxySet();
        String proxyString = "";
        if (isProxySet) {
            proxyString = " -Dhttps.proxyHost=" + getHost() + " ";
            if (isSet(getPort())) {
                proxyString += " -Dhttps.proxyPort=" + getPort() + " ";
            }
        } else {
            //if the custom proxy is not used we will let the system determine the correct
            //proxy to use
            if (!isDirectConnection()) {
                proxyString = " -Djava.net.useSystemProxies=true ";
            }
        }
        return proxyString;
    }
}
