/*
 * Scans the mapped login tick method for the first instruction that pushes the int 600 and returns
 * it, so the base class can replace it with the agent's loginTimeout.
 */
package net.melsanex.ta.transform;

import java.util.List;
import java.util.Map;

import net.melsanex.ta.TimeoutAgent;
import net.melsanex.ta.repack.codechicken.asm.ObfMapping;
import net.melsanex.ta.repack.org.objectweb.asm.tree.AbstractInsnNode;
import net.melsanex.ta.repack.org.objectweb.asm.tree.MethodNode;

import org.jetbrains.annotations.Nullable;

/**
 * Sets the tick limit, 600, after which the login handler disconnects to the agent's loginTimeout.
 */
public class LoginTimeoutTransformer extends Transformer {

    private static final Integer VANILLA_TICKS = 600;

    public LoginTimeoutTransformer(TimeoutAgent agent, Map<String, List<ObfMapping>> data) {
        super(agent, data);
    }

    @Nullable
    @Override
    protected AbstractInsnNode findConstant(MethodNode mNode) {
        for (AbstractInsnNode insn : mNode.instructions) {
            // The first match wins, so if 600 appeared more than once in the method, only its
            // first push would be replaced.
            if (VANILLA_TICKS.equals(intConstant(insn))) return insn;
        }
        return null;
    }

    @Override
    protected int newValue() {
        return agent.loginTimeout;
    }
}
