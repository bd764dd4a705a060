/*
 * Handles inbound traffic and lifecycle events on the sub link (从链路). Decoded T809Message objects
 * go to T809ServerMessageHandler, and errors or read idleness close the channel. When the channel
 * goes inactive, T809Manager closes the branch tied to its remote address.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JT/T809 从链路连接处理类
 *
 */
public class T809ServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(T809ServerHandler.class);

    private T809Manager t809Manager;

    private T809ServerMessageHandler messageHandler;

    public T809ServerHandler(T809Manager t809Manager, T809ServerMessageHandler messageHandler) {
        this.t809Manager = t809Manager;
        this.messageHandler = messageHandler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast expects an earlier handler to pass only T809Message objects; a null from it is
        // ignored.
        T809Message message = (T809Message) msg;
        //解析到空包，直接跳过
        if(message == null ){
            return;
        }
        messageHandler.handle(ctx, message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Two known peer-reset messages, one Chinese and one English, are logged without a stack
        // trace, and every other cause is logged with one. The channel is closed in all three
        // cases.
        String causeMessage = cause.getMessage();
        if (causeMessage != null && causeMessage.contains("远程主机强迫关闭了一个现有的连")) {
            logger.error("T809-从链路-Unexpected exception from downstream, cause={}", cause.getMessage());
            ctx.close();
            return;
        }

        if (causeMessage != null && causeMessage.contains("Connection reset by peer")) {
            logger.error("T809-从链路-Unexpected exception from downstream, cause={}", cause.getMessage());
            ctx.close();
            return;
        }
        logger.error("T809-从链路-Unexpected exception from downstream, cause={}", cause.getMessage(), cause);
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The plate ID is found by the same remote-address string the encoder uses, so closeBranch
        // targets the platform bound to this connection.
        String channel = ctx.channel().remoteAddress().toString();
        String plateId = t809Manager.getPlateIdByChannel(channel);
        t809Manager.closeBranch(plateId);
        logger.error("T809从链路[{}|{}]连接断开", channel,plateId);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only reader idleness closes the channel. Writer-idle and all-idle events, and any other
        // user events, are dropped here without being passed on. Such events are fired by Netty's
        // IdleStateHandler, which must be in this pipeline for the timeout to work.
        if(evt instanceof IdleStateEvent){
            IdleStateEvent e = (IdleStateEvent) evt;
            if (e.state() == IdleState.READER_IDLE){
                ctx.channel().close();
                logger.debug("{}---No data was received for a while ,read time out... ...", ctx.channel().remoteAddress());
            }
        }
    }
}
