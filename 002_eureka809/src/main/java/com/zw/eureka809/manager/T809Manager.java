/*
 * Tracks the T809 platforms this service forwards data to and drives their main and branch links.
 * platFormMap holds a T809PlatForm per platform id; it is filled lazily from T809SettingDao, and
 * the static CLIENT_IDS_MAP resolves an incoming host and center id to that platform id. A typical
 * main-link cycle runs startT809Server, then startT809Main (which opens a Netty client through
 * startT809Client), then mainLogin and loginSuccess as the peer answers, and finally stopT809Main.
 * Outbound T809 messages go through sendToMainByPlateId or sendToBranchByPlateId. Each status
 * change is written to the DAO and pushed through the Feign client as a notification message.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.domain.instruct.DeviceInstruct;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t809.PlatformStatusInfoVto;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.common.domain.t809.body.MainBreak;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.executor.TCPClientExecutor;
import com.zw.common.paasenum.MessageSendTypeEnum;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.common.ApplicationEntity;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.config.SlaveConfig;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.domain.ReUpGpsInfo;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.handle.kafka.PlatformMessageHandle;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;
import com.zw.eureka809.kafka.ConsumerThread;
import com.zw.eureka809.protocol.coder.factory.T809ClientHandler;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.EmailUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton, so platFormMap and the Caffeine cache are shared by every caller;
 * CLIENT_IDS_MAP is static and shared even across instances.
 */
@Component
public class T809Manager extends Manager {

    private static final Logger log = LoggerFactory.getLogger(T809Manager.class);

    @Autowired
    private KafkaProducerQueue producerQueue;
    @Autowired
    private PlatformMessageHandle handle;

    /**
     * Platform state keyed by platform id. putT809PlatformParam and the start/stop methods put
     * entries here, and closeT809Server removes them. A missing key makes getT809PlatFormByPlatId
     * reload from the database.
     */
    private Map<String, T809PlatForm> platFormMap = new ConcurrentHashMap<>();
    /**
     * Maps a channel's remote address string to its platform id. It is built in init with at most
     * 200 entries, and an entry expires after 30 minutes without access.
     */
    private LoadingCache<String, String> channelToPlatFormMap;


    /**
     * Resolves platforms for incoming links. Keys take one of three forms: "ip:centerId" for the
     * main ip, "branchIp:centerId" for each configured branch ip, or the bare centerId as a
     * wildcard. Every value is a platform id.
     */
    private static Map<String, String> CLIENT_IDS_MAP = new ConcurrentHashMap<>();
    public static Map<String, Integer> SEND_TO_MESSAGE_STATUS = new ConcurrentHashMap<>();


    /**
     * Returns the live map, not a copy, so callers that change it change this manager's state.
     */
    public Map<String, T809PlatForm> getPlatFormMap() {
        return this.platFormMap;
    }

    @Autowired
    private EmailUtil emailUtil;
    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private MainLinkHandler mainLinkHandler;

    @Autowired
    private SystemCache systemCache;

    @Autowired
    private FeginClient feginClient;

    @Autowired
    private T809ClientMessageHandler clientMessageHandler;

    @Autowired
    private T809SettingDao t809SettingDao;

    @Autowired
    private SlaveConfig slaveConfig;
    @Autowired
    private KafkaConfig kafkaConfig;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    private ReUpGpsInfoManager reUpGpsInfoManager;

    /**
     * Returns true when the platform is unknown, has no branch channel, or has branch status 0.
     * Per the comment below, true means the caller should use the direct slave path; false is
     * returned only while a branch channel exists and its status is non-zero.
     */
    public boolean checkSlaveStatus(String host, Integer centerId) {
        synchronized (String.valueOf(centerId)) {
            String plateId = this.getPlatIdByHostAndCenterId(host, centerId);
            T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
            if (Objects.isNull(t809PlatForm) || Objects.isNull(t809PlatForm.getBranchChannel())) {
                return true;
            }
            //如果从链路为未连接状态则走直链从
            if (t809PlatForm.getPlatformParam().getBranchStatus() == 0) {
                return true;
            }
            return false;
        }
    }


    /**
     * Drops the channel's remote-address entry from channelToPlatFormMap. A null channel or null
     * address is ignored.
     */
    public void removeSlaveLink(Channel channel) {
        if (Objects.isNull(channel) || Objects.isNull(channel.remoteAddress())) {
            return;
        }
        this.removeChannel(channel.remoteAddress().toString());
    }


