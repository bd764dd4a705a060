/*
 * Takes JSON messages posted to /receivef3/message and acts on each one according to its message
 * id. It looks up the platform configuration by the T809 platform id, decodes the data into one
 * T809Message, or into a list when the id is 81920, and stamps the platform's IP and centre id
 * into the message head. Link-control ids call T809Manager to start or stop servers and links; the
 * other ids forward messages to the main link. Exchange messages go to downExgMsg, which branches
 * on the body's data type and updates ExchangeManager or the static driver and waybill maps in
 * T809MsgUpManager. The reply is always "success", and any exception is only logged.
 */
package com.zw.eureka809.fegin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.AgingPwdUpData;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.manager.T809MsgUpManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 接收Fegin信息,根据消息类型分别处理
 **/
@RestController
@RequestMapping("/receivef3")
public class FeginT809Service{
	
	Logger log = LoggerFactory.getLogger(FeginT809Service.class);
	
	@Autowired
	private T809Manager t809Manager;
	@Autowired
	private ExchangeManager exchangeManager;
	
	@Autowired
	private MsgUtil msgUtil;

	@RequestMapping(value = "/message", method = RequestMethod.POST)
	public String revMessage(@RequestParam("msg") String msg) {
		// This parse runs before the try, so malformed JSON escapes the handler instead of being
		// logged.
		Message message = JSON.parseObject(msg,Message.class);
		T809Message t809Message = null;
		try {
			MsgDesc desc = message.getDesc();
			Integer msgId = desc.getMsgID();
			List<T809Message> t809MessageList = null;
			log.info("接收F3fegin信息:{}",message);

			//重新获取平台信息
			T809PlatForm t809PlatForm = t809Manager.getT809PlatFormByPlatId(desc.getT809PlatId());
			// An unknown platform id is logged and answered with "success"; nothing is sent.
			if(t809PlatForm == null){  //未找到配置信息
				log.error("未找到发送消息809-[{}]的配置信息",desc.getT809PlatId());
				return "success";
			}
			//批量消息的数据为消息列表
			if(msgId == 81920){
				// In a batch, each element keeps its own head, because the IP and centre id
				// stamping below applies only to single messages.
				t809MessageList = JSONArray.parseArray(JSON.toJSONString(message.getData()),T809Message.class);
			}else {
				t809Message = JSON.parseObject(JSON.toJSONString(message.getData()),T809Message.class);
				// The message head is overwritten with the configured IP and centre id, so the
				// forwarded message always carries the values from the looked-up platform.
				t809Message.getMsgHead().setServerIp(t809PlatForm.getPlatformParam().getIp());
				t809Message.getMsgHead().setMsgGNSSCenterId(t809PlatForm.getPlatformParam().getCenterId());
			}
			T809PlatformParam platformParam = t809PlatForm.getPlatformParam();
			// msgId is unboxed, so a null id throws and ends up in the catch. Ids that are not
			// listed fall through and do nothing.
			switch (msgId) {
				//从平台上线
				case 3075:
					t809Manager.startT809Server(desc.getT809PlatId());
					break;
				//从平台下线
				case 3331:
					t809Manager.closeT809Server(desc.getT809PlatId());
					break;
				//主链路登录
				case 4097:
					t809Manager.startT809Main(desc.getT809PlatId());
					break;
				//注销链路
				case 4099:
					t809Manager.stopT809Main(desc.getT809PlatId());
					break;
				//关闭链路
				case 4104:
					t809Manager.closeBranch(desc.getT809PlatId());
					break;
				//交换消息处理
				case 4608:
					downExgMsg(t809Message,t809Message.getMsgHead(),desc,platformParam);
					break;
				//直接转发至主链路
				case 4864:
				case 5120:
				case 5632:
				case 5889:
				case 7168:
				case 34310:
					t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
					break;
				//补充来源数据类型和流水号后转发
				case 5376:
				case 6144:
				case 6146:
				case 6400:
				case 6656:
				case 6912:
					// The body is rebuilt as MainVehicleInfo, so the source type and serial number
					// from desc can be added. A null serial becomes 0.
					MainVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()),MainVehicleInfo.class);
					info.setSourceDataType(desc.getSourceDataType());
					info.setSourceMsgSn(desc.getSourceMsgSn()==null ?0:desc.getSourceMsgSn());
					t809Message.setMsgBody(info);
					t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
					break;
				case 5888:   //更新平台授权码后转发
					AgingPwdUpData agingPwdUpData = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()),AgingPwdUpData.class);
					// Both codes are written onto the platform objects returned by fresh lookups,
					// before the message is forwarded.
					t809Manager.getT809PlatFormByPlatId(desc.getT809PlatId()).getPlatformParam().setAuthorizeCode1(agingPwdUpData.getAuthorizeCode1());
					t809Manager.getT809PlatFormByPlatId(desc.getT809PlatId()).getPlatformParam().setAuthorizeCode2(agingPwdUpData.getAuthorizeCode2());
					t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
					break;
				//批量转发
				case 81920:
					for(T809Message temp : t809MessageList){
						t809Manager.sendToMainByPlateId(temp,platformParam.getId());
					}
					break;
			}
			
		} catch (Exception e) {
			log.error("接收809Fegin异常:{}",e.getMessage(),e);
		}
		return "success";
	}

	//平台互联包处理
	private void downExgMsg(T809Message t809Message,T809MsgHead head,MsgDesc desc,T809PlatformParam platformParam) throws InterruptedException {
		// The body is round-tripped through JSON into MainVehicleInfo. A null dataType throws when
		// unboxed, and a type that is not listed does nothing.
		MainVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()),MainVehicleInfo.class);
		int type = info.getDataType();
		switch (type) {
	    	case 4611:  //补发历史定位信息
	    		reUpGpsInfo(head,desc);
	    		break;
			case 4615: //记录交换车辆信息并转发
				// The vehicle is recorded and the exchange manager is marked active before the
				// message is forwarded.
				exchangeManager.addExchangeInfo(info);
				exchangeManager.setActive(true);
				t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
				break;
			case 4616:
			case 4617:
				// The removal key is plate number, a dash and colour: vehicle "A123" with colour 2
				// gives "A123-2".
				exchangeManager.removeExchangeInfo(info.getVehicleNo()+"-"+info.getVehicleColor());   //移除缓存的交换车辆信息
				t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
				break;
            //直接转发
			case 4609:
			case 4613:
			case 4614:
			case 4672:
			case 4673:
			case 4674:
				t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
				break;
			//司机信息
			case 4618:
			case 4620:
				// The driver info is cached under the vehicle number and replaces any earlier
				// entry. The data length is 256, or 264 when the protocol type counts as 2019.
				// Here a null serial number is passed on as it is, not replaced with 0.
				T809MsgUpManager.t809DriverInfoMap.put(info.getVehicleNo(),JSON.parseObject(JSONObject.toJSONString(info.getData()), T809DriverInfo.class));
				info.setDataLength(256);
				if(T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())){info.setDataLength(264);}
	            info.setSourceDataType(desc.getSourceDataType());
	            info.setSourceMsgSn(desc.getSourceMsgSn());
	            t809Message.setMsgBody(info);
				t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
				break;
			//电子运单
			case 4619:
			case 4621:
				ElectronicWaybill electronicWaybill = JSON.parseObject(JSONObject.toJSONString(info.getData()),ElectronicWaybill.class);
				T809MsgUpManager.electronicWaybillMap.put(info.getVehicleNo(),electronicWaybill);
				// The declared length is the waybill length plus 4: a 100-byte waybill gives 104.
				info.setDataLength(electronicWaybill.getEwaybillLength()+4);
				info.setSourceDataType(desc.getSourceDataType());
				info.setSourceMsgSn(desc.getSourceMsgSn());
				t809Message.setMsgBody(info);
				t809Manager.sendToMainByPlateId(t809Message,platformParam.getId());
				break;
		}
	}

	//重新获取定位信息
	private void reUpGpsInfo(T809MsgHead head,MsgDesc desc){
		// Only the platform id from desc decides which history-location request is queued.
		t809Manager.toQueueT809UpEexMsgHistoryLocation(desc.getT809PlatId());
	}

}
