/*
 * Holds the launcher's source settings as plain fields with getters and setters: a tooltip, a home
 * island name, a fallback value and two string-to-string maps. No field has a default, so each one
 * stays null until its setter runs.
 */
package com.brasavia.launch.ui.component;

import java.util.Map;

public class Sources {
    
    private String tooltip;
    private String launcherHomeIsland;
    private String fallBackOnFailure;
    /**
     * The setters store the caller's map instances as given, and nothing here looks up or checks
     * their keys.
     */
    private Map<String, String> islands;
    private Map<String, String> databases;

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getLauncherHomeIsland() {
        return launcherHomeIsland;
    }

    public void setLauncherHomeIsland(String launcherHomeIsland) {
        this.launcherHomeIsland = launcherHomeIsland;
    }

    public String getFallBackOnFailure() {
        return fallBackOnFailure;
    }

    public void setFallBackOnFailure(String fallBackOnFailure) {
        this.fallBackOnFailure = fallBackOnFailure;
    }

    public Map<String, String> getIslands() {
        return islands;
    }

    public void setIslands(Map<String, String> islands) {
        this.islands = islands;
    }

    public Map<String, String> getDatabases() {
        return databases;
    }

    public void setDatabases(Map<String, String> databases) {
        this.databases = databases;
    }

}
