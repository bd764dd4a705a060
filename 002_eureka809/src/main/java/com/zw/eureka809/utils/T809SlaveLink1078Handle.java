/*
 * Handles video-related messages that arrive on the slave link for one platform: playback, remote
 * recording operations, real-time video start and video information queries. Each public entry
 * turns the message body into a BranchVehicleInfo by a JSON round trip, branches on its data type,
 * and forwards the original message toward the device through the Feign client. For playback and
 * real-time video start requests it also builds an acknowledgement. The acknowledgement carries
 * the configured resource host and port and is sent up the main link through T809Manager.
 * getT809Vehicle is the shared step that attaches an ack body and wraps it in a message for the
 * platform's center id.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.VedioConfig;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.PlayBackMsgStartUpAck;
import com.zw.common.domain.t809.body.module.RealVideoStartUp;
import com.zw.common.domain.t809.body.module.RealVideoStartUpAck;
import com.zw.common.domain.t809.body.module.VideoInfo;
import com.zw.common.utils.JsonUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809SlaveLink1078Handle {

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private FeginClient feginClient;

    /**
     * Supplies the host and port that both startup acknowledgements report back to the upper
     * platform.
     */
    @Autowired
    private VedioConfig vedioConfig;

    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLink1078Handle.class);

    /**
     * 下发从链路录像回放消息
     *
     * @param t809Message t809Message
     */
    public void downPlaybackMsg(T809Message t809Message, T809PlatformParam platformParam) {
    	try {
    		// The JSON round trip yields a fresh BranchVehicleInfo whatever the body's type. The
    		// fields the ack step later overwrites on it therefore do not change the body of the
    		// message forwarded below.
    		BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);
            switch (info.getDataType()) {
                // Only this data type gets an acknowledgement; every data type, this one included,
                // still reaches the forward below.
                case 39425:
                    // 先回复回放请求应答，再转发给终端
                    downPlaybackMsgStartup(info, platformParam,t809Message.getMsgHead().getMsgSN());
                    break;
                    default:
                        break;
            }
            // Runs after the ack, so the upper platform is answered before the device gets the
            // request. Any exception from either step is logged and swallowed, so the caller never
            // sees a failure.
            feginClient.sendMessage(msgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
        } catch (Exception ex) {
            logger.error("T809-录像回放消息-异常:" + ex.getMessage(), ex);
        }
    }


    /**
     * 远程录像操作请求消息
     *
     * @param t809Message
     */
    public void downDownloadMsg(T809Message t809Message, T809PlatformParam platformParam) {

        // Parsed outside the try block, so a body that cannot be converted throws to the caller
        // instead of being logged.
        BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);
        try {
            boolean forwardToDevice = true;
            switch (info.getDataType()) {
                case 39681:
                    forwardToDevice = downDownloadMsgStartup(info, platformParam, t809Message.getMsgHead().getMsgSN());
                    break;
                default:
                    break;
            }
            // Data types other than the handled one keep the default of true and are forwarded.
            if (forwardToDevice) {
                feginClient.sendMessage(msgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
            }
        } catch (Exception ex) {
            logger.error("T809-远程录像操作异常:{}", ex.getMessage(), ex);
        }
    }

    private boolean downDownloadMsgStartup(BranchVehicleInfo info, T809PlatformParam platformParam, Integer msgSn) {
        VideoInfo videoInfo = (VideoInfo) JsonUtil.stringToOjbect(info.getData(), VideoInfo.class);
        return true;
    }


    /**
     * 下发从链路1078资源回放请求启动应答
     *
     * @param info
     * @param msgSn
     */
    private void downPlaybackMsgStartup(BranchVehicleInfo info, T809PlatformParam platformParam, Integer msgSn) {
        // The ack always reports result 0 and points the upper platform at the configured resource
        // host and port.
        PlayBackMsgStartUpAck playBackMsgStartUpAck = new PlayBackMsgStartUpAck();
        playBackMsgStartUpAck.setResult(0);
        playBackMsgStartUpAck.setServerIp(vedioConfig.getCheckResourceHost());
        playBackMsgStartUpAck.setServerPort(vedioConfig.getCheckResourcePort());

        // Rewrites the copied info into the reply header. The source type and serial tie the ack
        // to the request it answers: a request with serial 12 yields an ack whose source serial is
        // 12. The data length is fixed at 35.
        info.setSourceDataType(39425);
        info.setSourceMsgSn(msgSn);
        info.setDataType(6657);
        info.setDataLength(35);

        // The outer message id is 6656 and the inner data type, set above, is 6657. The ack goes
        // up the main link for this platform's id.
        T809Message t809Message = getT809Vehicle(playBackMsgStartUpAck, 6656, info, platformParam.getCenterId());
        t809Manager.sendToMainByPlateId(t809Message, platformParam.getId());
    }



    /**
     * 下发从链路视频请求启动消息
     *
     * @param message
     */
    public void downRealvideoMsg(T809Message message, T809PlatformParam platformParam) {
        try {

            BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
            switch (info.getDataType()) {
                case 38913:
                    RealVideoStartUp realVideoStartUp = JSON.parseObject(JSON.toJSONString(info.getData()), RealVideoStartUp.class);
                        // The request reaches the device before the ack is built; if this send
                        // throws, the catch below skips the ack.
                        feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                        upRealvideoMsgStartupAck(info, message, platformParam,0);
                    break;
                default:
                    // Every other real-time video data type is only forwarded, with no ack.
                    feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                    break;
            }
        } catch (Exception ex) {
            logger.error("T809-实时视频消息-异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 上报从链路视频请求启动应答消息
     *
     * @param info           info
     * @param message        message
     * @param platformParam  platformParam
     * @param result         result
     */
    private void upRealvideoMsgStartupAck(BranchVehicleInfo info, T809Message message, T809PlatformParam platformParam,  Integer result) {
        RealVideoStartUpAck realVideoStartUpAck=new RealVideoStartUpAck();
        realVideoStartUpAck.setResult(result);
        realVideoStartUpAck.setServerIp(vedioConfig.getCheckResourceHost());
        realVideoStartUpAck.setServerPort(vedioConfig.getCheckResourcePort());

        // Same pattern as the playback ack, with its own codes: source 38913 is answered by inner
        // type 6145 inside message 6144, with fixed length 35.
        info.setSourceDataType(38913);
        info.setSourceMsgSn(message.getMsgHead().getMsgSN());
        info.setDataType(6145);
        info.setDataLength(35);

        T809Message t809Message = getT809Vehicle(realVideoStartUpAck, 6144, info, platformParam.getCenterId());
        t809Manager.sendToMainByPlateId(t809Message, platformParam.getId());
    }


    /**
     * 下发从链路视频信息查询
     *
     * @param message
     */
    public void downSearchMsg(T809Message message, T809PlatformParam platformParam) {
        // Parsed outside the try, so conversion errors reach the caller.
        BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
        try {
            T809Message t809Message=null;
            switch (info.getDataType()) {
                // Only this data type is forwarded to the device; any other data type is dropped
                // without a log entry.
                case 39170:
                    VideoInfo realVideoFileListReq = JSON.parseObject(JSON.toJSONString(info.getData()), VideoInfo.class);
                    feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                break;
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.error("T809-视频信息查询-异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * Sets module as the data of the passed info, so the caller's info loses its old data. MsgUtil
     * then builds the message for the given message id and center id.
     */
    public T809Message getT809Vehicle(MainModule module, Integer msgId, BranchVehicleInfo info, Integer centerId) {
        info.setData(module);
        return msgUtil.getT809Message(msgId, centerId, info);
    }


}
