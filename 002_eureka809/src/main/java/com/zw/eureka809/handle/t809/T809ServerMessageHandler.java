/*
 * Routes each T809 message received on a slave link by its message ID, after checking the platform
 * that sent it. The platform is looked up by the channel's host name and the GNSS center id from
 * the message header. An unknown platform gets its channel closed, and a paused platform gets its
 * branch closed. Any message other than 0x9001 is refused when t809Manager.checkSlaveStatus
 * returns true. Messages that pass are answered on the slave or main link, forwarded through
 * feginClient as platform messages, or handed to slaveLinkMessageHandle or
 * t809SlaveLink1078Handle.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.T809SlaveLink1078Handle;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(T809ServerMessageHandler.class);

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private T809SlaveLinkMessageHandle slaveLinkMessageHandle;
    @Autowired
    private T809SlaveLink1078Handle t809SlaveLink1078Handle;

    @Autowired
    private MsgUtil msgUtil;
    @Autowired
    private FeginClient feginClient;


    /**
     * 根据不同的消息进行处理
     */
    public void handle(ChannelHandlerContext ctx, T809Message message) {
        // The whole body sits in one try, so an exception while handling one message is only
        // logged by the catch below and is not thrown back to the caller.
        try {
            Integer centerId = message.getMsgHead().getMsgGNSSCenterId();
            // The host comes from the channel and not from the message, so the platform lookup
            // depends on which connection the message arrived on; linkAddress below is used only
            // in log lines.
            String host = MsgUtil.getDomainNameByChannel(ctx.channel());
            String linkAddress = ctx.channel().remoteAddress().toString();

            Integer msgId = message.getMsgHead().getMsgID();
            logger.info("T809从链路[{}|{}]接收到消息：{}", ctx.channel().remoteAddress().toString(), message.getMsgHead().getMsgIdHex(), JSON.toJSONString(message));
            // The platform is matched on the pair of host and center id, so a known center id
            // arriving from an unexpected host does not match.
            T809PlatformParam platformParam = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
            // With no bound platform the message is dropped and this channel is closed.
            if (Objects.isNull(platformParam)) {
                logger.error("{}|{}|{}未找到对应的绑定平台信息;自动关闭连接链路", linkAddress, centerId, String.format("0x%04X", msgId));
                ctx.channel().close();
                return;
            } else if (platformParam.getServerStatus() == 0) {
                logger.error("{}|{}|{}对应的平台已暂停服务", linkAddress, centerId, String.format("0x%04X", msgId));
                t809Manager.closeBranch(platformParam.getId());
                return;
            } else if (msgId != 0x9001 && t809Manager.checkSlaveStatus(host, centerId)) {
                logger.error("{}|{}|{}对应的平台从链路未认证成功;自动关闭连接链路", linkAddress, centerId, String.format("0x%04X", msgId));
                ctx.channel().close();
                return;
            } else {
                switch (msgId) {
                    case 0x9001:
                        slaveLinkMessageHandle.downConnectReq(message, ctx.channel(), centerId);
                        break;
                    case 0x9003:
                        // The body is serialized to JSON and parsed back to turn whatever object
                        // the decoder produced into a BranchLogout.
                        BranchLogout branchLogout = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchLogout.class);
                        int platVerifyCode = branchLogout.getVerifyCode();
                        // The logout is honoured only when the verify code in the body equals the
                        // platform's stored code; on a mismatch it is only logged and nothing is
                        // sent or closed.
                        if (platVerifyCode == platformParam.getVerifyCode()) {
                            // 转发kafka
                            feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                            //回复应答
                            T809Message downDisconnectInform = msgUtil.getT809Message(0x9004, centerId);
                            // The 0x9004 reply is sent before closeBranch below, because it goes
                            // out over the slave link that closeBranch then shuts; the status
                            // message is sent last, after the branch is closed.
                            t809Manager.sendToBranchByPlateId(downDisconnectInform, platformParam.getId());
                            //触发主动断开通知
                            t809Manager.t809UpDisconnectInform(platformParam, 0);
                            //断开从链路
                            t809Manager.closeBranch(platformParam.getId());
                            logger.info("{}|{}上级平台注销从连链路！", linkAddress, centerId);
                            logger.error("{}|{}上级平台注销从连链路！", linkAddress, centerId);

                            //发送状态
                            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
                        } else {
                            logger.info("{}|{}上级平台注销从连链路，校验码异常(平台:{}|上级:{})！", linkAddress, centerId, platformParam.getVerifyCode(), branchLogout.getVerifyCode());
                        }
                        break;
                    // A link test is checked for sequence loss, forwarded, and answered with
                    // 0x9006 on the slave link.
                    case 0x9005:
                        //检测收发是否丢失
                        slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());

                        // 转发消息
                        feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                        //回复应答
                        T809Message downLinktestResp = msgUtil.getT809Message(0x9006, centerId);
                        t809Manager.sendToBranchByPlateId(downLinktestResp, platformParam.getId());
                        break;
                    // The disconnect notice is checked, forwarded and followed by a status
                    // message, but this branch neither replies nor closes the link.
                    case 0x9007:
                        //检测收发是否丢失
                        slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());
                        // 转发消息
                        feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                        //发送状态
                        feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
                        break;

                    // 0x9101 is checked for sequence loss and forwarded, with no reply.
                    case 0x9101:
                        //检测收发是否丢失
                        slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());

                        // 转发消息
                        feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                        break;
                    case 0x9102:
                        //检测收发是否丢失
                        slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(), message.getMsgHead());
                        // Unlike the other bodies, this one is cast directly, so the decoder must
                        // already have produced a DownManageMsgReq here, or the cast throws and
                        // the catch below logs it.
                        DownManageMsgReq downManageMsgReq = (DownManageMsgReq) message.getMsgBody();
                        UpManageMsgRsp upManageMsgRsp = new UpManageMsgRsp();
                        upManageMsgRsp.setDataType(0x1102);
                        // The loss, disconnect count and disconnect time below are fixed values,
                        // not measured ones; only the time window is echoed from the request. The
                        // data length counts what EnUpManageMsgRsp writes after it: 11 + 8 + 8 + 4 + 1 + 4.
                        upManageMsgRsp.setDataLength(36);
                        // For example, a request covering a given start and end time gets back the
                        // same two times, the platform's own platform id, and the fixed counts 0,
                        // 1 and 10.
                        upManageMsgRsp.setPlatformId(platformParam.getPlatformId());
                        upManageMsgRsp.setStartTime(downManageMsgReq.getStartTime());
                        upManageMsgRsp.setEndTime(downManageMsgReq.getEndTime());
                        upManageMsgRsp.setLoseDymamicSum(0);
                        upManageMsgRsp.setDisconnectNum(1);
                        upManageMsgRsp.setDisconnectTime(10);
                        // The reply is built as message 0x1102 and sent over the main link with
                        // sendToMainByPlateId, not over the slave link the request came in on.
                        T809Message t809Message = msgUtil.getT809Message(0x1102, centerId, upManageMsgRsp);

                        //主链路响应
                        t809Manager.sendToMainByPlateId(t809Message, platformParam.getId());
                        break;
                    // The sub-business message types of 0x9200, 0x9300 and 0x9500 are handled
                    // entirely inside slaveLinkMessageHandle, including any loss check and
                    // forwarding.
                    case 0x9200:
                        slaveLinkMessageHandle.downExgMsg(message, platformParam);
                        break;
                    case 0x9300:
                        slaveLinkMessageHandle.downPltformMsg(message, platformParam);
                        break;
                    // These three IDs share handling: the loss check is keyed on the data type in
                    // the body instead of the header's message ID, unlike the other cases.
                    case 0x9400:
                    case 0x9C00:
                    case 0x9600:
                        BranchVehicleInfo branchVehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
                        //检测收发是否丢失
                        slaveLinkMessageHandle.checkLoseMsgSn(platformParam, branchVehicleInfo.getDataType(), message.getMsgHead());
                        // 转发消息
                        feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                        break;
                    case 0x9500:
                        slaveLinkMessageHandle.downCtrlMsg(message, platformParam);
                        break;
                    // 0x9800 to 0x9B00 are passed to the 1078 handler, which gets the whole
                    // message and the matched platform.
                    case 0x9800:
                        t809SlaveLink1078Handle.downRealvideoMsg(message, platformParam);
                        break;
                    case 0x9900:
                        t809SlaveLink1078Handle.downSearchMsg(message, platformParam);
                        break;
                    case 0x9A00:
                        t809SlaveLink1078Handle.downPlaybackMsg(message, platformParam);
                        break;
                    case 0x9B00:
                        t809SlaveLink1078Handle.downDownloadMsg(message, platformParam);
                        break;
                    // Unrecognised IDs pass the platform checks and are then dropped without a log
                    // line.
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            logger.error("{}|{}从链路异常:{}|{}", ctx.channel().remoteAddress().toString(), message.getMsgHead().getMsgIdHex(), Objects.isNull(message) ? "" : JSON.toJSONString(message), ex.getMessage(), ex);
        }

    }
}
