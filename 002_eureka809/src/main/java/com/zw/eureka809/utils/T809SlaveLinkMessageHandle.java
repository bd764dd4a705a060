/*
 * Dispatches messages received on a T809 slave link: link connection requests,
 * platform-interaction messages, vehicle exchange messages and supervision control messages. Most
 * entry points first run checkLoseMsgSn. For the 2019 protocol only, it tracks the last serial per
 * platform and data type in SystemCache and asks the upper platform over the main link to resend
 * any gap. Messages are then forwarded to the local platform or device through the Feign client,
 * answered from cached data (driver info, electronic waybill, stored frames) through T809Manager's
 * main link, or only logged. downConnectReq answers the link handshake directly on the channel and
 * records the channel and branch status in T809Manager.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchConnectReq;
import com.zw.common.domain.t809.body.BranchConnectionAck;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.RegisterAck;
import com.zw.common.domain.t809.body.module.ReportDriverInfo;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.manager.T809MsgUpManager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * T809从链路消息处理
 **/
@Component
public class T809SlaveLinkMessageHandle {

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private FeginClient feginClient;

    /**
     * Holds the last seen serial per platform and data type for gap checks, and stored frames per
     * platform, data type and serial that are replayed on resend requests.
     */
    @Autowired
    private SystemCache systemCache;

