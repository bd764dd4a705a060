/*
 * Encodes the login body. Field types and widths depend on whether the platform protocol type is
 * 1603. Both layouts end with the 2-byte downlink port. The body is rebuilt as a T809Login through
 * a JSON round trip.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

/**
 * 服务登入
 */
public class EnLogin extends T809EnCodeMsg {
    /**
     * 登入信息
     */
    private T809Login login;

    private T809PlatformParam t809PlatformParam;

    public EnLogin(T809Message message, T809Manager manager, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead(), manager);
        this.t809PlatformParam = t809PlatformParam;
        login = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), T809Login.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // For type 1603 the user id is a 32-byte string and the password 8 bytes, both via the
        // Front0 helpers, and the IP is 15 ASCII bytes, for 57 bytes including the port.
        if (Objects.equals(t809PlatformParam.getProtocolType(), 1603)) {
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(login.getUserID(), 32));
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(login.getPassword(), 8));
            body.writeBytes(CoderUtil.ASCIIToBytesByLen(login.getDownLinkIp(), 15));
        } else {
            // Here the user id must be numeric because it is sent as a 4-byte int, and
            // Integer.valueOf throws otherwise. With the 8-byte password and 32-byte IP the body
            // is 46 bytes.
            body.writeInt(Integer.valueOf(login.getUserID()));
            body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getPassword(), 8));
            body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getDownLinkIp(), 32));
        }
        body.writeShort(login.getDownLinkPort());
        return body;
    }
}
