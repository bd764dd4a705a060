/*
 * Encodes outbound JT/T809 messages on a Netty channel. Raw byte arrays pass straight through.
 * T809Message objects are matched to a platform configuration, given a sequence number and
 * timestamp from SystemCache, and turned into bytes by a body encoder chosen from the message ID
 * and the platform's protocol type. encode drives the flow, and the four factory methods only
 * build encoder objects, which are tried in the order common, protocol-specific, then default.
 * Each encoded frame is written to the output buffer and cached by platform, data type and
 * sequence number, and its hex form is handed to T809Manager for saving.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;
import com.zw.eureka809.protocol.coder.encode.body.EnAgingPwdUpData;
import com.zw.eureka809.protocol.coder.encode.body.EnBranClose;
import com.zw.eureka809.protocol.coder.encode.body.EnBranConAck;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;
import com.zw.eureka809.protocol.coder.encode.body.EnLogin;
import com.zw.eureka809.protocol.coder.encode.body.EnMainBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnMainLogout;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;
import com.zw.eureka809.protocol.coder.encode.body.EnNobody;
import com.zw.eureka809.protocol.coder.encode.body.EnTotalSendBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnUpReventionMsg;
import com.zw.eureka809.protocol.coder.encode.body.oilRepair.EnUpBaseMsgByOilRepair;
import com.zw.eureka809.protocol.coder.encode.body.oilRepair.EnUpExgMsgByOilRepair;
import com.zw.eureka809.protocol.v2019.encode.body.EnExchange19;
import com.zw.eureka809.protocol.v2019.encode.body.EnLogin19;
import com.zw.eureka809.protocol.v2019.encode.body.EnMainVehicleInfo19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpBaseMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpCtrlMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgRsp;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgSnInform;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.zhongwei.EnUpWarnMsg19ZhongWei;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JT/T809协议编码器
 *
 */
public class T809DataEncoder extends MessageToByteEncoder<Object> {

    /**
     * Link role fixed at construction; 1 is logged as the main link (主链路), any other value as the
     * sub link (从链路).
     */
    private Integer linkType;
    /**
     * Shared cache that hands out and records per-platform sequence numbers and stores each
     * encoded frame.
     */
    private SystemCache systemCache;

    /**
     * The manager is used both for platform lookups here and by every body encoder built in the
     * factory methods.
     */
    public T809DataEncoder(T809Manager t809Manager, Integer linkType, SystemCache systemCache) {
        this.t809Manager = t809Manager;
        this.linkType = linkType;
        this.systemCache = systemCache;
    }

    private Logger log = LoggerFactory.getLogger(T809DataEncoder.class);

