/*
 * Wraps one instance's Properties together with the URL it came from and its position in a list.
 * Each named getter and setter reads or writes one fixed key (name, description, jarlist,
 * winjarlist, macjarlist, jre_version, update_url) in that Properties object, so getProperties()
 * and getProperty() see every change made through the setters.
 */
package com.brasavia.launch.utils;

import java.util.Properties;

/**
 * Encapsulate information about a BSI instance
 *
 */
public class InstanceInfo 
{
    private String propertiesUrl;
    /**
     * Kept by reference, not copied, so this object and any other holder of the same Properties
     * see each other's edits.
     */
    private Properties properties;
    /**
     * Set once in the constructor; there is no setter.
     */
    private int position;
    
    public InstanceInfo(String propertiesUrl, Properties properties, int position)
    {
        this.propertiesUrl = propertiesUrl;
        this.properties = properties;
        this.position = position;
    }
    
    public String getName()
    {
        // Returns null when the key is absent, as do the other getters that read properties.
        return properties.getProperty("name");
    }
    
    public void setName(String name)
    {
        // Properties rejects null values with a NullPointerException, so each setter here needs a
        // non-null argument.
        properties.setProperty("name", name);
    }
    
    public String getDescription()
    {
        return properties.getProperty("description");
    }
    
    public void setDescription(String description)
    {
        properties.setProperty("description", description);
    }
    
    public String getJarListString()
    {
        return properties.getProperty("jarlist");
    }
    
    public void setJarListString(String jarList)
    {
        properties.setProperty("jarlist", jarList);
    }
    
    public String getWinJarListString()
    {
        return properties.getProperty("winjarlist");
    }
    
    public void setWinJarListString(String jarList)
    {
        properties.setProperty("winjarlist", jarList);
    }    
    
    public String getMacJarListString()
    {
        return properties.getProperty("macjarlist");
    }
    
    public void setMacJarListString(String jarList)
    {
        properties.setProperty("macjarlist", jarList);
    }
    
    public String getJreVersion()
    {
        return properties.getProperty("jre_version");
    }
    
    public void setJreVersion(String jreVersion)
    {
        properties.setProperty("jre_version", jreVersion);
    }
    
    public String getPropertiesUrl() 
    {
        return propertiesUrl;
    }

    public void setPropertiesUrl(String propertiesUrl) 
    {
        this.propertiesUrl = propertiesUrl;
    }
    
    public String getUpdateUrl()
    {
        return properties.getProperty("update_url");
    }
    
    public void setUpdateUrl(String url)
    {
        properties.setProperty("update_url", url);
    }
    
    public String getProperty(String propName)
    {
        return properties.getProperty(propName);
    }
    
    public Properties getProperties()
    {
        return properties;
    }
    
    public int getPosition() 
    {
        return position;
    }
}
