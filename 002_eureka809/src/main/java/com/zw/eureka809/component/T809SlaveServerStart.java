/*
 * Once Spring has started, opens two slave-link servers that share one boss group and one worker
 * group. Each port has its own head layout for the decoder. Every accepted channel gets a new
 * encoder, decoder, read-idle detector and server handler, all wired to the shared manager, cache
 * and message handler.
 */
package com.zw.eureka809.component;

import com.zw.eureka809.config.SlaveConfig;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.protocol.coder.factory.T809ServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 启动从链路服务: superior platforms connect down on port2013 (2011 protocols) and port2019.
 */
@Component
public class T809SlaveServerStart implements ApplicationRunner {

    /** A 2019 protocol type and a 2011 one, for the decoders' head layout. */
    private static final int PROTOCOL_2019 = 1012;
    /**
     * 0 is not among the 2019 types checked by T809ConstantUtil, so the decoder on this port reads
     * the 2011 head layout.
     */
    private static final int PROTOCOL_2011 = 0;

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private T809ServerMessageHandler t809ServerMessageHandler;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private SlaveConfig slaveConfig;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // clone copies the groups and the channel type, so both servers run on these event loops
        // while each keeps its own child handler.
        ServerBootstrap bootstrap = new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class);
        // sync waits for the bind and rethrows its failure, so a port that is already in use makes
        // run throw and stops startup.
        bootstrap.clone().childHandler(initializer(PROTOCOL_2011)).bind(slaveConfig.getPort2013()).sync();
        bootstrap.clone().childHandler(initializer(PROTOCOL_2019)).bind(slaveConfig.getPort2019()).sync();
    }

    private ChannelInitializer<SocketChannel> initializer(int version) {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // New handler instances are made for every channel. The encoder sits first, so
                // writes the server handler makes toward the head pass through it. The idle
                // handler fires an event after 180 seconds with no reads, for the server handler
                // placed after it.
                channel.pipeline()
                        .addLast(new T809DataEncoder(t809Manager, 2, systemCache))
                        .addLast(new T809DataDecoder(t809Manager, 2, version))
                        .addLast("idleStateHandler", new IdleStateHandler(180, 0, 0))
                        .addLast(new T809ServerHandler(t809Manager, t809ServerMessageHandler));
            }
        };
    }
}
