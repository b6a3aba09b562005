/*
 * Strategy contract for detecting the Minecraft version, null meaning not found; Type maps each
 * strategy to a constructor from version metadata.
 */
package net.melsanex.ta.discover;

import java.util.function.Function;

import net.melsanex.ta.util.VersionMeta;

import org.jetbrains.annotations.Nullable;

public interface VersionDiscoverer {

    @Nullable
    String discover();

    enum Type {
        VERSION_JSON(VersionJsonDiscoverer::new),
        LOG_ENTRY(LogEntryDiscoverer::new);

        public final Function<VersionMeta, VersionDiscoverer> discovererFactory;

        Type(Function<VersionMeta, VersionDiscoverer> discovererFactory) {
            this.discovererFactory = discovererFactory;
        }
    }
}
