/*
 * Encodes the logout request, which carries the user id and password from a MainLogout rebuilt
 * through a JSON round trip. The layout switches on protocol type 1603, as login does, but there
 * is no IP or port.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

/**
 * 服务拆链请求
 */
public class EnMainLogout extends T809EnCodeMsg {
    /**
     * 退出信息
     */
    private MainLogout mainLogout;

    private T809PlatformParam t809PlatformParam;

    public EnMainLogout(T809Message message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        mainLogout = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainLogout.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // For type 1603 the body is 40 bytes: a 32-byte user id and an 8-byte password, both via
        // the Front0 helpers.
        if (Objects.equals(t809PlatformParam.getProtocolType(), 1603)) {
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(mainLogout.getUserID(), 32));
            body.writeBytes(CoderUtil.GBKStringFront0ToBytesByLen(mainLogout.getPassword(), 8));
        } else {
            // Otherwise the user id must parse as an int, and the body is 12 bytes: 4 for the id
            // and 8 for the password.
            body.writeInt(Integer.valueOf(mainLogout.getUserID()));
            body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainLogout.getPassword(), 8));
        }
        return body;
    }
}
