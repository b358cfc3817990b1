// Stand-in for the Paper API (not served by any registry we reach): what plugin.yml says about a
// plug-in.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public class PluginMeta {
    private final String name;
    private final String version;
    private final String mainClass;
    private final List<String> softDependencies;

    public PluginMeta(String name, String version, String mainClass, List<String> softDependencies) {
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
        this.softDependencies = softDependencies;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMainClass() {
        return mainClass;
    }

    public List<String> getPluginSoftDependencies() {
        return softDependencies;
    }
}
