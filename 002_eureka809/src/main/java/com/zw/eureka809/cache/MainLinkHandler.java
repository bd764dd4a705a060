/*
 * Handles a superior platform's main link over Netty channels: failure cleanup, heartbeat replies
 * and login. Platform lookup and persistence are delegated to T809Manager. mainFailStatus clears
 * the platform's send-thread entries in PublicVariable, settles the stored main status, closes the
 * main client and saves the platform. heart and login first look up platform parameters by the
 * channel's host and center id, and close the channel when none match.
 */
package com.zw.eureka809.cache;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.common.ApplicationEntity;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>Description: [上级平台为主链路时的业务处理方法]</p>
 */
@Component
public class MainLinkHandler {

	private static final Logger log = LoggerFactory.getLogger(MainLinkHandler.class);

	@Autowired
	T809Manager t809Manager;
	
	@Autowired
	T809SettingDao t809SettingDao;
	
	@Autowired
	MsgUtil msgUtil;
	
	/**
	 * 描述：主链路处于失败状态 0 关闭所有
	 */
	public void mainFailStatus(String plateId,int status) throws Exception {
		// 关闭上报上级平台定位信息线程
		PublicVariable.closeT809SendStatus(plateId);
		
		// When no platform is cached for the id, the send-thread entries are already cleared but
		// nothing else changes.
		T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
		if( platForm == null) {
			return;
		}
		T809PlatformParam platformParam = platForm.getPlatformParam();
		
		// 如果不是主链路身份登录，状态只能是0 关闭或失败状态
		if(platformParam.getMainClient() != 1) {
			// A platform not logged in as main client records status 0, whatever the caller
			// passed.
			status = 0;
		}
		
		// Stored statuses 2 to 5 are left alone; any other value is replaced. For example, stored
		// 1 with caller status 0 becomes 0, while stored 3 stays 3.
		switch (platformParam.getMainStatus()) {
		case 2 :
		case 3 :
		case 4 :
		case 5 :
			break;
		default :
			platformParam.setMainStatus(status);
			break;
		}
		
		// 第一个0 禁止210    1  是开启210
        t809Manager.t809UpDisconnectInform(platForm.getPlatformParam(),1);
		
        // 是否需要更新为不是主链路
        boolean isUpdateMainClient = false;
        // 如果服务端不是开启状态 需要将主链路修改为否
		if( platformParam.getServerStatus() == 0 || platformParam.getMainClient() != 1) {
			// A closed server or a non-main client clears the flag in memory. isUpdateMainClient
			// then tells updateMainStatus to persist that change as well.
			platformParam.setMainClient(0);
			isUpdateMainClient = true;
		}
		
		// 更新主链路状态
		t809Manager.updateMainStatus(platformParam,status,isUpdateMainClient ) ;
		
		// 清理主链路校验码
		platformParam.setVerifyCode(0);
		
		// 关闭主链路服务
		if ( platForm.getMainClient() != null ) {
			// Nulling the reference after closing means a repeated call skips the close.
			platForm.getMainClient().close();
			platForm.setMainClient(null);
		}
		
		// 更新平台参数
		t809Manager.updateT809PlatformInfo(platForm);

	}
	
	/**
	 * 描述：心跳业务
	 */
	public void heart(Channel channel, Integer centerId) {
		String host = MsgUtil.getDomainNameByChannel(channel);
		// Only a channel whose host and center id match a known platform gets a 0x1005 reply; any
		// other peer is disconnected.
		T809PlatformParam param =  t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
		if ( param != null ) {
			T809Message t809Message = msgUtil.getT809Message(0x1005, centerId);
			channel.writeAndFlush(t809Message);
		}else {
			channel.close();
		}
	}
	
	
	/**
	  * 描述：主链路登录
	  */
    public synchronized void login(Channel channel, ApplicationEntity t809ServerEntity) {
		
		try {
			Integer centerId = t809ServerEntity.getCenterId();
			// 获取地址的
			String host = MsgUtil.getDomainNameByChannel(channel);
			// The remote address is used only in the log lines below.
			String linkAddress = channel.remoteAddress().toString();
			// 获取平台参数
			T809PlatformParam param =  t809Manager.getPlatformParamByHostAndCenterId( host,centerId);
			// Both checks run before any state changes, so a rejected connection leaves no channel
			// registration behind.
			if ( Objects.isNull(param) ) {
				log.error("主链路[{}],[{}]登录无平台信息", linkAddress, centerId);
				channel.close();
				return;
			}
			//判断身份是否能主链路登录
			if ( !t809Manager.isAllowMainLink(param.getId()) ) {
				log.error("主链路[{}],[{}]登录平台主链路未开启", linkAddress, centerId);
				channel.close();
				return;
			}
			//修改链接
			t809Manager.mainLogin(param.getId(), channel);
			// 平台唯一标志 放入到 channel 中
			t809Manager.setPlateChannel(channel, param.getId());
			
			// The channel is already registered with mainLogin and setPlateChannel by the time
			// this body is built. The body carries this server's own host and port plus the
			// platform's stored user name and password.
			T809Login login = new T809Login();
			login.setDownLinkIp(t809ServerEntity.getHost());
			login.setDownLinkPort(t809ServerEntity.getPort());
			login.setMsgGnsscenterid(centerId);
			login.setUserID(param.getUserName());
			login.setPassword(param.getPassword());
			
			
			// 获取应答消息
			channel.writeAndFlush(msgUtil.getT809Message(0x1001, centerId,login)); 
		} catch (Exception ex) {
			// Exceptions are logged and swallowed, so any registration done above stays in place.
			log.error("主链路登录异常:{}",ex.getMessage(),ex);
		}
		
	}
	
	
}
