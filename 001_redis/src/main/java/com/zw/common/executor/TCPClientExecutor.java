package com.zw.common.executor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects a Netty TCP client whose pipeline the given initializer builds. All clients share one
 * event loop group.
 */
public class TCPClientExecutor {

    private static final Logger log = LoggerFactory.getLogger(TCPClientExecutor.class);

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    /**
     * The group is static and nothing here shuts it down, so every client started through this
     * class, repeated starts included, shares these threads.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup();

    /** Waits for the connection and throws when it fails. */
    public Channel start(String host, int port, ChannelInitializer<?> initializer, String name) throws Exception {
        Bootstrap bootstrap = new Bootstrap()
                .group(GROUP)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
                .handler(initializer);
        // sync() waits for the connect and rethrows its failure, including a timeout after 5000
        // ms, so a failed connect reaches the caller as an exception.
        Channel channel = bootstrap.connect(host, port).sync().channel();
        log.info("TCP客户端{}已连接{}:{}", name, host, port);
        return channel;
    }
}
