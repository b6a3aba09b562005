/*
 * Java agent entry point: premain builds an agent from the comma-separated argument string, then
 * initialize finds the Minecraft version by trying each discoverer type in declaration order. It
 * looks up that version's entry in the parsed version metadata and registers one class-file
 * transformer per transformer entry listed there. Each transformer receives the agent itself, for
 * its debug flag and timeouts, and a map from data name to the mappings resolved across the
 * version's mapping lists. Any failure during setup is logged instead of thrown, so it does not
 * abort JVM startup.
 */
package net.melsanex.ta;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.melsanex.ta.discover.VersionDiscoverer;
import net.melsanex.ta.repack.codechicken.asm.ObfMapping;
import net.melsanex.ta.repack.org.slf4j.Logger;
import net.melsanex.ta.repack.org.slf4j.LoggerFactory;
import net.melsanex.ta.util.VersionMeta;

import org.jetbrains.annotations.Nullable;

public class TimeoutAgent {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeoutAgent.class);

    public final Instrumentation instrumentation;

    public final boolean debug;
    public final int readTimeout;
    public final int loginTimeout;

    /**
     * Set by initialize to the first version a discoverer reports; stays null when every
     * discoverer fails.
     */
    @Nullable
    public String mcVersion;

    public TimeoutAgent(@Nullable String args, Instrumentation instrumentation) {
        this.instrumentation = instrumentation;

        boolean debug = false;
        int readTimeout = 90;
        int loginTimeout = 4200;
        if (args != null) {
            // For example "debug,readTimeout=120" enables debug and sets readTimeout to 120,
            // leaving loginTimeout at 4200; unknown keys are ignored.
            for (String s : args.split(",")) {
                String[] segs = s.split("=");
                switch (segs[0]) {
                    // Only the key's presence matters, so any value after "=" still enables debug.
                    case "debug": {
                        debug = true;
                        break;
                    }
                    case "readTimeout": {
                        // A key without "=" throws ArrayIndexOutOfBoundsException and a
                        // non-numeric value throws NumberFormatException; premain catches both,
                        // and initialization is then skipped.
                        readTimeout = Integer.parseInt(segs[1]);
                        break;
                    }
                    case "loginTimeout": {
                        loginTimeout = Integer.parseInt(segs[1]);
                        break;
                    }
                }
            }
        }
        this.debug = debug;
        this.readTimeout = readTimeout;
        this.loginTimeout = loginTimeout;
    }

    /**
     * Called by the JVM before main when the agent is attached with -javaagent; args is null when
     * no options are given.
     */
    public static void premain(@Nullable String args, Instrumentation inst) {
        try {
            new TimeoutAgent(args, inst).initialize();
        } catch (Throwable ex) {
            LOGGER.error("Fatal exception whilst configuring TimeoutAgent!", ex);
        }
    }

    private void initialize() {
        VersionMeta versionMeta = VersionMeta.parseInternal();

        // Attempt to discover MC version.
        for (VersionDiscoverer.Type value : VersionDiscoverer.Type.values()) {
            LOGGER.info("Trying to use {} VersionDiscoverer to determine Minecraft version..", value);
            // A fresh discoverer is built from the metadata for each type, and the first non-null
            // result wins, so VERSION_JSON is consulted before LOG_ENTRY.
            String mcVersion = value.discovererFactory.apply(versionMeta).discover();
            if (mcVersion != null) {
                LOGGER.info("Success! Detected Minecraft {}", mcVersion);
                this.mcVersion = mcVersion;
                break;
            }
        }

        if (this.mcVersion == null) {
            LOGGER.warn("Unable to detect Minecraft version :(");
            return;
        }

        // Versions are keyed by the exact discovered string, so a version with no entry registers
        // nothing.
        VersionMeta.VersionEntry version = versionMeta.versions.get(this.mcVersion);
        if (version == null) {
            LOGGER.info("No version entry for MC version {}. No transformers registered.", this.mcVersion);
            return;
        }

        for (VersionMeta.TransformerEntry transformer : version.transformers) {
            // Create the data map.
            Map<String, List<ObfMapping>> data = new HashMap<>();
            // Each data entry pairs the name handed to the transformer with a mapping key that is
            // resolved in every mapping list of the version.
            for (Map.Entry<String, String> dataEntry : transformer.data.entrySet()) {
                String name = dataEntry.getKey();
                String mappingKey = dataEntry.getValue();

                List<ObfMapping> mappings = new LinkedList<>();
                // Collects one mapping per mapping list that defines the key; lists that lack it
                // are warned about and skipped, so the resulting list may be empty but is never
                // null.
                for (VersionMeta.MappingEntry mappingEntry : version.mappingList) {
                    ObfMapping mapping = mappingEntry.mappings.get(mappingKey);
                    if (mapping == null) {
                        LOGGER.warn("Missing '{}' Mapping key for {}.{}", mappingKey, this.mcVersion, mappingEntry.type);
                        continue;
                    }
                    mappings.add(mapping);
                }

                data.put(name, mappings);
            }
            LOGGER.info("Instantiating transformer {}.", transformer.type);
            // The factory receives this agent and the data map; a transformer added this way is
            // applied to classes defined after this point.
            instrumentation.addTransformer(transformer.type.factory.apply(this, data));
        }
    }

}
