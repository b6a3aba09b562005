package net.minecraft.server.network;

/**
 * Stand-in for 1.12.2's login handler, which drops a client that has not logged in after 600 ticks.
 */
public class NetHandlerLoginServer {

    private int connectionTimer;
    public boolean disconnected;

    public void func_73660_a() {
        if (this.connectionTimer++ == 600) {
            this.disconnected = true;
        }
    }
}