    /**
     * Sends buffered re-upload GPS data for one platform as 0x1200 messages, one message per
     * buffered entry.
     */
    public void toQueueT809UpEexMsgHistoryLocation(String plateId) {
        try {
            Long lastTime = this.reUpGpsInfoManager.getLastTimeByPlateId(plateId);
            // Throttles to one pass per 3 seconds. For example, last time 10000 ms and now 12500
            // ms gives (2500)/1000 = 2, which is less than 3, so the method returns.
            if ((System.currentTimeMillis() - lastTime) / 1000 < 3) {
                return;
            }
            T809PlatForm platForm = this.getT809PlatFormByPlatId(plateId);
            if (Objects.isNull(platForm)) {
                return;
            }
            // The buffer is cleared right after it is read and before the empty check. Each batch
            // is consumed once, even if building a message below fails.
            Map<String, ReUpGpsInfo> infoMap = reUpGpsInfoManager.getReInfo(plateId);
            reUpGpsInfoManager.clear(plateId);

            if (Objects.isNull(infoMap) || infoMap.keySet().isEmpty()) {
                return;
            }
            // Each entry has its own try/catch, so one bad entry is logged and the rest are still
            // sent.
            infoMap.keySet().stream().forEach(infoId -> {
                try {
                    ReUpGpsInfo reUpGpsInfo = infoMap.get(infoId);
                    ReGpsInfo reGpsInfo = reUpGpsInfo.getGpsInfoList();
                    if (Objects.isNull(reGpsInfo)) {
                        return;
                    }
                    MainVehicleInfo vehicleInfo = new MainVehicleInfo();
                    vehicleInfo.setVehicleNo(reUpGpsInfo.getVehicleNo());
                    vehicleInfo.setVehicleColor(reUpGpsInfo.getVehicleColor());
                    vehicleInfo.setDataType(reUpGpsInfo.getDataType());
                    // Body length is 1 plus a per-point size. For the 2019 protocol a point costs
                    // 50 plus its own data length; otherwise it costs 36. For example, two 2019
                    // points with 10 bytes of data each give 1+60+60=121, while two older-protocol
                    // points give 1+36+36=73.
                    Integer dataLength = 1;
                    for (VehicleGps gps : reGpsInfo.getGpsList()) {
                        if (T809ConstantUtil.get2019ProtocolType(platForm.getPlatformParam().getProtocolType())) {
                            dataLength += (50 + gps.getDataLength());
                        } else {
                            dataLength += 36;
                        }
                    }
                    vehicleInfo.setDataLength(dataLength);
                    // The GPS info is serialized and parsed again, so the body carries a fastjson
                    // JSONObject rather than the ReGpsInfo object.
                    vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(reGpsInfo)));

                    // 0x1200 主链路动态信息交换消息
                    T809Message t809Message = msgUtil.getT809Message(4608, vehicleInfo);
                    // The platform id is set on the head so the queued message carries the
                    // platform it belongs to.
                    t809Message.getMsgHead().setPlatId(plateId);
                    T809MessageQueue.sendMsg(t809Message);
                } catch (Exception ex1) {
                    log.error("组装补传809消息异常:{}", ex1.getMessage(), ex1);
                }
            });
        } catch (Exception ex) {
            log.error("组装补传809消息异常:{}", ex.getMessage(), ex);
        }

    }

    /**
     * Returns null for a blank id or an unknown platform. Otherwise it returns the live param
     * object held in platFormMap.
     */
    public T809PlatformParam getT809PlatformParamByPlateId(String plateId) {
        if (StringUtils.isBlank(plateId)) {
            return null;
        }
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            return null;
        }
        return t809PlatForm.getPlatformParam();
    }


    /**
     * Resets one platform to "server open, links down": server status 1, every main and branch
     * field 0, and the connect-request flag cleared so startT809Main can start again. It then
     * records the open state in the database and pushes a status message. Any exception is logged
     * and not thrown.
     */
    public void startT809Server(String platId) {
        try {
            T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
            if (platForm == null) {
                return;
            }
            T809PlatformParam param = platForm.getPlatformParam();
            param.setServerStatus(1);
            param.setMainStatus(0);
            param.setMainClient(0);
            param.setBranchServer(0);
            param.setBranchStatus(0);
            platForm.setMainConnectReq(false);
            this.platFormMap.put(platId, platForm);
            t809SettingDao.updateOpenService(platId);
            this.feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * Cache-first lookup that returns null for a blank id. On a miss, it loads the matching params
     * from the DAO and registers each one through putT809PlatformParam, which also rebuilds the
     * CLIENT_IDS_MAP keys. It then reads the map again. A DAO exception gives null.
     */
    public T809PlatForm getT809PlatFormByPlatId(String platId) {
        if (StringUtils.isBlank(platId)) {
            return null;
        }
        T809PlatForm t809PlatForm = this.platFormMap.get(platId);
        if (t809PlatForm != null) {
            return t809PlatForm;
        }
        List<T809PlatformParam> platformParamList = null;
        try {
            platformParamList = t809SettingDao.getPlatFrom(platId, null);
        } catch (Exception e) {

            return null;
        }

        for (T809PlatformParam param : platformParamList) {
            this.putT809PlatformParam(param);
        }
        return this.platFormMap.get(platId);
    }

    /**
     * Shuts one platform down: closes both channels, drops the bare centerId key and stops
     * forwarding.
     */
    public void closeT809Server(String platId) {
        try {
            try {
                // A failed status update in the database is ignored on purpose, so the channels
                // are still closed.
                t809SettingDao.updateAllStatus(platId);
            } catch (Exception ignored) {
            }
            T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
            if (Objects.isNull(platForm)) {
                return;
            }
            if (platForm.getMainClient() != null) {
                platForm.getMainClient().close();
            }
            if (platForm.getBranchChannel() != null) {
                platForm.getBranchChannel().close();
            }
            if (Objects.nonNull(platForm.getPlatformParam())) {
                // Only the bare centerId key is removed here; the "host:centerId" keys stay until
                // putT809PlatformParam runs again for this id.
                CLIENT_IDS_MAP.remove(String.valueOf(platForm.getPlatformParam().getCenterId()));
            }
        } catch (Exception ex) {
            log.error("关闭服务[{}]异常:{}", platId, ex.getMessage(), ex);
        } finally {
            //关闭发送809数据
            PublicVariable.closeT809SendStatus(platId);
            platFormMap.remove(platId);
            this.feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        }
    }

    /**
     * Starts a new Kafka consumer thread that feeds this platform's outbound data to
     * PlatformMessageHandle.
     */
    public void openT809KafkaThread(String plateId, int centerId, Boolean isInitLocationCount) {

        try {
            //判断缓存中的消息数量,如果未发送的消息超过500条,先不发送kafka
            if (T809MessageQueue.getQueueNewCount(plateId) > 500) {
                return;
            }
            // Sending is switched off first, and the caller's thread then blocks for 3 seconds
            // before the new consumer is created.
            PublicVariable.closeT809SendStatus(plateId);
            TimeUnit.SECONDS.sleep(3L);
            if (isInitLocationCount) {
                //初始化位置数据计数
                SystemCache.initLoncationCount(plateId);
            }
            // The name embeds platform id, center id and a timestamp, so each start registers a
            // new name with the executor pool.
            String runnableName = "GET_KAFKA_T809_" + plateId + "_" + centerId + "_" + DateTimeUtil.getNowTimeToyymmddhhmmss();
            ConsumerThread consumerThread = new ConsumerThread(kafkaConfig, plateId, handle, runnableName);
            f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName, consumerThread);
            log.info("开启线程{},开始获取kafka消费数据", runnableName);

        } catch (Exception ex) {
            log.error("开启809({})发送消息信息异常:{}", plateId, ex.getMessage(), ex);
        }

    }

    public T809PlatformParam getPlatformParamByHostAndCenterId(String host, Integer centerId) {
        return this.getT809PlatformParamByPlateId(this.getPlatIdByHostAndCenterId(host, centerId));
    }


    /**
     * Tries the exact "host:centerId" key first and falls back to the bare centerId key. For
     * example, host h1 and centerId 7 look up "h1:7", then "7". If neither exists the result is
     * "", which getT809PlatFormByPlatId treats as blank and answers with null.
     */
    public String getPlatIdByHostAndCenterId(String host, Integer centerId) {
        String key = host + ":" + centerId;
        return CLIENT_IDS_MAP.getOrDefault(key, CLIENT_IDS_MAP.getOrDefault(String.valueOf(centerId), ""));
    }

    /**
     * Records the newly connected main channel under status 11. Because updateMainStatus sends a
     * link-down notice for any status other than 10 and 1, this state is reported as not
     * connected.
     */
    public void mainLogin(String plateId, Channel channel) {
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            return;
        }
        t809PlatForm.setMainClient(channel);
        t809PlatForm.getPlatformParam().setMainStatus(11);
        this.platFormMap.put(plateId, t809PlatForm);
        //发送消息到管理端
        this.updateMainStatus(t809PlatForm.getPlatformParam(), 11, false);
        this.feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(plateId));
    }

    /**
     * Marks the main link logged in: status 1, client flag 1, the peer's verify code and the link
     * time. Status 1 is the only value that isMainNotAllowSendMsgStatus accepts for sending.
     */
    public void loginSuccess(String plateId, Channel channel, Integer verifyCode) {
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            return;
        }
        t809PlatForm.getPlatformParam().setVerifyCode(verifyCode);
        t809PlatForm.getPlatformParam().setMainStatus(1);
        t809PlatForm.getPlatformParam().setMainClient(1);
        t809PlatForm.setMainClient(channel);
        t809PlatForm.setLastLinkMainTime(System.currentTimeMillis());
        this.platFormMap.put(plateId, t809PlatForm);
        this.updateMainStatus(t809PlatForm.getPlatformParam(), 1, false);
    }

    /**
     * Wraps a link status (link type 1 main, 2 branch; status 1 up, 0 down) in a T808Message. It
     * uses msg id 49161 on both the desc and the head, a fixed monitor id, and the TO_FLINK send
     * type, then sends it through the Feign client.
     */
    public void noticPlatformStatusInfo(T809PlatformParam platformInfo, int linkType, int linkStatus) {
        PlatformStatusInfoVto statusVto = new PlatformStatusInfoVto();
        statusVto.setLinkStatus(linkStatus);
        statusVto.setLinkType(linkType);//1主链路 2从链路
        statusVto.setPlatformId(platformInfo.getId());
        statusVto.setPlatformName(platformInfo.getPlatformName());
        MsgDesc desc = new MsgDesc();
        desc.setMonitorId("jtt_809_link_status_temp_monitor_id");
        desc.setT809PlatId(platformInfo.getId());
        desc.setSendType(MessageSendTypeEnum.TO_FLINK.value);
        desc.setMsgID(49161);
        Message message = new Message();
        T808Message t808Message = new T808Message();
        t808Message.setMsgBody(statusVto);
        T808MsgHead msgHead = new T808MsgHead();
        msgHead.setMsgID(49161);
        t808Message.setMsgHead(msgHead);
        message.setDesc(desc);
        message.setData(t808Message);
        this.feginClient.sendMessage(message);
    }


    /**
     * synchronized, and guarded by mainConnectReq, so repeated calls start at most one connect
     * attempt. Only stopT809Main, startT809Server or putT809PlatformParam clear that flag again.
     */
    public synchronized void startT809Main(String plateId) {
        try {
            T809PlatForm param = this.getT809PlatFormByPlatId(plateId);
            if (Objects.isNull(param) || param.isMainConnectReq()) {
                return;
            }
            T809PlatformParam platformParam = param.getPlatformParam();
            // A closeMainTime of 0 means checkSendMainMsg sees an old close time. If the client
            // flag were 2, the 60-second grace window would already be over.
            param.setCloseMainTime(0L);
            platformParam.setMainStatus(10);
            platformParam.setMainClient(1);
            //标记主链路已发起连接请求
            param.setMainConnectReq(true);
            platformParam.setBranchServer(1);

            this.platFormMap.put(plateId, param);
            // Status 10 is persisted without a notification, since updateMainStatus skips
            // notifying for 10.
            this.updateMainStatus(platformParam, platformParam.getMainStatus(), false);
            t809SettingDao.updateMainClientStatus(plateId, 1);
            //判断是否允许建立主链路
            if (isAllowMainLink(plateId)) {
                startT809Client(platformParam);
            }
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }

    }

    /**
     * Sends a logout over the main link and then resets the main state. The logout goes out before
     * the finally block changes any flags, so it still passes the main-link send checks while the
     * link is logged in.
     */
    public void stopT809Main(String plateId) {
        T809PlatForm param = null;
        T809PlatformParam plate = null;
        try {
            //关闭809发送数据
            PublicVariable.closeT809SendStatus(plateId);
            param = this.getT809PlatFormByPlatId(plateId);
            if (Objects.isNull(param)) {
                return;
            }
            // Stored in seconds, because checkSendMainMsg compares it against
            // currentTimeMillis()/1000 for its 60-second window.
            param.setCloseMainTime(System.currentTimeMillis() / 1000);

            plate = param.getPlatformParam();
            this.t809UpDisconnectReq(plate);
        } catch (Exception ex) {
            log.error("停止809异常:{}", ex.getMessage(), ex);
        } finally {
            if (Objects.nonNull(plate)) {
                // Client flag 2 is kept only when the platform has no main channel object. When a
                // channel exists, it is overwritten with 0 just below, and both links are
                // persisted as down.
                plate.setMainClient(2);
            }
            if (Objects.nonNull(param)) {
                if (Objects.nonNull(param.getMainClient())) {
                    plate.setMainStatus(0);
                    plate.setMainClient(0);
                    try {
                        this.updateBranchStatus(plate, 0);
                        this.updateMainStatus(plate, 0, true);
                    } catch (Exception ignored) {
                    }
                }
            }
            if (Objects.nonNull(param)) {
                // Clearing the connect-request flag lets a later startT809Main open the main link
                // again.
                param.setMainConnectReq(false);
                param.setPlatformParam(plate);
                this.platFormMap.put(plateId, param);
            }

        }
    }


    /**
     * Persists a main-link status and notifies: nothing for 10, link up for 1, link down for any
     * other value. With status 0 and the flag set, the client flag is also reset in the database.
     * Errors, including a null status, are logged and not thrown.
     */
    public void updateMainStatus(T809PlatformParam platformParam, Integer status, boolean isUpdateMainClient) {
        try {
            if (status == 0 && isUpdateMainClient) {
                t809SettingDao.updateMainClientStatus(platformParam.getId(), 0);
            }
            switch (status) {
                case 10:
                    break;
                case 1:
                    noticPlatformStatusInfo(platformParam, 1, 1);
                    break;
                default:
                    noticPlatformStatusInfo(platformParam, 1, 0);
                    break;
            }
            t809SettingDao.updateMainStatus(platformParam.getId(), status);
        } catch (Exception e) {
            log.error("{}-{}:修改主链路信息异常:{}", platformParam.getId(), status, e.getMessage(), e);
        }
    }

    /**
     * Persists the branch status and reports it as link type 2. Objects.equals makes only 1 count
     * as up, so null or any other value is reported as down.
     */
    public void updateBranchStatus(T809PlatformParam platformParam, Integer status) {
        try {
            t809SettingDao.updateBranchStatus(platformParam.getId(), status);
            if (Objects.equals(status, 1)) {
                noticPlatformStatusInfo(platformParam, 2, 1);
            } else {
                noticPlatformStatusInfo(platformParam, 2, 0);
            }

        } catch (Exception e) {
            log.error("{}-{}:修改从链路信息异常:{}", platformParam.getId(), status, e.getMessage(), e);
        }
    }

    /**
     * Decides whether startT809Main may connect. A closed server (status 0) closes the whole
     * platform and answers false, and client flag 0 answers false. Statuses 0 and 6 to 10 reset
     * the verify code and allow a connect; 2 to 5 block it. Status 11 closes and forgets the
     * half-open channel first, then allows a connect. Any other status is refused.
     */
    public boolean isAllowMainLink(String plateId) {
        T809PlatForm param = this.getT809PlatFormByPlatId(plateId);
        if (param == null) {
            return false;
        }
        T809PlatformParam plate = param.getPlatformParam();
        if (plate.getServerStatus() == 0) {
            this.closeT809Server(plateId);
            return false;
        }
        if (plate.getMainClient() == 0) {
            return false;
        }

        switch (plate.getMainStatus()) {
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                plate.setVerifyCode(0);
                return true;
            case 2:
            case 3:
            case 4:
            case 5:
                return false;
            case 11:
                if (Objects.nonNull(param.getMainClient())) {
                    param.getMainClient().close();
                    param.setMainClient(null);
                }
                return true;
        }
        return false;
    }

    /**
     * The logout carries the configured user name and password and goes through
     * sendToMainByPlateId. It is dropped when the main link fails those checks.
     */
    private void t809UpDisconnectReq(T809PlatformParam platformParam) {
        MainLogout logout = new MainLogout();
        logout.setUserID(platformParam.getUserName());
        logout.setPassword(platformParam.getPassword());
        // 0x1003 主链路注销请求
        this.sendToMainByPlateId(msgUtil.getT809Message(4099, platformParam.getCenterId(), logout), platformParam.getId());
    }

    /**
     * This notice goes out on the branch channel, not the main one, and is written whenever a
     * branch channel exists.
     */
    public void t809UpDisconnectInform(T809PlatformParam plate, Integer reasonCode) {
        MainBreak mainBreak = new MainBreak();
        mainBreak.setErrorCode(reasonCode);
        // 0x1007 主链路断开通知
        this.sendToBranchByPlateId(msgUtil.getT809Message(4103, plate.getCenterId(), mainBreak), plate.getId());
    }


    /**
     * Keyed by the param's id, so it replaces any existing entry for that platform.
     */
    public void updateT809PlatformInfo(T809PlatForm info) {
        this.platFormMap.put(info.getPlatformParam().getId(), info);

    }


    public void putT809PlatformParam(T809PlatformParam platformParam) {
        //释放之前的无用资源
        CLIENT_IDS_MAP.keySet().stream().forEach(key -> {
            String platId = CLIENT_IDS_MAP.getOrDefault(key, "");
            if (Objects.equals(platId, platformParam.getId())) {
                CLIENT_IDS_MAP.remove(key);
            }
        });
        // Always creates a fresh T809PlatForm, so the new entry starts without main or branch
        // channels and with the connect-request flag off.
        T809PlatForm platForm = new T809PlatForm();
        platForm.setPlatformParam(platformParam);
        platForm.setMainConnectReq(false);
        this.platFormMap.put(platformParam.getId(), platForm);
        CLIENT_IDS_MAP.put(platformParam.getIp() + ":" + platformParam.getCenterId(), platformParam.getId());
        if (!platformParam.isPranchIpParam()) {
            CLIENT_IDS_MAP.put(String.valueOf(platformParam.getCenterId()), platformParam.getId());
        } else {
            if (platformParam.getIpBranch().contains("0.0.0.0")) {
                CLIENT_IDS_MAP.put(String.valueOf(platformParam.getCenterId()), platformParam.getId());
            } else {
                Arrays.stream(platformParam.getIpBranch().split("#")).forEach(branchIp -> {
                    CLIENT_IDS_MAP.put(branchIp + ":" + platformParam.getCenterId(), platformParam.getId());
                });
            }

        }
    }

    /**
     * Binds an incoming branch connection to the platform resolved from its host and center id.
     * Any previous branch channel is closed before it is replaced, so one platform keeps a single
     * branch channel. An unresolved host leaves the channel unbound.
     */
    public void setBranchChannel(Channel branchChannel, Integer centerId) {
        String host = MsgUtil.getDomainNameByChannel(branchChannel);
        String plateId = this.getPlatIdByHostAndCenterId(host, centerId);
        T809PlatForm platform = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(platform)) {
            return;
        }
        this.setPlateChannel(branchChannel, plateId);
        if (platform.getBranchChannel() != null) {
            platform.getBranchChannel().close();
        }
        platform.setBranchChannel(branchChannel);
    }

    @Override
    public void cacheUselessClear() {

    }

    private String createExpensiveGraph(String key) {
        return "";
    }

    @Autowired
    private void init() throws Exception {
        //加载缓存
        channelToPlatFormMap = Caffeine.newBuilder()
                              .maximumSize(200)
                              .expireAfterAccess(30,TimeUnit.MINUTES)
                              .recordStats()
                              .build(key->this.createExpensiveGraph(key));

    }

    /**
     * Opens the outbound main-link TCP client to the platform's ip and port. The ApplicationEntity
     * handed to the handler describes the local slave endpoint: the 2019 port for the 2019
     * protocol, otherwise the 2013 port. A failed start is only logged, and mainConnectReq stays
     * true.
     */
    public synchronized void startT809Client(T809PlatformParam param) {
        T809Manager manager = this;
        ApplicationEntity entity = new ApplicationEntity();
        entity.setHost(this.slaveConfig.getHost());
        entity.setPort(this.slaveConfig.getPort2013());
        if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
            entity.setPort(this.slaveConfig.getPort2019());
        }
        entity.setCenterId(param.getCenterId());
        entity.setPlateId(param.getId());
        entity.setProtocolType(param.getProtocolType());

        // Runs once for each new channel, so every connection gets fresh encoder, decoder and
        // handler instances.
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // The encoder and decoder receive this manager and mode 1, and the decoder also
                // gets the platform's protocol type. The idle handler fires an all-idle event
                // after 50 seconds with no read or write.
                channel.pipeline()
                        .addLast(new T809DataEncoder(manager, 1, systemCache))
                        .addLast(new T809DataDecoder(manager, 1, param.getProtocolType()))
                        .addLast("idleStateHandler", new IdleStateHandler(0, 0, 50))
                        .addLast(new T809ClientHandler()
                                .setT809ServerEntity(entity)
                                .setClientMessageHandler(clientMessageHandler, mainLinkHandler)
                        );
            }
        };

        try {
            TCPClientExecutor executor = new TCPClientExecutor();
            executor.start(param.getIp(), param.getPort(), channelInitializer, "");

        } catch (Exception e) {

            log.error("客户端启动失败", e);
        }

    }


    /**
     * The key is remoteAddress().toString(), the same form that removeSlaveLink and
     * getPlateIdByChannel use.
     */
    public void setPlateChannel(Channel channel, String plateId) {
        String key = channel.remoteAddress().toString();
        channelToPlatFormMap.put(key,plateId);
    }

    /**
     * Reads through asMap, so a missing address returns "" without calling the loader and without
     * adding an entry.
     */
    public String getPlateIdByChannel(String channelRemoteAddress) {

        return channelToPlatFormMap.asMap().getOrDefault(channelRemoteAddress,"");
    }


    /**
     * Sends a T809 message on the main link when both checks pass. True only means the message was
     * handed to writeAndFlush, not that the peer received it.
     */
    public boolean sendToMainByPlateId(T809Message message, String platId) {
        if (!this.checkSendMainMsg(platId, message.getMsgHead().getMsgID())) {
            return false;
        }
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (this.isMainNotAllowSendMsgStatus(platForm)) {
            return false;
        }
        platForm.getMainClient().writeAndFlush(message);
        return true;
    }

    /**
     * Returns true, meaning do not send, when the platform or channel is missing, the server is
     * closed, the status is not 1, or the channel is inactive or not writable. Any exception also
     * returns true.
     */
    public boolean isMainNotAllowSendMsgStatus(T809PlatForm platForm) {
        try {
            if (Objects.isNull(platForm)) {
                return true;
            }
            //809服务器关闭
            if (platForm.getPlatformParam().getServerStatus() == 0) {
                return true;
            }
            //如果主链路不是已经登录成功的状态
            if (platForm.getPlatformParam().getMainStatus() != 1) {
                return true;
            }
            Channel client = platForm.getMainClient();
            //如果主链路连接客户端为null
            if (Objects.isNull(client)) {
                return true;
            }
            //如果连接不活跃
            if (!client.isActive()) {
                return true;
            }
            //如果消息缓存区已满
            if (!client.isWritable()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return true;
        } finally {
            //如果809服务已关闭或主链路未登录成功,则关闭主链路连接
            if (Objects.nonNull(platForm) && Objects.nonNull(platForm.getMainClient())) {
                if (platForm.getPlatformParam().getServerStatus() == 0 || platForm.getPlatformParam().getMainStatus() != 1) {
                    platForm.getMainClient().close();
                }
            }
        }
    }

    /**
     * Applies the same state check, then the rules for a main link that stopT809Main is closing
     * (client flag 2).
     */
    public boolean checkSendMainMsg(String platId, Integer msgId) {
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (this.isMainNotAllowSendMsgStatus(platForm)) {
            return false;
        }
        //如果主链路是主动断开链接状态
        Channel mainClient = platForm.getMainClient();

        T809PlatformParam platformParam = platForm.getPlatformParam();
        //主链路主动断开
        if (platformParam.getMainClient() == 2) {
            Long nowTime = System.currentTimeMillis() / 1000;
            //已经超过一分钟,则直接关闭
            if ((nowTime - platForm.getCloseMainTime()) >= 60) {
                mainClient.close();
                return false;
            }
            // 只放行链路管理类消息
            switch (msgId) {
                case 4097:
                case 4099:
                case 4101:
                case 4103:
                case 36871:
                case 36872:
                    return true;
                default:
                    return false;
            }

        }
        return true;
    }

    /**
     * The raw-byte overload skips checkSendMainMsg. A null or inactive channel drops the bytes
     * silently, and no result is returned.
     */
    public void sendToMainByPlateId(byte[] message, String platId) {
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (platForm == null) {
            return;
        }
        Channel mainClient = platForm.getMainClient();
        // Raw bytes are written only while the channel is active, and an active channel that is
        // not logged in is closed.
        if (mainClient != null && mainClient.isActive()) {
            if (platForm.getPlatformParam().getMainStatus() != 1) {
                mainClient.close();
                return;
            }
            mainClient.writeAndFlush(message);
        }
    }


    /**
     * No status check is made for the branch link; the message is written whenever a branch
     * channel exists.
     */
    public void sendToBranchByPlateId(T809Message message, String platId) {
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (platForm == null) {
            return;
        }
        Channel channel = platForm.getBranchChannel();
        if (channel != null) {
            channel.writeAndFlush(message);
        }
    }


    /**
     * Sends the close notice only while the branch channel is active, then always clears the
     * branch and pushes the status. An alert mail follows only when both the server and the main
     * link are still up, so an intended shutdown does not send mail.
     */
    public void closeBranch(String plateId) {
        T809PlatForm platForm = this.getT809PlatFormByPlatId(plateId);
        if (platForm == null) {
            return;
        }
        Integer centerId = platForm.getPlatformParam().getCenterId();
        if (platForm.getBranchChannel() != null && platForm.getBranchChannel().isActive()) {
            BranchClose branchClose = new BranchClose();
            branchClose.setReasonCode(0);
            // 0x1008 下级平台主动关闭链路通知
            T809Message t809Message = msgUtil.getT809Message(4104, centerId, branchClose);
            this.sendToBranchByPlateId(t809Message, plateId);
        }
        this.cleanBranchChannel(plateId);
        this.feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(plateId));
        if (platForm.getPlatformParam().getServerStatus() == 0 || platForm.getPlatformParam().getMainStatus() == 0) {
            return;
        }
        this.emailUtil.sendEmail("T809从链路异常断开", "T809从链路IP:" + platForm.getPlatformParam().getIp() + "<br/>" + "平台接入码:" + centerId);
    }

    /**
     * The branch status is persisted and notified only when a channel existed. The in-memory
     * status is reset to 0 in every case.
     */
    private void cleanBranchChannel(String plateId) {
        T809PlatForm param = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(param)) {
            return;
        }
        if (Objects.nonNull(param.getBranchChannel())) {
            this.removeSlaveLink(param.getBranchChannel());
            param.getBranchChannel().close();
            updateBranchStatus(param.getPlatformParam(), 0);
        }
        param.setBranchChannel(null);
        param.getPlatformParam().setBranchStatus(0);
        this.platFormMap.put(plateId, param);
    }

    public void removeChannel(String remoteAddress) {
        this.channelToPlatFormMap.invalidate(remoteAddress);
    }


    /**
     * Records an outbound (encoded) message with isUp 1.
     */
    public void saveEncodeInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original) {
        this.saveInstruct(head, dataType, platform, original, 1);
    }

    /**
     * Records an inbound (decoded) message with isUp 0.
     */
    public void saveDecodeInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original) {
        this.saveInstruct(head, dataType, platform, original, 0);
    }

    /**
     * Publishes a DeviceInstruct record for one message to the instruct queue. When the platform
     * is known, its center id replaces the one from the head. Any exception is swallowed, so
     * recording failures never reach the encode or decode caller.
     */
    public void saveInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original, int isUp) {
        try {
            DeviceInstruct instruct = new DeviceInstruct();
            instruct.setMsgId(head.getMsgID());
            instruct.setOnlineNum(String.valueOf(head.getMsgGNSSCenterId()));
            instruct.setMsgSn(head.getMsgSN());
            if (Objects.nonNull(platform)) {
                instruct.setProtocol(platform.getProtocolType());
                instruct.setPlatformName(platform.getPlatformName());
                instruct.setPlatformId(platform.getId());
                instruct.setOnlineNum(String.valueOf(platform.getCenterId()));
            }
            instruct.setSourceType(1);
            instruct.setDataType(dataType);
            instruct.setIsUp(isUp);
            instruct.setInstruct(original);
            this.producerQueue.sendToInstruct(instruct);
        } catch (Exception ex) {

        }
    }


}
