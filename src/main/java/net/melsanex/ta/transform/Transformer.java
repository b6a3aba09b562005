package net.melsanex.ta.transform;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.melsanex.ta.TimeoutAgent;
import net.melsanex.ta.repack.codechicken.asm.ObfMapping;
import net.melsanex.ta.repack.org.objectweb.asm.ClassReader;
import net.melsanex.ta.repack.org.objectweb.asm.ClassWriter;
import net.melsanex.ta.repack.org.objectweb.asm.Opcodes;
import net.melsanex.ta.repack.org.objectweb.asm.tree.AbstractInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.ClassNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.IntInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.LdcInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.MethodNode;
import net.melsanex.ta.repack.org.slf4j.Logger;
import net.melsanex.ta.repack.org.slf4j.LoggerFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the agent's transformers. Each replaces one int constant in the method that its "method"
 * mappings name with a value from the agent's options.
 */
public abstract class Transformer implements ClassFileTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Transformer.class);

    protected final TimeoutAgent agent;
    /**
     * Maps each data name to its mappings from every mapping set that holds its key.
     */
    protected final Map<String, List<ObfMapping>> data;

    protected Transformer(TimeoutAgent agent, Map<String, List<ObfMapping>> data) {
        this.agent = agent;
        this.data = data;
    }

    /**
     * Returns the int constant instruction to replace, or null if the method has none.
     */
    @Nullable
    protected abstract AbstractInsnNode findConstant(MethodNode mNode);

    protected abstract int newValue();

    /**
     * Returns the class's method that matches the owner, name and descriptor of one of the
     * mappings, or null.
     */
    @Nullable
    public static MethodNode findMethod(ClassNode cNode, List<ObfMapping> mappings) {
        for (ObfMapping mapping : mappings) {
            if (!mapping.s_owner.equals(cNode.name)) continue;

            for (MethodNode mNode : cNode.methods) {
                if (mNode.name.equals(mapping.s_name) && mNode.desc.equals(mapping.s_desc)) {
                    return mNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns the int that the instruction pushes, or null if it pushes no int constant.
     */
    @Nullable
    protected static Integer intConstant(AbstractInsnNode insn) {
        int opcode = insn.getOpcode();
        if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) return opcode - Opcodes.ICONST_0;
        if (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH) return ((IntInsnNode) insn).operand;
        if (insn instanceof LdcInsnNode && ((LdcInsnNode) insn).cst instanceof Integer) {
            return (Integer) ((LdcInsnNode) insn).cst;
        }
        return null;
    }

    /**
     * Returns the patched class, or null to leave it as it is. Nothing is thrown: the JVM would
     * drop an exception unseen.
     */
    @Nullable
    @Override
    public byte[] transform(@Nullable ClassLoader loader, @Nullable String className, @Nullable Class<?> classBeingRedefined,
            @Nullable ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        List<ObfMapping> mappings = data.get("method");
        // Only the classes that the mappings name are read.
        for (ObfMapping mapping : mappings) {
            if (mapping.s_owner.equals(className)) return patch(className, classfileBuffer, mappings);
        }
        return null;
    }

    @Nullable
    private byte[] patch(String className, byte[] classfileBuffer, List<ObfMapping> mappings) {
        try {
            ClassNode cNode = new ClassNode();
            new ClassReader(classfileBuffer).accept(cNode, 0);

            MethodNode mNode = findMethod(cNode, mappings);
            if (mNode == null) {
                LOGGER.warn("{} found no method to patch in {}.", getClass().getSimpleName(), className);
                return null;
            }

            AbstractInsnNode insn = findConstant(mNode);
            if (insn == null) {
                LOGGER.warn("{} found no constant to patch in {}.{}{}", getClass().getSimpleName(), className, mNode.name, mNode.desc);
                return null;
            }

            int value = newValue();
            mNode.instructions.set(insn, new LdcInsnNode(value));
            if (agent.debug) {
                LOGGER.info("Patched {}.{}{}: {} -> {}", className, mNode.name, mNode.desc, intConstant(insn), value);
            }

            // Only a constant changed, so the stack sizes and frames read stay right.
            ClassWriter writer = new ClassWriter(0);
            cNode.accept(writer);
            return writer.toByteArray();
        } catch (Throwable ex) {
            LOGGER.error("{} failed to transform {}.", getClass().getSimpleName(), className, ex);
            return null;
        }
    }

    /**
     * Each factory builds a transformer from the agent and its data map.
     */
    public enum Type {
        READ_TIMEOUT(ReadTimeoutTransformer::new),
        LOGIN_TIMEOUT(LoginTimeoutTransformer::new);

        public final BiFunction<TimeoutAgent, Map<String, List<ObfMapping>>, Transformer> factory;

        Type(BiFunction<TimeoutAgent, Map<String, List<ObfMapping>>, Transformer> factory) {
            this.factory = factory;
        }
    }
}
