/*
 * Builds an index at construction from owner class name to candidate method mappings, gathered
 * from every LOG_ENTRY version entry in the metadata. discover then reads each indexed class's
 * bytes from the classpath as a resource, parses them with ASM, selects a matching method through
 * Transformer.findMethod and scans that method's constant loads for the server-start log prefix.
 * The first class, in index order, whose method yields such a string decides the result. The index
 * is not modified after construction, so repeated calls scan the same candidates.
 */
package net.melsanex.ta.discover;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.melsanex.ta.repack.codechicken.asm.ObfMapping;
import net.melsanex.ta.repack.org.objectweb.asm.ClassReader;
import net.melsanex.ta.repack.org.objectweb.asm.tree.AbstractInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.ClassNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.LdcInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.MethodNode;
import net.melsanex.ta.repack.org.slf4j.Logger;
import net.melsanex.ta.repack.org.slf4j.LoggerFactory;
import net.melsanex.ta.transform.Transformer;
import net.melsanex.ta.util.VersionMeta;

import org.jetbrains.annotations.Nullable;

/**
 * An implementation of {@link VersionDiscoverer} that scans the methods named by the 'method' discover data
 * of each {@code LOG_ENTRY} version entry. This is used to discover the Minecraft version by looking for
 * "Starting minecraft server version &lt;version&gt;" entries from a log statement.
 */
public class LogEntryDiscoverer implements VersionDiscoverer {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogEntryDiscoverer.class);

    private static final String MAGIC_STR = "Starting minecraft server version ";

    /**
     * Keyed by s_owner; insertion order follows the order of versions in the metadata, so earlier
     * entries' classes are scanned first, and versions sharing an owner share one list.
     */
    private final Map<String, List<ObfMapping>> flattenedLookupMap = new LinkedHashMap<>();

    public LogEntryDiscoverer(VersionMeta versionMeta) {
        for (Map.Entry<String, VersionMeta.VersionEntry> entry : versionMeta.versions.entrySet()) {
            VersionMeta.VersionEntry versionEntry = entry.getValue();
            VersionMeta.DiscoverData discoverData = versionEntry.discover;
            // Version entries discovered by other strategies add nothing to the index.
            if (discoverData.type != VersionDiscoverer.Type.LOG_ENTRY) continue;

            String mappingKey = discoverData.data.get("method");
            if (mappingKey == null) {
                LOGGER.warn("Missing 'method' discover data for {}", entry.getKey());
                continue;
            }

            for (VersionMeta.MappingEntry mappingEntry : versionEntry.mappingList) {
                ObfMapping mapping = mappingEntry.mappings.get(mappingKey);
                if (mapping == null) {
                    LOGGER.warn("Missing '{}' Mapping key for {}.{}", mappingKey, entry.getKey(), mappingEntry.type);
                    continue;
                }

                // The list for an owner is created the first time that owner appears and grows
                // with each later mapping.
                flattenedLookupMap.computeIfAbsent(mapping.s_owner, e -> new LinkedList<>())
                        .add(mapping);
            }
        }
    }

    @Nullable
    @Override
    public String discover() {
        for (Map.Entry<String, List<ObfMapping>> entry : flattenedLookupMap.entrySet()) {
            ClassNode cNode = getClassNode(entry.getKey());
            // Owners that are not present as a class resource are skipped instead of failing
            // discovery.
            if (cNode == null) continue;

            // All candidate mappings for the owner are passed together; null means none of them
            // matched a method in the class.
            MethodNode found = Transformer.findMethod(cNode, entry.getValue());
            if (found == null) continue;

            String mcVersion = scanMethod(found);
            if (mcVersion != null) {
                LOGGER.info("Identified Minecraft version in method {}.{}{}", cNode.name, found.name, found.desc);
                return mcVersion;
            }
        }
        return null;
    }

    @Nullable
    public String scanMethod(MethodNode mNode) {
        Iterator<AbstractInsnNode> iterator = mNode.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insn = iterator.next();
            // Only LDC instructions holding a String constant are inspected; numeric and type
            // constants are passed over.
            if (insn.getType() != AbstractInsnNode.LDC_INSN) continue;

            LdcInsnNode ldc = (LdcInsnNode) insn;
            if (!(ldc.cst instanceof String)) continue;

            String str = (String) ldc.cst;
            // The first matching constant in instruction order wins; for example "Starting
            // minecraft server version 1.12.2" yields "1.12.2".
            if (str.startsWith(MAGIC_STR)) {
                return str.substring(MAGIC_STR.length());
            }
        }

        return null;
    }

    @Nullable
    private ClassNode getClassNode(String cName) {
        // The owner is an internal name with slashes, so "a/b/C" becomes "/a/b/C.class"; the
        // leading slash makes the lookup absolute from the classpath root instead of relative to
        // this package.
        try (InputStream stream = LogEntryDiscoverer.class.getResourceAsStream("/" + cName + ".class")) {
            if (stream == null) return null;

            ClassReader reader = new ClassReader(stream);
            ClassNode cNode = new ClassNode();
            // Flags of 0 parse the whole class, including method code, which scanMethod needs.
            reader.accept(cNode, 0);
            return cNode;
        } catch (IOException ex) {
            LOGGER.warn("Failed to read class file. {}", cName, ex);
            return null;
        }
    }

}
