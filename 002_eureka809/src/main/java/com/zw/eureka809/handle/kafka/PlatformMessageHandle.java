/*
 * Forwards a platform message taken from Kafka to the matching superior platform over the T809
 * main link. handle converts the message data into a T809Message and looks up the platform by the
 * descriptor's platform id. It then stamps the platform's center id, IP and id into the message
 * head. Each message is then either queued in T809MessageQueue, sent straight to the platform's
 * main client, or, for location data that is too old, handed to ReUpGpsInfoManager for re-upload.
 */
package com.zw.eureka809.handle.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.manager.ReUpGpsInfoManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlatformMessageHandle {

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private ReUpGpsInfoManager reUpGpsInfoManager;

    public void handle(Message message) {
        MsgDesc msgDesc = message.getDesc();
        // The payload arrives as a generic object, so it is serialised to JSON and parsed back to
        // get a typed T809Message.
        T809Message t809Message = JSON.parseObject(JSON.toJSONString(message.getData()), T809Message.class);
        T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(msgDesc.getT809PlatId());
        // A missing platform, or one whose configured id differs from the requested id, drops the
        // message without queuing it.
        if (Objects.isNull(platForm) || !Objects.equals(platForm.getPlatformParam().getId(), msgDesc.getT809PlatId())) { //监控到kafka消息发送的平台已暂停服务
            return;
        }
        String plateId = platForm.getPlatformParam().getId();
        int centerId = platForm.getPlatformParam().getCenterId();
        String mainIp = platForm.getPlatformParam().getIp();

        // The head is filled before any branch, so queued messages carry the same center id, IP
        // and platform id as directly sent ones.
        t809Message.getMsgHead().setMsgGNSSCenterId(centerId);
        t809Message.getMsgHead().setServerIp(mainIp);
        t809Message.getMsgHead().setPlatId(plateId);

        if (t809Manager.isMainNotAllowSendMsgStatus(platForm)) { //加入队列，不直接发送主链路
            T809MessageQueue.sendMsg(t809Message);
            return;
        }
        // Before queuing, the platform's send status is closed through PublicVariable.
        if (!t809Manager.checkSendMainMsg(plateId, t809Message.getMsgHead().getMsgID())) { //是否应答过上级平台消息,否则添加到队列
            PublicVariable.closeT809SendStatus(plateId);
            T809MessageQueue.sendMsg(t809Message);
            return;
        }
        // locationHandle returns true whenever it has sent, queued or re-routed the message
        // itself, so only non-location messages reach the plain send below.
        if (locationHandle(t809Message, platForm, msgDesc)) return;
        platForm.getMainClient().writeAndFlush(t809Message);  //发送主链路
    }

    /**
     * 定位信息处理(消息0x1200,子业务0x1202)
     */
    private boolean locationHandle(T809Message t809Message, T809PlatForm platForm, MsgDesc msgDesc) {
        // 4608 is the 0x1200 message id named in the javadoc, and 4610 below is sub-type 0x1202.
        if (!Objects.equals(t809Message.getMsgHead().getMsgID(), 4608)) return false;
        MainVehicleInfo mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        if (!Objects.equals(mainVehicleInfo.getDataType(), 4610)) return false;
        String plateId = platForm.getPlatformParam().getId();
        //定位信息
        T809GpsInfo info = JSONObject.parseObject(JSONObject.toJSONString(mainVehicleInfo.getData()), T809GpsInfo.class);
        // Location data without a GPS block or location time skips the age check and goes on to
        // the normal send check.
        if (Objects.nonNull(info.getGps()) && StringUtils.isNotEmpty(info.getGps().getLocationTime())) {
            Long gpsTimeL = DateTimeUtil.convertToTimestamp(info.getGps().getLocationTime());//gps上报时间
            // For example, a location time that converts to a timestamp one unit before
            // getLastLinkMainTime is treated as stale and sent for re-upload instead of live
            // sending.
            if (gpsTimeL < platForm.getLastLinkMainTime()) { //上报过期定位信息，交给补报管理
                reUpGpsInfoManager.addGpsInfo(mainVehicleInfo, msgDesc.getT809PlatId(), msgUtil, platForm.getPlatformParam().getProtocolType());
                return true;
            }
        }
        if (!t809Manager.checkSendMainMsg(plateId, t809Message.getMsgHead().getMsgID())) { //是否应答过上级平台消息,否则添加到队列
            t809Message.getMsgHead().setPlatId(plateId);
            T809MessageQueue.sendMsg(t809Message);
            return true;
        }
        platForm.getMainClient().writeAndFlush(t809Message);  //发送主链路
        return true;
    }
}
