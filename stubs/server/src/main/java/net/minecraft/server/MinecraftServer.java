package net.minecraft.server;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import net.minecraft.network.NetworkSystem$4;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.network.NetHandlerLoginServer;

/**
 * Stand-in for the Minecraft 1.12.2 server's entry point, to start the agent with. It runs once
 * through what the agent patches and prints what it sees.
 */
public class MinecraftServer {

    public static void main(String[] args) {
        new DedicatedServer().func_71197_b();

        EmbeddedChannel channel = new EmbeddedChannel(new NetworkSystem$4());
        long timeout = channel.pipeline().get(ReadTimeoutHandler.class).getReaderIdleTimeInMillis();
        System.out.println("Read timeout: " + timeout / 1000 + " s");

        NetHandlerLoginServer login = new NetHandlerLoginServer();
        int ticks = 0;
        // The tick that disconnects is the first one past the limit, so it is not counted.
        for (login.func_73660_a(); !login.disconnected; login.func_73660_a()) {
            ticks++;
        }
        System.out.println("Login disconnected after " + ticks + " ticks");
    }
}
