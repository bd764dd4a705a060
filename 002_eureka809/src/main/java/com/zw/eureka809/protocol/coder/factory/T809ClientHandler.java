/*
 * Runs the client side of a T809 main link. When the connection comes up it logs in through
 * mainLinkHandler with the server entity. It then passes each decoded T809Message to
 * clientMessageHandler, sends a heartbeat on each user event and marks the link as failed when the
 * connection drops. Both setters must run before the channel becomes active, since every callback
 * uses the fields they fill.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.utils.ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.common.ApplicationEntity;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T809ClientHandler extends ChannelInboundHandlerAdapter {

    private static Logger logger = LoggerFactory.getLogger(T809ClientHandler.class);

    private ApplicationEntity t809ServerEntity;

    private MainLinkHandler mainLinkHandler;
    private T809ClientMessageHandler clientMessageHandler;

    public T809ClientHandler setClientMessageHandler(T809ClientMessageHandler clientMessageHandler, MainLinkHandler mainLinkHandler) {
        this.clientMessageHandler = clientMessageHandler;
        this.mainLinkHandler = mainLinkHandler;
        return this;
    }

    public T809ClientHandler setT809ServerEntity(ApplicationEntity t809ServerEntity) {
        this.t809ServerEntity = t809ServerEntity;
        return this;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelActive();
        // Login runs after the active event has been passed on, so later handlers see that event
        // first.
        mainLinkHandler.login(ctx.channel(),t809ServerEntity);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            if(msg ==null) return;
            T809Message message = (T809Message) msg;
            clientMessageHandler.handle(ctx, message);
        } catch (Exception ex) {
            // Handling errors are logged here and never reach exceptionCaught, so they do not
            // close the link.
            logger.error("T809-服务端异常:{}", ex.getMessage(), ex);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
        ConstantUtil.linkErrorColse("T809客服端服务器",context.channel().toString(),cause);
        // Closing the channel leads to channelInactive, where the main link is marked as failed.
        context.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Every user event that reaches this handler, of any type, sends a heartbeat with the
        // server entity's center id. The event is not passed on.
        mainLinkHandler.heart(ctx.channel(),t809ServerEntity.getCenterId());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.error("主链路[{}]连接断开",ctx.channel().remoteAddress().toString());
        //移除主链接[主链路掉线]
        mainLinkHandler.mainFailStatus(t809ServerEntity.getPlateId(), 8);
        ctx.fireChannelInactive();
        ctx.channel().close();
    }
}
