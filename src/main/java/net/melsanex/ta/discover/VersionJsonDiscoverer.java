/*
 * Tries three sources in a fixed order and returns the first version id that is not null. The
 * Forge and Fabric sources both go through tryReadVersionJsonFromJar, which opens a jar as a zip
 * file system and reads the "id" string from its top-level version.json object. The class keeps no
 * state, so every discover call reads its sources again.
 */
package net.melsanex.ta.discover;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import net.melsanex.ta.TimeoutAgent;
import net.melsanex.ta.repack.com.google.gson.JsonElement;
import net.melsanex.ta.repack.com.google.gson.JsonObject;
import net.melsanex.ta.repack.net.covers1624.quack.gson.JsonUtils;
import net.melsanex.ta.repack.net.covers1624.quack.io.IOUtils;
import net.melsanex.ta.repack.org.slf4j.Logger;
import net.melsanex.ta.repack.org.slf4j.LoggerFactory;
import net.melsanex.ta.util.VersionMeta;

import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of {@link VersionDiscoverer}.
 * <p>
 * This implementation will check multiple locations for version.json. Returns {@code null} if no inputs are found.
 * <p>
 * 1. {@code /version.json} in classpath.
 * 2. The 'fml.mcVersion' System property, otherwise extract path to Forge's {@code net/minecraft/} libs from
 * 'legacyClassPath' System property and check into each jar looking for version.json.
 * 3. Look for 'fabric-server-launcher.properties' in CWD, extract 'serverJar' property or default to 'server.jar'.
 * If a file exists at the discovered path, Read version.json from it.
 */
public class VersionJsonDiscoverer implements VersionDiscoverer {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionJsonDiscoverer.class);

    /**
     * Has the single-argument shape required by the VERSION_JSON factory in
     * VersionDiscoverer.Type; the metadata argument is not stored.
     */
    public VersionJsonDiscoverer(VersionMeta versionMeta) {
    }

    @Nullable
    @Override
    public String discover() {
        // /version.json from classpath.
        String version = detectMinecraftFromClasspath();
        if (version != null) return version;

        // Forge, legacyClassPath.
        version = detectMinecraftFromForgeClasspath();
        if (version != null) return version;

        // Fabric CWD file.
        version = detectMinecraftFromFabricServerJar();
        if (version != null) return version;

        return null;
    }

    @Nullable
    private String detectMinecraftFromClasspath() {
        // Resolved through TimeoutAgent's class loader at the classpath root.
        try (InputStream stream = TimeoutAgent.class.getResourceAsStream("/version.json")) {
            if (stream == null) return null;

            JsonElement elm = JsonUtils.parseRaw(stream);
            // A JSON value that is not an object, such as an array, yields null, and so does an
            // object without an "id" string, through the null default.
            if (!elm.isJsonObject()) return null;

            JsonObject obj = elm.getAsJsonObject();
            return JsonUtils.getString(obj, "id", null);
        } catch (Throwable ex) {
            LOGGER.error("Failed to read '/version.json' file.", ex);
            return null;
        }
    }

    @Nullable
    private String detectMinecraftFromForgeClasspath() {
        String fmlMcVersion = System.getProperty("fml.mcVersion");
        // The property value is returned as is, without checking any jar.
        if (fmlMcVersion != null) return fmlMcVersion;

        String legacyClasspath = System.getProperty("legacyClassPath");
        if (legacyClasspath == null) return null;

        LOGGER.warn("Did not find 'fml.mcVersion' system property, Falling back to scanning entire Forge classpath..");

        // Splits on the platform path separator and keeps only archive entries under a
        // net/minecraft directory; for example "libs/net/minecraft/server/x.jar" is kept and
        // "libs/org/foo/y.jar" is dropped.
        String[] classpath = Arrays.stream(legacyClasspath.split(File.pathSeparator))
                .filter(e -> e.contains("/net/minecraft/") && (e.endsWith(".jar") || e.endsWith(".zip")))
                .toArray(String[]::new);

        if (classpath.length == 0) {
            LOGGER.warn("'legacyClassPath' is empty after filtering.. this may be a bug.");
            return null;
        }

        // Jars are tried in classpath order, and the first one with a readable id decides the
        // result.
        for (String s : classpath) {
            LOGGER.info("Trying to find '/version.json' in {}", s);
            String version = tryReadVersionJsonFromJar(Paths.get(s));
            if (version != null) return version;
        }
        return null;
    }

    @Nullable
    private String tryReadVersionJsonFromJar(Path jar) {
        // The try-with-resources block closes the jar file system once the id has been read or the
        // read has failed.
        try (FileSystem fs = IOUtils.getJarFileSystem(jar, true)) {
            Path versionFile = fs.getPath("/version.json");
            // A jar without version.json returns null without logging, so the next candidate is
            // tried quietly.
            if (Files.notExists(versionFile)) return null;

            JsonElement elm = JsonUtils.parseRaw(versionFile);
            if (!elm.isJsonObject()) return null;

            JsonObject obj = elm.getAsJsonObject();
            return JsonUtils.getString(obj, "id", null);
        } catch (IOException ex) {
            LOGGER.error("Error reading '/version.json' from {}", jar, ex);
            return null;
        }
    }

    @Nullable
    private String detectMinecraftFromFabricServerJar() {
        Path jarPath = getFabricServerJar();
        // When the resolved jar does not exist, this last source returns null without an error.
        if (jarPath != null && Files.exists(jarPath)) {
            return tryReadVersionJsonFromJar(jarPath);
        }
        return null;
    }

    @Nullable
    private Path getFabricServerJar() {
        try {
            // A relative path, so it is resolved against the process's working directory.
            Path launchPropertiesFile = Paths.get("fabric-server-launcher.properties");
            Properties properties = new Properties();
            // A missing properties file leaves the properties empty, so the default jar name below
            // applies.
            if (Files.exists(launchPropertiesFile)) {
                try (BufferedReader reader = Files.newBufferedReader(launchPropertiesFile)) {
                    properties.load(reader);
                }
            }

            String path = properties.getProperty("serverJar");
            // For example, with no properties file or no serverJar key, the result is "server.jar"
            // in the working directory.
            if (path == null) path = "server.jar";
            return Paths.get(path);
        } catch (IOException ex) {
            LOGGER.error("Error reading 'fabric-server-launcher.properties' file.", ex);
            return null;
        }
    }

}
