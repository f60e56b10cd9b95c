package com.brasavia.launch.update;

/**
 * The major, minor and patch numbers of a JRE version, such as 17.0.2.
 */
public class JreVersionData {

    private Integer major;
    private Integer minor;
    private Integer patch;

    /**
     * Reads a version text such as "17.0.2". Parts that are absent count as 0, so "21" is 21.0.0.
     */
    public JreVersionData(String version) {
        String[] parts = version.split("[^0-9]+");
        this.major = part(parts, 0);
        this.minor = part(parts, 1);
        this.patch = part(parts, 2);
    }

    public JreVersionData(Integer major, Integer minor, Integer patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    private static Integer part(String[] parts, int index) {
        return (index < parts.length && !parts[index].isEmpty()) ? Integer.valueOf(parts[index]) : 0;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public Integer getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
