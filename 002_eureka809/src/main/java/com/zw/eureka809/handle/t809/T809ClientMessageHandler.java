/*
 * Processes every message received on a T809 main link channel. The platform is resolved from the
 * channel host and the head's center id. If the platform is missing, stopped or its main client is
 * off, the channel is closed; the same happens when the main client is paused and the message is
 * not a 0x1004 reply. Messages are then dispatched by id: most are forwarded to the platform side
 * through FeginClient, some also record a main-link close reason, and 0x9300 goes to the
 * slave-link handler. A successful login reply stores the link, sends a message sequence number
 * report on 2019 protocols, resends cached real-time data, and starts the main-link send thread.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * T809主链路消息处理类
 * 
 */
@Component
public class T809ClientMessageHandler {

	private static final Logger logger = LoggerFactory.getLogger(T809ClientMessageHandler.class);
	
	@Autowired
	private T809Manager t809Manager;  //信息管理者

	@Autowired
	private EmailUtil emailUtil;  //邮件工具类

	@Autowired
	private ExchangeManager exchangeManager;

	@Autowired
	private MsgUtil msgUtil;

	@Autowired
	SystemCache systemCache;

	@Autowired
	private MainLinkHandler mainLinkHandler;
	
	@Autowired
	private FeginClient feginClient;

	@Autowired
	private T809SlaveLinkMessageHandle t809SlaveLinkMessageHandle;  //主链路下级平台链路消息处理

	/**
	 * 消息处理
	 */
	public void handle(ChannelHandlerContext ctx,T809Message msg) {
		// Any exception is only logged here, so a bad message neither propagates nor closes the
		// channel.
		try {
			String host = MsgUtil.getDomainNameByChannel(ctx.channel());
			String linkAddress = ctx.channel().remoteAddress().toString();
			Integer msgId = msg.getMsgHead().getMsgID();
			Integer centerId = msg.getMsgHead().getMsgGNSSCenterId();
			logger.info("T809主链路[{}|{}]接收到消息({}):{}",linkAddress,centerId,String.format("0x%04X", msgId),JSON.toJSONString(msg));
			T809PlatformParam platformParam = t809Manager.getPlatformParamByHostAndCenterId(host,centerId); //平台信息
			// No bound platform, a stopped server or main client status 0 closes the channel before
			// any message is processed.
			if(platformParam == null || platformParam.getServerStatus() == 0 || platformParam.getMainClient() == 0) {
				logger.error("T809主链路[{}|{}]对应的平台已暂停服务",linkAddress,centerId);
				ctx.channel().close();
				return;
			}
			// A main client status of 2 means paused, and only message 4100 (0x1004) passes this
			// check.
			if(platformParam.getMainClient() == 2 && msgId != 4100) { //主服务暂停只处理注销应答(0x1004)
				logger.error("T809主链路[{}|{}]对应的平台主暂停",linkAddress,centerId);
				ctx.channel().close();
				return;
			}
			// Message ids not listed in this switch are accepted and ignored.
			switch (msgId) {
			case 4098:  //0x1002 主链路登录应答
				feginClient.sendMessage(msgUtil.getToPlateMsg(msg,platformParam.getId()));  //转发到平台端
				// The body is cast directly to LoginAck; a different body type throws
				// ClassCastException, which is caught and logged below.
				LoginAck ack = (LoginAck) msg.getMsgBody();
				loginAck(ack,platformParam,ctx);
				break;
			case 4100: //0x1004 主链路注销应答
				logger.info("T809主链路[{}|{}]上级平台应答主链路注销",linkAddress,centerId);
				mainLinkHandler.mainFailStatus(platformParam.getId(),0); //设置主链路关闭原因
				feginClient.sendMessage(msgUtil.getToPlateMsg(msg,platformParam.getId()));  //转发到平台端
				break;
			case 36871: //0x9007
				// The branch is closed before the message is forwarded.
				t809Manager.closeBranch(platformParam.getId());
				feginClient.sendMessage(msgUtil.getToPlateMsg(msg,platformParam.getId()));  //转发到平台端
				break;
			case 36872: //0x9008
				feginClient.sendMessage(msgUtil.getToPlateMsg(msg,platformParam.getId()));  //转发到平台端
				mainLinkHandler.mainFailStatus(platformParam.getId(), 9); //设置主链路关闭原因
				break;
			case 37376: //0x9200
				feginClient.sendMessage(msgUtil.getToPlateMsg(msg,platformParam.getId()));  //转发到平台端
				break;
			case 37632: //0x9300
				// 0x9300 is not forwarded here; the slave-link handler receives it together with
				// the platform parameters.
				t809SlaveLinkMessageHandle.downPltformMsg(msg,platformParam);
				break;
			case 37888: //0x9400
				feginClient.sendMessage(msgUtil.getToPlateMsg(msg,platformParam.getId()));  //转发到平台端
				break;
			default:
				break;
			}
		}catch (Exception e) {
			logger.error("主链路异常:{}",e.getMessage(),e);
		}
	}
	