    private T809Manager t809Manager;

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        // These locals are declared before the try so that the catch block can log them and the
        // finally block can save the instruction even when encoding stops part way.
        T809Message message = null;
        String channelAddress = ctx.channel().remoteAddress().toString();
        int msgId = 0;
        int gnssCenterId = 0;
        int dataType = 0;
        String instruct = "";
        T809PlatformParam t809PlatformParam = null;
        try {
            // Pre-encoded bytes are logged as a resend (补发) and written unchanged. They skip
            // platform lookup and sequence numbering, and because instruct stays empty, nothing is
            // saved for them.
            if (msg instanceof byte[]) {
                byte[] encodeMsg = (byte[]) msg;
                out.writeBytes(encodeMsg);
                log.warn("{}T809-补发-Encode:{}", channelAddress, CoderUtil.getHexBytes(encodeMsg));
                return;
            }
            message = (T809Message) msg;
            msgId = message.getMsgHead().getMsgID();
            String channelRole = (linkType == 1 ? "主链路" : "从链路");
            gnssCenterId = message.getMsgHead().getMsgGNSSCenterId();
            // With no positive centre ID in the header, the platform is found through the plate ID
            // bound to this remote address. Otherwise it is looked up by the channel's host name
            // and the centre ID.
            if (gnssCenterId < 1) {
                String plateId = t809Manager.getPlateIdByChannel(channelAddress);
                t809PlatformParam = t809Manager.getT809PlatformParamByPlateId(plateId);
            } else {
                String host = MsgUtil.getDomainNameByChannel(ctx.channel());
                t809PlatformParam = t809Manager.getPlatformParamByHostAndCenterId(host, gnssCenterId);
            }
            // Without a platform nothing is written to out, so the message is dropped. instruct is
            // still empty, so the finally block saves nothing.
            if (Objects.isNull(t809PlatformParam)) {
                log.warn("[{}|{}]T809-Encode:未获取到平台信息({})", channelAddress, gnssCenterId, channelRole);
                return;
            }
            // The data type defaults to the message ID, but a body whose JSON has a dataType key
            // overrides it. For example, msgId 4608 with body dataType 4610 uses 4610 for sequence
            // numbering, caching and the location count, while encoder selection still uses 4608.
            dataType = msgId;
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(message.getMsgBody()));
            if (null != jsonObject) {
                if (jsonObject.containsKey("dataType")) {
                    dataType = jsonObject.getInteger("dataType");
                }
            }
            Long timestamp = SystemTimeClock.nowSecondTimestamp();
            Integer itemMsgSn = 0;
            // For data types 4610, 5122 and 5123, the caller's own sequence number is kept and
            // recorded in the cache. Every other data type takes the number returned by
            // getDataTypeMaxMsgSn for this platform and type.
            switch (dataType) {
                case 4610:
                case 5122:
                case 5123:
                    systemCache.setDataTypeMsgSn(t809PlatformParam.getId(), dataType, message.getMsgHead().getMsgSN(), timestamp);
                    itemMsgSn = message.getMsgHead().getMsgSN();
                    break;
                default:
                    itemMsgSn = systemCache.getDataTypeMaxMsgSn(t809PlatformParam.getId(), dataType, timestamp).intValue();
                    break;
            }
            // Protocol type 1603 turns on the header's encryption flag and uses the same timestamp
            // as the encryption key.
            switch (t809PlatformParam.getProtocolType()) {
                case 1603:
                    message.getMsgHead().setEncryptFlag(1);
                    message.getMsgHead().setEncryptKey(timestamp);
                    break;
                default:
                    break;
            }
            // The header is overwritten here, after the sequence number and key are settled and
            // before any body encoder reads the message.
            message.getMsgHead().setMsgSN(itemMsgSn);
            message.getMsgHead().setTime(timestamp);
            // Encoders shared by all protocol types are tried first; the platform's protocol type
            // is consulted only if none matches. For example, protocol 1011 with msgId 5120 gets
            // EnUpWarnMsg19ZhongWei, while msgId 4097 falls through to EnLogin19.
            T809EnCodeMsg enCodeMsg = getCommonCodeMsg(msgId, message, t809PlatformParam);
            if (enCodeMsg == null) {
                switch (t809PlatformParam.getProtocolType()) {
                    case 100:
                    case 1012:
                    case 1013:
                    case 1091:
                        enCodeMsg = getP2019CodeMsg(msgId, message, t809PlatformParam);
                        break;
                    case 1011:
                        enCodeMsg = getP2019ZhongWeiCodeMsg(msgId, message, t809PlatformParam);
                        break;
                    case 1603:
                        enCodeMsg = getCodeMsgByOilRepair(msgId, message, t809PlatformParam);
                        break;
                    default:
                        enCodeMsg = getDefaultCodeMsg(msgId, message, t809PlatformParam);
                        break;
                }
            }
            // Only the 1603 branch can return null here (for any msgId other than 4608 or 4864),
            // and it then falls back to the default encoders.
            if (Objects.isNull(enCodeMsg)) {
                enCodeMsg = getDefaultCodeMsg(msgId, message, t809PlatformParam);
            }
            if (Objects.isNull(enCodeMsg)) {
                return;
            }
            //编码
            ByteBuf eByteBuf = enCodeMsg.toBody();
            // The body length is taken from the writer index. A null body buffer leaves enMsgBody
            // null, and toBuf then receives null.
            byte[] enMsgBody = null;
            if (eByteBuf != null) {
                enMsgBody = new byte[eByteBuf.writerIndex()];
                eByteBuf.readBytes(enMsgBody);
            }
            // toBuf builds the full frame from the body and platform, then toBufMeg transforms
            // that frame once more. The hex of the result is what is logged and saved.
            ByteBuf buf = enCodeMsg.toBuf(enMsgBody, t809PlatformParam);
            buf = enCodeMsg.toBufMeg(buf);
            instruct = ConverUtil.getHexBuf(buf);
            log.info("[{}|{}|{}]T809-{}-Encode:{}", channelAddress, t809PlatformParam.getCenterId(), message.getMsgHead().getMsgIdHex(), channelRole, instruct);
            // Reading the frame into a byte array lets the same bytes go both to out and to the
            // cache, keyed by platform ID, data type and sequence number.
            enMsgBody = new byte[buf.readableBytes()];
            buf.readBytes(enMsgBody);
            out.writeBytes(enMsgBody);
            systemCache.setPlateDataTypeMsgSn(t809PlatformParam.getId(), dataType, itemMsgSn, enMsgBody);
            // 0x1202 定位信息上传计数, reported by the count task
            if (dataType == 4610) {
                SystemCache.addLoncationCount(t809PlatformParam.getId());
            }
            // Releases the frame buffer once its bytes have been copied out.
            ReferenceCountUtil.release(buf);
            ReferenceCountUtil.release(enMsgBody);
        } catch (Exception e) {
            // Exceptions are logged with the message ID as four upper-case hex digits and the
            // message as JSON, then not rethrown.
            log.error("[{}|{}|{}]T809信息异常:{}|{}", channelAddress, gnssCenterId, String.format("%04X", msgId).toUpperCase(), Objects.isNull(message) ? "" : JSON.toJSONString(message), e.getMessage(), e);
        } finally {
            // instruct is set only once the frame has been built. A message dropped or failing
            // before that point is never saved, while a failure after it is still saved.
            if (StringUtils.isBlank(instruct)) {
                return;
            }
            t809Manager.saveEncodeInstruct(message.getMsgHead(), dataType, t809PlatformParam, instruct);
        }
    }

    /**
     * Encoders for protocol type 1603 cover only msgId 4608 and 4864. Any other ID returns null,
     * so encode falls back to getDefaultCodeMsg.
     */
    private T809EnCodeMsg getCodeMsgByOilRepair(int msgId, T809Message message, T809PlatformParam t809PlatformParam) {
        T809EnCodeMsg enCodeMsg = null;
        switch (msgId) {
            case 4608:
                enCodeMsg = new EnUpExgMsgByOilRepair(message, t809Manager, t809PlatformParam);
                break;
            case 4864:
                enCodeMsg = new EnUpBaseMsgByOilRepair(message, t809Manager, t809PlatformParam);
                break;
            default:
                break;
        }
        return enCodeMsg;
    }

    /**
     * 构造各协议版本通用的消息编码对象
     *
     * @param msgId 消息ID
     * @param message 消息
     * @param t809PlatformParam 平台信息
     * @return 编码对象，无匹配时为null
     */
    private T809EnCodeMsg getCommonCodeMsg(int msgId, T809Message message, T809PlatformParam t809PlatformParam) {
        T809EnCodeMsg enCodeMsg = null;
        // There is no default encoder here: null tells encode to pick one by protocol type. 4353
        // and 37121 share EnTotalSendBreak.
        switch (msgId) {
            case 4099:
                enCodeMsg = new EnMainLogout(message, t809Manager, t809PlatformParam);
                break;
            case 4103:
                enCodeMsg = new EnMainBreak(message, t809Manager);
                break;
            case 4104:
                enCodeMsg = new EnBranClose(message, t809Manager);
                break;
            case 5888:
                enCodeMsg = new EnAgingPwdUpData(message, t809Manager);
                break;
            case 36866:
                enCodeMsg = new EnBranConAck(message, t809Manager);
                break;
            case 4353:
            case 37121:
                enCodeMsg = new EnTotalSendBreak(message, t809Manager);
                break;
            default:
                break;
        }
        return enCodeMsg;
    }

    /**
     * Variant of the 2019 table for protocol type 1011 that swaps in its own encoder for msgId
     * 5120 and delegates every other ID to getP2019CodeMsg.
     */
    private T809EnCodeMsg getP2019ZhongWeiCodeMsg(int msgId, T809Message message, T809PlatformParam platform) {
        T809EnCodeMsg enCodeMsg = null;
        switch (msgId) {
            case 5120:
                enCodeMsg = new EnUpWarnMsg19ZhongWei(message, t809Manager, platform);
                break;
            default:
                enCodeMsg = getP2019CodeMsg(msgId, message, platform);
                break;
        }
        return enCodeMsg;
    }

    /**
     * 2019 encoders for protocol types 100, 1012, 1013 and 1091, also used as the fallback for
     * 1011. Unknown IDs get EnNobody, so this never returns null.
     */
    private T809EnCodeMsg getP2019CodeMsg(int msgId, T809Message message, T809PlatformParam platform) {
        T809EnCodeMsg enCodeMsg = null;
        switch (msgId) {
            case 4097:
                enCodeMsg = new EnLogin19(message, t809Manager);
                break;
            case 4354:
                enCodeMsg = new EnUpManageMsgRsp(message, t809Manager);
                break;
            case 4355:
                enCodeMsg = new EnUpManageMsgSnInform(message, t809Manager);
                break;
            case 4608:
            case 5890:
            case 6144:
            case 6400:
            case 6656:
            case 6912:
                // Six message IDs share one vehicle-info encoder, which also receives the
                // platform.
                enCodeMsg = new EnMainVehicleInfo19(message, t809Manager, platform);
                break;
            case 4864:
            case 4866:
                enCodeMsg = new EnExchange19(message, t809Manager);
                break;
            case 5120:
                enCodeMsg = new EnUpWarnMsg19(message, t809Manager, platform);
                break;
            case 5376:
                enCodeMsg = new EnUpCtrlMsg19(message, t809Manager, platform);
                break;
            case 5632:
                enCodeMsg = new EnUpBaseMsg19(message, t809Manager, platform);
                break;
            default:
                enCodeMsg = new EnNobody(message, t809Manager);
                break;
        }
        return enCodeMsg;
    }

    /**
     * 默认协议版本的消息编码对象
     *
     * @param msgId 消息ID
     * @param message 消息
     * @param platform 平台信息
     * @return 编码对象
     */
    private T809EnCodeMsg getDefaultCodeMsg(int msgId, T809Message message, T809PlatformParam platform) {
        T809EnCodeMsg enCodeMsg = null;
        // Unlike the 2019 table, 5120, 5376 and 5632 are grouped with the vehicle-info IDs here,
        // and 7168 has its own encoder. Unknown IDs get EnNobody, so the result is never null.
        switch (msgId) {
            case 4097:
                enCodeMsg = new EnLogin(message, t809Manager, platform);
                break;
            case 4608:
            case 5120:
            case 5376:
            case 5632:
            case 5890:
            case 6144:
            case 6400:
            case 6656:
            case 6912:
                enCodeMsg = new EnMainVehicleInfo(message, t809Manager, platform);
                break;
            case 4864:
            case 4866:
                enCodeMsg = new EnExchange(message, t809Manager, platform);
                break;
            case 7168:
                enCodeMsg = new EnUpReventionMsg(message, t809Manager, platform);
                break;
            default:
                enCodeMsg = new EnNobody(message, t809Manager);
                break;
        }
        return enCodeMsg;
    }

}
