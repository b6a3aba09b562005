package net.minecraft.server.dedicated;

/**
 * Stand-in for the 1.12.2 dedicated server, holding the start line the agent reads its version from.
 */
public class DedicatedServer {

    public boolean func_71197_b() {
        System.out.println("Starting minecraft server version 1.12.2");
        return true;
    }
}
