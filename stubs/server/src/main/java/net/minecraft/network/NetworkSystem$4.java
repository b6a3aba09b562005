package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.timeout.ReadTimeoutHandler;

/**
 * Stand-in for 1.12.2's channel initializer, a top-level class under the name of the anonymous one.
 */
public class NetworkSystem$4 extends ChannelInitializer<Channel> {

    @Override
    protected void initChannel(Channel channel) {
        channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
    }
}
