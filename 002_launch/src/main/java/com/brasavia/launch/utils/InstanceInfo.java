package com.brasavia.launch.utils;

import java.util.Properties;

/**
 * Encapsulate information about a BSI instance
 *
 */
public class InstanceInfo 
{
    private String propertiesUrl;
    private Properties properties;
    private int position;
    
    public InstanceInfo(String propertiesUrl, Properties properties, int position)
    {
        this.propertiesUrl = propertiesUrl;
        this.properties = properties;
        this.position = position;
    }
    
    public String getName()
    {
        String name = properties.getProperty("name");
        return name;
    }
    
    public void setName(String name)
    {
        properties.setProperty("name", name);
    }
    
    public String getDescription()
    {
        String description = properties.getProperty("description");
        return description;
    }
    
    public void setDescription(String description)
    {
        properties.setProperty("description", description);
    }
    
    public String getJarListString()
    {
        String jarList = properties.getProperty("jarlist");
        return jarList;
    }
    
    public void setJarListString(String jarList)
    {
        properties.setProperty("jarlist", jarList);
    }
    
    public String getWinJarListString()
    {
        String jarList = properties.getProperty("winjarlist");
        return jarList;
    }
    
    public void setWinJarListString(String jarList)
    {
        properties.setProperty("winjarlist", jarList);
    }    
    
    public String getMacJarListString()
    {
        String jarList = properties.getProperty("macjarlist");
        return jarList;
    }
    
    public void setMacJarListString(String jarList)
    {
        properties.setProperty("macjarlist", jarList);
    }
    
    public String getJreVersion()
    {
        String jreVersion = properties.getProperty("jre_version");
        return jreVersion;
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
        String url = properties.getProperty("update_url");
        return url;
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
