package net.melsanex.ta.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import net.melsanex.ta.discover.VersionDiscoverer;
import net.melsanex.ta.repack.codechicken.asm.ObfMapping;
import net.melsanex.ta.repack.com.google.gson.Gson;
import net.melsanex.ta.repack.net.covers1624.quack.gson.JsonUtils;
import net.melsanex.ta.transform.Transformer;

/**
 * The version metadata bundled in the agent jar: for each Minecraft version, how to discover it,
 * its mapping sets and the transformers to register. Gson fills the fields by name.
 */
public class VersionMeta {

    private static final String RESOURCE = "/version_meta.json";

    public Map<String, VersionEntry> versions;

    /**
     * Throws when the bundled file is missing or cannot be parsed.
     */
    public static VersionMeta parseInternal() {
        try (InputStream stream = VersionMeta.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) throw new FileNotFoundException(RESOURCE);

            return JsonUtils.parse(new Gson(), stream, VersionMeta.class);
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to read " + RESOURCE, ex);
        }
    }

    public static class VersionEntry {

        public DiscoverData discover;
        public List<MappingEntry> mappingList;
        public List<TransformerEntry> transformers;
    }

    public static class DiscoverData {

        public VersionDiscoverer.Type type;
        public Map<String, String> data;
    }

    public static class MappingEntry {

        /**
         * The mapping set's name, such as SRG.
         */
        public String type;
        /**
         * Maps a key that discover and transformer data name to a method.
         */
        public Map<String, ObfMapping> mappings;
    }

    public static class TransformerEntry {

        public Transformer.Type type;
        /**
         * Maps each of the transformer's data names to a mapping key.
         */
        public Map<String, String> data;
    }
}
