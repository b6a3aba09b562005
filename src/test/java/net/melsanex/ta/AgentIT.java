package net.melsanex.ta;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server, or java alone, with the built agent jar, as a server admin would.
 */
class AgentIT {

    private static final String AGENT = System.getProperty("agentJar");
    private static final String SERVER = System.getProperty("serverJar");

    @TempDir
    Path dir;

    private String java(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        // The working directory is the temp dir, so relative files such as server.jar or
        // fabric-server-launcher.properties resolve there, and stderr is merged so log lines and
        // prints land in one string.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to end of stream before waiting; a process that has not exited within 60
        // seconds fails the test, with the output as the message.
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        return out;
    }

    private String server(String options, String... properties) throws Exception {
        List<String> args = new ArrayList<>(List.of(properties));
        // Properties must precede -jar, since the launcher passes everything after the jar to the
        // program; options is appended as is, so "=debug" gives -javaagent:<jar>=debug.
        args.addAll(List.of("-javaagent:" + AGENT + options, "-jar", SERVER));
        return java(args.toArray(new String[0]));
    }

    private static void assertPrints(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "No '" + line + "' in:\n" + out);
        }
    }

    private Path versionJar(String path) throws IOException {
        // Builds the given relative path under the temp dir and writes a zip holding only a
        // version.json whose id is 1.12.2.
        Path jar = Files.createDirectories(dir.resolve(path).getParent()).resolve(Path.of(path).getFileName());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("version.json"));
            zip.write("{\"id\": \"1.12.2\"}".getBytes());
        }
        return jar;
    }

    /** The version came from a version.json source, before LOG_ENTRY, and the timeouts are raised. */
    private static void assertFoundByVersionJson(String out) {
        assertPrints(out, "Detected Minecraft 1.12.2", "Read timeout: 90 s", "after 4200 ticks");
        assertFalse(out.contains("LOG_ENTRY"), out);
    }

    @Test
    void agentStartsBeforeJava() throws Exception {
        String out = java("-javaagent:" + AGENT, "-version");
        assertPrints(out, "Trying to use VERSION_JSON", "Trying to use LOG_ENTRY", "Unable to detect Minecraft version");
        // The failed detection must be printed before the JVM's version line, showing the agent
        // runs first and gives up without a server.
        assertTrue(out.indexOf("Unable to detect") < out.indexOf("version \""), out);
    }

    @Test
    void standInServerAlone() throws Exception {
        assertPrints(java("-jar", SERVER), "Starting minecraft server version 1.12.2", "Read timeout: 30 s", "after 600 ticks");
    }

    @Test
    void defaultsFromLogEntry() throws Exception {
        String out = server("");
        assertPrints(out, "Identified Minecraft version in method net/minecraft/server/dedicated/DedicatedServer.func_71197_b()Z",
                "Detected Minecraft 1.12.2", "Instantiating transformer READ_TIMEOUT", "Instantiating transformer LOGIN_TIMEOUT",
                "Read timeout: 90 s", "after 4200 ticks");
        assertFalse(out.contains("Patched"), out);
    }

    @Test
    void timeoutOptions() throws Exception {
        assertPrints(server("=readTimeout=120,loginTimeout=1200"), "Read timeout: 120 s", "after 1200 ticks");
    }

    @Test
    void debugLogsPatches() throws Exception {
        assertPrints(server("=debug"), "Patched net/minecraft/network/NetworkSystem$4.initChannel(Lio/netty/channel/Channel;)V: 30 -> 90",
                "Patched net/minecraft/server/network/NetHandlerLoginServer.func_73660_a()V: 600 -> 4200");
    }

    @Test
    void badOptionLeavesServerAsItIs() throws Exception {
        // The bad number aborts configuration, yet the server still runs, unpatched.
        assertPrints(server("=readTimeout=abc"), "Fatal exception whilst configuring TimeoutAgent!", "Read timeout: 30 s", "after 600 ticks");
    }

    @Test
    void versionWithoutEntry() throws Exception {
        String out = server("", "-Dfml.mcVersion=1.16.5");
        assertPrints(out, "No version entry for MC version 1.16.5", "Read timeout: 30 s", "after 600 ticks");
        assertFalse(out.contains("Instantiating"), out);
    }

    @Test
    void versionJsonOnClasspath() throws Exception {
        Files.writeString(dir.resolve("version.json"), "{\"id\": \"1.12.2\"}");
        assertFoundByVersionJson(java("-javaagent:" + AGENT, "-cp", SERVER + File.pathSeparator + dir, "net.minecraft.server.MinecraftServer"));
    }

    @Test
    void forgeMcVersionProperty() throws Exception {
        assertFoundByVersionJson(server("", "-Dfml.mcVersion=1.12.2"));
    }

    @Test
    void forgeLegacyClassPath() throws Exception {
        Path jar = versionJar("libraries/net/minecraft/server/1.12.2/server-1.12.2.jar");
        // The version jar sits behind a path that is never created, so the search has to go past
        // the first entry.
        assertFoundByVersionJson(server("", "-DlegacyClassPath=" + dir.resolve("other.jar") + File.pathSeparator + jar));
    }

    @Test
    void fabricServerJar() throws Exception {
        versionJar("server.jar");
        assertFoundByVersionJson(server(""));
    }

    @Test
    void fabricLauncherProperties() throws Exception {
        versionJar("vanilla/mc.jar");
        Files.writeString(dir.resolve("fabric-server-launcher.properties"), "serverJar=vanilla/mc.jar\n");
        assertFoundByVersionJson(server(""));
    }
}
