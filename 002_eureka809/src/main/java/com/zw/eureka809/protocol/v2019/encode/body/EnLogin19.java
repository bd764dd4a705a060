/*
 * Encodes a login body: the constructor converts the message body into a T809Login through JSON,
 * and toBody writes user ID, password, center ID, link IP and port in that order.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnLogin19 extends T809EnCodeMsg {

    /** 登陆对象 */
    private T809Login login;

    public EnLogin19(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        // 使用fastJson的方式来转换body
        this.login = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()),T809Login.class);
    }

    /**
     * The user ID is held as text and parsed with Integer.valueOf, so a non-numeric or null value
     * throws before anything is written. The initial capacity of 50 equals 4+8+4+32+2 from the
     * field sizes used, and the buffer grows if more is written.
     */
    @Override
    public ByteBuf toBody() {
        // 初始容量50
        ByteBuf body = Unpooled.buffer(50);
        // 用户名
        body.writeInt(Integer.valueOf(login.getUserID()));
        // 用户密码
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getPassword(),8));
        // 主链路中心编号4b
        body.writeInt(login.getMsgGnsscenterid());
        // 从链路IP
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getDownLinkIp(),32));
        // 从链路端口
        body.writeShort(login.getDownLinkPort());
        return body;
    }
}