    @Autowired
    private ExchangeManager exchangeManager;
    
    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLinkMessageHandle.class);

    /**
     * 下发从链路平台间交互消息
     *
     * @param message
     */
    public void downPltformMsg(T809Message message, T809PlatformParam param) {
        // The body is cast directly, so it must already be an ExchangeInfo. Unlike the vehicle
        // handlers there is no try block, so failures reach the caller.
        ExchangeInfo exchangeInfo = (ExchangeInfo) message.getMsgBody();
        // The gap check runs before dispatch, so even a resend request updates the stored serial
        // for its data type.
        checkLoseMsgSn(param, exchangeInfo.getDataType(), message.getMsgHead());
        String plateId = param.getId();
        switch (exchangeInfo.getDataType()) {
            case 37635:// 信息交换消息重发请求
                PlatformMsgRetran retransm = JSON.parseObject(JSONObject.toJSONString(exchangeInfo.getData()), PlatformMsgRetran.class);
                // Both ends are inclusive: a request for serials 6 to 8 replays three frames. If
                // start exceeds end, nothing is sent.
                for (int i = retransm.getStartSerial(); i <= retransm.getEndSerial(); i++) {
                	byte[] cachedFrame = systemCache.getPlateDataTypeMsgSn(plateId,retransm.getRetranDataType(),i);
                    // Serials with no stored frame are skipped silently, so the requester gets
                    // only what is still cached.
                    if (cachedFrame != null) {
                        t809Manager.sendToMainByPlateId(cachedFrame,plateId);
                    }
                }
                break;
            default:
                // Every other platform-interaction type is passed to the local platform unchanged.
                feginClient.sendMessage(msgUtil.getToPlateMsg(message,plateId));
                break;
        }
    }


    /**
     * 下发从链路车辆交换消息
     *
     * @param message
     */
    public void downExgMsg(T809Message message, T809PlatformParam platformParam) {
        BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
        int type = info.getDataType();
        checkLoseMsgSn(platformParam, info.getDataType(), message.getMsgHead());

        // The answer header is prepared up front for every type. It carries the incoming data type
        // and serial as its source so the reply can be matched to the request; the length stays 0
        // until a branch sets a body.
        MainVehicleInfo mainVehicleInfo=new MainVehicleInfo();
        mainVehicleInfo.setVehicleNo(info.getVehicleNo());
        mainVehicleInfo.setVehicleColor(info.getVehicleColor());
        mainVehicleInfo.setDataLength(0);
        mainVehicleInfo.setSourceDataType(info.getDataType());
        mainVehicleInfo.setSourceMsgSn(message.getMsgHead().getMsgSN());
        switch (type) {
            case 37377://终端注册
                // A registration answer is only logged. message is left unchanged, so the final
                // check below sends nothing up.
                RegisterAck registerAck = JSON.parseObject(JSON.toJSONString(info.getData()), RegisterAck.class);
                StringBuilder builder =new StringBuilder();
                builder.append("T809-{}-{}");
                builder.append("register msgSn:{} status:");
                // Results outside 0 to 3 leave the status text empty.
                switch (registerAck.getResult()) {
                    case 0:
                        builder.append("完成注册");
                        break;
                    case 1:
                        builder.append("审核通过，完成注册");
                        break;
                    case 2:
                        builder.append("信息错误，未完成注册");
                        break;
                    case 3:
                        builder.append("审核没通过，未完成注册");
                        break;
                    default:
                        break;
                }
                logger.info(builder.toString(), platformParam.getIp(),platformParam.getCenterId(),registerAck.getSourceMsgSn());
                break;
            // 转发给平台
            case 37379:
            case 37380:
            case 37384:
            case 37392:
            case 37393:
                // These types are only forwarded; message stays the incoming one, so nothing is
                // sent up afterwards.
                feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformParam.getId()));
                break;
            case 37381://同步终端时钟
                // The clock answer carries no body, so its length stays 0.
                mainVehicleInfo.setDataType(4613);
                message = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
                break;
            case 37382:
                mainVehicleInfo.setDataType(4614);
                // The request's data is copied unchanged into the answer.
                mainVehicleInfo.setData(info.getData());
                message = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
                break;
            case 37383:  //传输车载终端信息
                feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformParam.getId()));
                ExchangeVehicleAck vehicleAck = JSON.parseObject(JSONObject.toJSONString(info.getData()), ExchangeVehicleAck.class);
                // A result of 0 marks the exchange active. Any other result drops the stored
                // exchange entry keyed as vehicle number, hyphen, colour; for example, vehicle
                // number A with colour 2 gives key A-2.
                if (vehicleAck.getResult() == 0) {
                    exchangeManager.setActive(true);
                }else{
                    exchangeManager.removeExchangeInfo(info.getVehicleNo()+"-"+info.getVehicleColor());
                } 
                break;
            case 37386: //上报车辆驾驶员信息
                // flag defaults to 0, so on older protocols the cached driver info is used
                // whenever present; on 2019 the request's flag decides.
                int flag=0;
                if (T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())) {
                	ReportDriverInfo reportDriverInfo = JSONObject.parseObject(JSON.toJSONString(info.getData()), ReportDriverInfo.class);
                	flag=reportDriverInfo.getFlag();
            	}
				if (flag == 0) {
					T809DriverInfo t809DriverInfo = T809MsgUpManager.t809DriverInfoMap.get(info.getVehicleNo());
					if (null != t809DriverInfo) {
						mainVehicleInfo.setDataType(4618);
						// The length is 276 (258 plus 18) on older protocols and 290 on 2019. On
						// 2019 the source type and serial are also written into the cached driver
						// object itself.
						mainVehicleInfo.setDataLength(258 + 18);
						if (T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())) {
							mainVehicleInfo.setDataLength(290);
							t809DriverInfo.setSourceDataType(info.getDataType());
							t809DriverInfo.setSourceMsgSn(message.getMsgHead().getMsgSN());
						}
						mainVehicleInfo.setData(JSON.parseObject(JSON.toJSONString(t809DriverInfo)));
						message = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
						// This break leaves the switch with the built answer. Without cached info,
						// or with a non-zero flag, control falls through to forwarding the request
						// to the device.
						break;
					}
				}
				feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                break;
            case 37387://上报电子运单
                ElectronicWaybill electronicWaybill = T809MsgUpManager.electronicWaybillMap.get(info.getVehicleNo());
                if (Objects.nonNull(electronicWaybill)){
                    electronicWaybill.setSourceDataType(info.getDataType());
                    electronicWaybill.setSourceMsgSn(message.getMsgHead().getMsgSN());

                    mainVehicleInfo.setDataType(4619);
                    // The length is the waybill length plus 4, or plus 10 on 2019: a 100-byte
                    // waybill gives 104 or 110.
                    mainVehicleInfo.setDataLength(electronicWaybill.getEwaybillLength() +4);
                    mainVehicleInfo.setData(JSON.parseObject(JSON.toJSONString(electronicWaybill)));
                    if (T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())) {
                        mainVehicleInfo.setDataLength(electronicWaybill.getEwaybillLength() +10);
                    }
                    message = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
                    break;
                }
                // Reached only when no waybill is cached for this vehicle number.
                feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                break;
            case 37388:
                feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                break;
            default:
                // Unlisted data types are dropped: nothing is forwarded or answered.
                return;
        }
        
        // Only an answer built above (0x1200) goes up; a forwarded 0x9200 is not sent back.
        if(message==null || message.getMsgHead().getMsgID() != 4608)return;
        t809Manager.sendToMainByPlateId(message,platformParam.getId());
    }

    /**
     * 回复从链路连接请求
     *
     * @param message  message
     * @param channel  channel
     * @param centerId centerId
     */
    public void downConnectReq(T809Message message, Channel channel, Integer centerId) {
    	// The host taken from the channel, with the center id, selects the platform parameters;
    	// param must exist, since its id is dereferenced below.
    	String host=MsgUtil.getDomainNameByChannel(channel);
        BranchConnectReq connectReq = (BranchConnectReq) message.getMsgBody();
        //发送链路请求回复
        BranchConnectionAck connAck = new BranchConnectionAck();
        connAck.setResult(0);
        T809PlatformParam param=t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
        // Here the message id, not a data type, is the key for the serial gap check.
        checkLoseMsgSn(param, message.getMsgHead().getMsgID(), message.getMsgHead());
        t809Manager.getPlatformParamByHostAndCenterId(host, centerId).setBranchStatus(1);
        t809Manager.updateBranchStatus(param,1);
        // The same channel is registered twice: under the center id as the slave link and under
        // the platform id.
        t809Manager.setBranchChannel(channel,centerId); //设置从链路通道
        t809Manager.setPlateChannel(channel,param.getId()); //设置平台通道
        
        // The accept reply, always result 0, is written straight to the channel instead of through
        // the main link.
        channel.writeAndFlush(msgUtil.getT809Message(36866, centerId, connAck));

        //通知平台链路状态
        feginClient.sendMessage(msgUtil.getToPlateMsg(message,param.getId()));
        feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(param.getId()));
    }


    /**
     * 检查消息包序号是否丢包，丢包时请求补发
     *
     * @param param
     */
    public void checkLoseMsgSn(T809PlatformParam param, Integer dataType, T809MsgHead msgHead) {

        String plateId = param.getId();
        Integer centerId = param.getCenterId();
        // Gap tracking applies only to the 2019 protocol and a known data type; otherwise nothing
        // is recorded.
        if (!T809ConstantUtil.get2019ProtocolType(param.getProtocolType())||dataType == null) {
            return;
        }

        JSONObject msgSnJson = systemCache.getDataTypeMaxMsgSnNotSet(plateId,dataType);

        // The first serial seen for this platform and data type is only recorded; there is nothing
        // yet to compare against.
        if (msgSnJson == null) {
            systemCache.setDataTypeMsgSn(plateId,dataType,msgHead.getMsgSN(),msgHead.getTime());
            return;
        }

        Integer oldMsgSn = msgSnJson.getInteger("msgSn");
        // A gap exists when the stored serial is more than one behind. Stored 5 and incoming 9 ask
        // for 6 to 8, a total of 3. An equal, older or repeated serial asks for nothing.
        if (oldMsgSn < msgHead.getMsgSN() - 1) {
            //请求补包
            ExchangeInfo exchangeInfo = new ExchangeInfo();
            PlatformMsgRetran retran = new PlatformMsgRetran();//重传消息体
            // The time sent is the one stored with the last seen serial, not the time of the
            // current message.
            retran.setTime(msgSnJson.getLong("time"));
            retran.setRetranDataType(dataType);
            retran.setSerialTotal(msgHead.getMsgSN() - 1 - oldMsgSn);
            retran.setStartSerial(oldMsgSn + 1);
            retran.setEndSerial(msgHead.getMsgSN() - 1);
            // Wrapped as inner type 4867 with fixed length 19 inside outer message 4864, then sent
            // up the main link.
            exchangeInfo.setDataType(4867);
            exchangeInfo.setDataLength(19L);
            exchangeInfo.setData(JSON.parseObject(JSON.toJSONString(retran)));
            T809Message t809Message = msgUtil.getT809Message(4864, centerId, exchangeInfo);
            t809Manager.sendToMainByPlateId(t809Message,plateId);
        }

        // Recorded whether or not a gap was found, so the next check compares against this serial
        // and each gap is requested once.
        systemCache.setDataTypeMsgSn(plateId,dataType,msgHead.getMsgSN(),msgHead.getTime());
    }

    public void downCtrlMsg(T809Message t809Message,T809PlatformParam param) {
		try {
			BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()),
					BranchVehicleInfo.class);
			int type = info.getDataType();
			// Every control type gets the gap check and is then forwarded to the device; any
			// exception is logged, not rethrown.
			checkLoseMsgSn(param, type, t809Message.getMsgHead());
			feginClient.sendMessage(msgUtil.getToDeviceMessage(t809Message, param.getId()));
		} catch (Exception ex) {
			logger.error("T809-车辆监管交互消息-异常:{}", ex.getMessage(), ex);
		}

	}

}
