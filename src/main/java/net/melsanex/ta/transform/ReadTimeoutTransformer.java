/*
 * Looks in the mapped method for a call to the int-taking ReadTimeoutHandler constructor and
 * returns the instruction just before it, so the base class replaces that pushed second count with
 * the agent's readTimeout.
 */
package net.melsanex.ta.transform;

import java.util.List;
import java.util.Map;

import net.melsanex.ta.TimeoutAgent;
import net.melsanex.ta.repack.codechicken.asm.ObfMapping;
import net.melsanex.ta.repack.org.objectweb.asm.Opcodes;
import net.melsanex.ta.repack.org.objectweb.asm.tree.AbstractInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.MethodInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.MethodNode;

import org.jetbrains.annotations.Nullable;

/**
 * Sets the seconds passed to {@code new ReadTimeoutHandler(int)} to the agent's readTimeout.
 */
public class ReadTimeoutTransformer extends Transformer {

    public ReadTimeoutTransformer(TimeoutAgent agent, Map<String, List<ObfMapping>> data) {
        super(agent, data);
    }

    @Nullable
    @Override
    protected AbstractInsnNode findConstant(MethodNode mNode) {
        for (AbstractInsnNode insn : mNode.instructions) {
            // Constructor calls are INVOKESPECIAL, so this filter is what makes the cast to
            // MethodInsnNode below hold.
            if (insn.getOpcode() != Opcodes.INVOKESPECIAL) continue;

            MethodInsnNode call = (MethodInsnNode) insn;
            if (call.owner.equals("io/netty/handler/timeout/ReadTimeoutHandler") && call.name.equals("<init>") && call.desc.equals("(I)V")) {
                // The constructor's only argument is pushed right before the call.
                AbstractInsnNode arg = insn.getPrevious();
                // If the argument is computed rather than a literal, such as a field load, null is
                // returned at once, later calls are not tried, and the base class logs that it
                // found no constant.
                return intConstant(arg) != null ? arg : null;
            }
        }
        return null;
    }

    @Override
    protected int newValue() {
        return agent.readTimeout;
    }
}
