package com.zw.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809MsgHead;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.springframework.stereotype.Component;

/**
 * Builds the JT/T 809 messages that the gateway sends and the F3 envelopes it forwards.
 */
@Component
public class MsgUtil {

    /** F3 message id telling that a platform's status changed (settings in zw_m_809_setting). */
    public static final int PLATFORM_STATUS_MSG_ID = 0xC008;

    /**
     * This version flag goes into the head of every message built here.
     */
    private static final byte[] DEFAULT_VERSION = {1, 0, 0};

    /** The remote host of a channel as a literal address, as platforms are keyed by ip. */
    public static String getDomainNameByChannel(Channel channel) {
        // For a connected socket this gives the remote IP literal without a reverse DNS lookup.
        return ((InetSocketAddress) channel.remoteAddress()).getHostString();
    }

    public T809Message getT809Message(Integer msgId, Integer centerId) {
        return getT809Message(msgId, centerId, null);
    }

    /** Without a center id the encoder finds the platform through the channel. */
    public T809Message getT809Message(Integer msgId, T809MsgBody body) {
        return getT809Message(msgId, 0, body);
    }

    public T809Message getT809Message(Integer msgId, Integer centerId, T809MsgBody body) {
        T809MsgHead head = new T809MsgHead();
        head.setMsgID(msgId);
        // Every message built here starts with serial 0.
        head.setMsgSN(0);
        head.setMsgGNSSCenterId(centerId);
        head.setVersionFlag(DEFAULT_VERSION);
        T809Message message = new T809Message();
        message.setMsgHead(head);
        message.setMsgBody(body);
        return message;
    }

    public Message getT809ToPlateStatusMsg(String platId) {
        MsgDesc desc = new MsgDesc();
        desc.setMsgID(PLATFORM_STATUS_MSG_ID);
        desc.setT809PlatId(platId);
        Message message = new Message();
        message.setDesc(desc);
        return message;
    }

    /**
     * A received 809 message for F3, with the serial and data type that its answer quotes as
     * source.
     */
    public Message getToPlateMsg(T809Message msg, String platId) {
        MsgDesc desc = new MsgDesc();
        desc.setMsgID(msg.getMsgHead().getMsgID());
        desc.setT809PlatId(platId);
        desc.setSourceMsgSn(msg.getMsgHead().getMsgSN());
        // A body with no dataType field, or no body at all, leaves the source data type null.
        desc.setSourceDataType(body(msg).getInteger("dataType"));
        Message message = new Message();
        message.setDesc(desc);
        message.setData(msg);
        return message;
    }

    /** As getToPlateMsg, addressed to the vehicle that the message names. */
    public Message getToDeviceMessage(T809Message msg, String platId) {
        Message message = getToPlateMsg(msg, platId);
        JSONObject body = body(msg);
        // The monitor id joins the plate and the color with "_", e.g. plate A12345 and color 2
        // give "A12345_2", and a missing field appears as "null".
        message.getDesc().setMonitorId(body.getString("vehicleNo") + "_" + body.getString("vehicleColor"));
        return message;
    }

    private static JSONObject body(T809Message msg) {
        // Converting to a JSONObject lets fields be read by name for any body class, and a null
        // body gives an empty object, so its getters return null.
        JSONObject body = (JSONObject) JSON.toJSON(msg.getMsgBody());
        return body == null ? new JSONObject() : body;
    }
}
