// Stand-in for the Paper API (not served by any registry we reach): a plug-in as the server knows
// it: its name, meta, data folder, logger and whether it is enabled.
package org.bukkit.plugin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

/**
 * Plugin is an interface in Paper; this stub is an abstract class whose state init fills in.
 */
public abstract class Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;

    /** Called by the server's loader before onLoad. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = "[" + meta.getName() + "] " + (record.getLevel().intValue() > 800 ? record.getLevel() + ": " : "") + record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += System.lineSeparator() + trace;
                }
                server.print(text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public String getName() {
        return meta.getName();
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    protected ClassLoader getClassLoader() {
        return classLoader;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This only flips the flag; Paper's JavaPlugin.setEnabled also calls onEnable or onDisable,
     * which in this stub PluginManager calls instead.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
