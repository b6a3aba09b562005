package net.melsanex.ta.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.melsanex.ta.TimeoutAgent;
import net.melsanex.ta.repack.codechicken.asm.ObfMapping;
import net.melsanex.ta.repack.org.objectweb.asm.ClassReader;
import net.melsanex.ta.repack.org.objectweb.asm.tree.ClassNode;

import org.junit.jupiter.api.Test;

/**
 * Runs the transformers on the stand-in server's classes.
 */
class TransformerIT {

    private static final String LOGIN = "net/minecraft/server/network/NetHandlerLoginServer";

    private static ObfMapping mapping(String owner, String name, String desc) {
        ObfMapping mapping = new ObfMapping();
        mapping.s_owner = owner;
        mapping.s_name = name;
        mapping.s_desc = desc;
        return mapping;
    }

    private static byte[] bytes(String cName) throws Exception {
        try (InputStream stream = TransformerIT.class.getResourceAsStream("/" + cName + ".class")) {
            // A missing class gives a null stream, so readAllBytes throws and the test errors out.
            return stream.readAllBytes();
        }
    }

    @Test
    void findMethodMatchesOwnerNameAndDescriptor() throws Exception {
        ClassNode cNode = new ClassNode();
        new ClassReader(bytes(LOGIN)).accept(cNode, 0);
        ObfMapping otherOwner = mapping("net/minecraft/server/dedicated/DedicatedServer", "func_73660_a", "()V");
        ObfMapping otherDesc = mapping(LOGIN, "func_73660_a", "()Z");

        // Each mapping misses on one point: the first names another owner, and the second has the
        // right owner and name but a ()Z descriptor.
        assertNull(Transformer.findMethod(cNode, List.of(otherOwner, otherDesc)));
        // The mismatched mapping comes first, so this also checks that findMethod goes on to later
        // mappings after one finds nothing.
        assertEquals("func_73660_a", Transformer.findMethod(cNode, List.of(otherDesc, mapping(LOGIN, "func_73660_a", "()V"))).name);
    }

    @Test
    void classLeftAsItIsWhenNothingToPatch() throws Exception {
        TimeoutAgent agent = new TimeoutAgent("debug", null);
        Map<String, List<ObfMapping>> data = Map.of("method", List.of(mapping(LOGIN, "func_73660_a", "()V")));

        // The login tick holds no ReadTimeoutHandler, and broken bytes are logged, not thrown.
        assertNull(Transformer.Type.READ_TIMEOUT.factory.apply(agent, data).transform(null, LOGIN, null, null, bytes(LOGIN)));
        // LOGIN is passed as the class name so that transform gets past its owner check and
        // reaches the parsing step.
        assertNull(Transformer.Type.LOGIN_TIMEOUT.factory.apply(agent, data).transform(null, LOGIN, null, null, new byte[] {1, 2, 3}));
    }
}