	/**
	 * Builds a log line and maps the reply result to a main-link close reason: results 1 to 5
	 * record reasons 2 to 6, and 6, 255 or any other value record 7.
	 */
	private void loginAck(LoginAck ack, T809PlatformParam platformParam, ChannelHandlerContext ctx) throws Exception {
		Integer centerId = platformParam.getCenterId();
		String address = platformParam.getIp();
		StringBuilder loginMsg = new StringBuilder("T809应答主链路[").append(address).append("];平台接入码:[").append(centerId).append("];登录返回:");
		switch (ack.getResult()) {
			case 0:
			//登录成功,保存链路和校验码
				t809Manager.loginSuccess(platformParam.getId(),ctx.channel(),ack.getVerifyCode());
				loginMsg.append("登录成功");
				feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParam.getId()));  //通知平台端
				//上报平台间消息序列号通知消息
				upManageMsgSnInform(platformParam);
				//补发实时信息消息
				reDownGpsInfoReq(platformParam);
				//主链路登录成功,开启主链路信息发送线程
				t809Manager.openT809KafkaThread(platformParam.getId(),centerId,true);
				break;
			case 1:
				mainLinkHandler.mainFailStatus(platformParam.getId(),2); //设置主链路关闭原因
				loginMsg.append("IP地址不正确");
				break;
			case 2:
				mainLinkHandler.mainFailStatus(platformParam.getId(),3); //设置主链路关闭原因
				loginMsg.append("接入码不正确");
				break;
			case 3:
				mainLinkHandler.mainFailStatus(platformParam.getId(),4); //设置主链路关闭原因
				loginMsg.append("用户没有注册");
				break;
			case 4:
				mainLinkHandler.mainFailStatus(platformParam.getId(),5); //设置主链路关闭原因
				loginMsg.append("密码错误");
				break;
			case 5:
				mainLinkHandler.mainFailStatus(platformParam.getId(),6); //设置主链路关闭原因
				loginMsg.append("资源紧张，稍后在连接(已经占用)");
				break;
			case 6:
			case 255:
				mainLinkHandler.mainFailStatus(platformParam.getId(),7); //设置主链路关闭原因
				loginMsg.append("其他原因");
				break;
			default:
				mainLinkHandler.mainFailStatus(platformParam.getId(),7); //设置主链路关闭原因
				loginMsg.append("其他返回值:" + ack.getResult());
				break;
		}
		// Only results above zero send an email, so success (0) and any negative value do not.
		if (ack.getResult() > 0) {  //失败结果发送邮件
			emailUtil.sendEmail("T809主链路连接反馈结果", loginMsg.toString());
		}
		logger.error(loginMsg.toString(), address, centerId);
	}

	/**
	 * 上传平台间消息序列号通知消息
	 */
	private void upManageMsgSnInform(T809PlatformParam platformParam) {
		try {
			//判断平台协议是否为2019版本
			if (!T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())) return;
			// This call loads the platform's entries into the static T809_DATA_TYPE_MSG_SN_MAP
			// read on the next line; a null map there throws and is caught below.
			systemCache.getMsgSnsByplateId(platformParam.getId());  //获取上传消息序列号通知消息数据
			Map<Integer,JSONObject> msgSnMap = SystemCache.T809_DATA_TYPE_MSG_SN_MAP.get(platformParam.getId()); //获取上传消息序列号通知实体体
			ManageMsgSnInform manageMsgSnInform = new ManageMsgSnInform();
			manageMsgSnInform.setDateType(4355);
			// Each entry counts as 14 bytes, so three data types give a data length of 42 and a
			// series total of 3.
			manageMsgSnInform.setDataLength(14*msgSnMap.keySet().size());
			manageMsgSnInform.setSeriesTotal(msgSnMap.keySet().size());
			List<SnInforms> snInformsList = new ArrayList<>();
			SnInforms inform = null;
			JSONObject json = null;
			// Entries are sent in the map's key iteration order, one SnInforms per data type, each
			// built from that entry's time, msgSn and dataType.
			for(Integer dataType:msgSnMap.keySet()) {
				json = msgSnMap.get(dataType);
				inform = new SnInforms();
				inform.setTime(json.getLong("time"));
				inform.setMsgSn(json.getInteger("msgSn"));
				inform.setDataType(json.getInteger("dataType"));
				snInformsList.add(inform);
			}
			manageMsgSnInform.setInformsList(snInformsList);
			T809Message t809Message = msgUtil.getT809Message(4355,platformParam.getCenterId(),manageMsgSnInform);
			t809Manager.sendToMainByPlateId(t809Message, platformParam.getId());
		}catch (Exception ex) {
			logger.error("上传平台间消息序列号通知消息异常:{}",ex.getMessage(),ex);
		}
	}

	/**
	 * 补发实时信息消息请求
	 */
	private void reDownGpsInfoReq(T809PlatformParam platformParam) {
		try {
			//判断是否是有实时消息缓存，没有则不发
			if(!exchangeManager.isActive()) return;
			Map<String, ExchangeManagerInfo> infoMap = exchangeManager.getInfoMap();
			MainVehicleInfo vehicleInfo = null;
			T809Message t809Message = null;
			for(ExchangeManagerInfo info:infoMap.values()) {
				vehicleInfo = info.getInfo();
				// The whole ExchangeManagerInfo is converted to a JSONObject and becomes the
				// vehicle info data; each entry is then sent as a 4608 message.
				vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(info)));
				t809Message = msgUtil.getT809Message(4608, platformParam.getCenterId(),vehicleInfo);
				t809Manager.sendToMainByPlateId(t809Message, platformParam.getId());
			}
			// The cache is cleared only after every entry has been sent; an exception part way
			// through skips the clear and leaves all entries cached.
			exchangeManager.clear();  //清空待补发实时消息
		}catch (Exception ex) {
			logger.error("补发消息信息请求异常:{}",ex.getMessage());
		}

	}
}
