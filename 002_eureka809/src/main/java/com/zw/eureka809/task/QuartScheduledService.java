/*
 * Runs the periodic jobs that drive 809 forwarding for every platform in T809Manager's platform
 * map. Every 10 seconds each platform id goes to T809Manager for history queueing. Every 3 seconds
 * a SendMessageWorker is started for platforms with queued messages; SEND_TO_MESSAGE_STATUS set to
 * 1 marks a platform whose worker has been started, and such platforms are skipped. Every 15
 * seconds Kafka fetching is reopened for platforms idle 30 seconds or more, unless more than 500
 * messages are queued. Other jobs reconnect and report links every 30 seconds, email alerts for
 * silent platforms every two hours, and send location totals on a configured cron.
 */
package com.zw.eureka809.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.redis.RedisHelper;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.work.SendMessageWorker;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class QuartScheduledService {
    private Logger log = LoggerFactory.getLogger(QuartScheduledService.class);
    @Autowired
    public T809Manager t809Manager;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    public MsgUtil msgUtil;
    @Autowired
    private RedisHelper redisHelper;
    @Autowired
    private EmailUtil emailUtil;

    /**
     * 定时将历史位置数据放入发送队列
     */
    @Scheduled(fixedDelay = 10000)
    public void redisMonitorStatusByTimeWorker() {
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        for (String plateId : stringSet) {
            /**
             * 是否需要从缓存中拉取数据
             */
            t809Manager.toQueueT809UpEexMsgHistoryLocation(plateId);
        }
    }

    /**
     * 转发消息发送任务
     */
    @Scheduled(fixedDelay = 3000)
    public void overtimeToMessageWorker() {
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        for (String plateId : stringSet) {
            // A failure for one platform is logged and the loop continues, so the remaining
            // platforms still get a chance at a sender.
            try {
                this.createSendMessageThread(plateId);
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        }
    }

    /**
     * 定时打印各平台最后一次刷新kafka数据的时间，疑似异常时发送邮件
     */
    @Scheduled(cron = "0 0 0/2 * * *")
    public void printPlatformInfo() {
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        Long nowTime = System.currentTimeMillis() / 1000;
        for (String plateId : stringSet) {
            String message = "正常";
            T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
            if (platForm == null) {
                continue;
            }
            // Times are epoch seconds; a platform absent from the map defaults to now, giving a
            // difference of 0 and a normal report.
            Long lastGetKafkaTime = SystemCache.LAST_GET_KAFKA_MESSAGE_TIME_MAP.getOrDefault(plateId, nowTime);
            long timeDifference = nowTime - lastGetKafkaTime;
            // The alert names the platform by centre id when parameters exist, otherwise by the
            // platform id.
            String centerId = plateId;
            if (platForm.getPlatformParam() != null) {
                centerId = String.valueOf(platForm.getPlatformParam().getCenterId());
            }
            // The stored seconds are multiplied by 1000 back into milliseconds for formatting.
            String lastTime = DateTimeUtil.getTimsStampToyymmddhhmmss(lastGetKafkaTime * 1000);
            // For example, a last fetch at 1000 with now at 1400 gives 400, which is above 300, so
            // an email goes out and the log line marks the platform as suspect.
            if (timeDifference > 300) {
                message = "疑是异常";
                String errorMsg = "最后一次刷新kafka数据时间:" + lastTime + ",距当前时间相差:" + timeDifference;
                emailUtil.sendEmail("平台[" + centerId + "]转发数据疑是异常", errorMsg);
            }
            log.info("平台:{}（{}）;最后一次刷新kafka数据时间:{},距当前时间相差:{};{}",
                    plateId, centerId, lastTime, timeDifference, message);

        }
    }

    /**
     * Returns early when the platform is already marked 1, when its queue is empty, or when its
     * main link is unusable. Only after all three checks pass does it mark the platform and submit
     * a worker to the F3 executor pool.
     */
    public void createSendMessageThread(String plateId) {
        Integer status = T809Manager.SEND_TO_MESSAGE_STATUS.getOrDefault(plateId, 0);
        if (status == 1) {
            return;
        }
        int dataCount = T809MessageQueue.getQueueNewCount(plateId);
        if (dataCount < 1) {
            return;
        }
        T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
        if (this.checkMainClient(platForm)) {
            return;
        }
        // The platform is marked before submission, so later ticks of this job or of the Kafka job
        // see status 1 and do not submit another worker while it stays 1.
        T809Manager.SEND_TO_MESSAGE_STATUS.put(plateId, 1);
        // 线程名称
        final String runnableName = "SEND_MESSAGE_T809_" + plateId + "-" + DateTimeUtil.getNowTimeToyymmddhhmmss();
        //发送位置信息
        SendMessageWorker sendMessageWorker = new SendMessageWorker(t809Manager, plateId, runnableName);
        // The run name combines the platform id and the current time, so separate runs for one
        // platform can be told apart.
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName, sendMessageWorker);
        log.info("开启线程{},预计补传消费数据:{}", runnableName, dataCount);
    }

    /**
     * Returns true when the platform must be skipped. That happens if it is null, if its server
     * status is 0, if its main status is anything but 1, or if its main channel is missing,
     * inactive or not writable.
     */
    private boolean checkMainClient(T809PlatForm platForm) {
        if (platForm == null || platForm.getPlatformParam().getServerStatus() == 0 || platForm.getPlatformParam().getMainStatus() != 1) {
            return true;
        }
        Channel client = platForm.getMainClient();
        if (client == null || !client.isActive() || !client.isWritable()) {
            return true;
        }
        return false;
    }

    @Scheduled(fixedDelay = 30000)
    public void reconnectionMainLink() {
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        stringSet.stream().forEach(plateId -> {
            T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
            if (platForm == null) {
                return;
            }
            T809PlatformParam platformParam = platForm.getPlatformParam();
            // Only platforms that T809Manager allows to reconnect are restarted with their current
            // parameters.
            if (t809Manager.isAllowMainLink(platformParam.getId())) {
                log.info("[{}]({})客户端进行断线重连:{}",
                        platformParam.getIp(), platformParam.getCenterId(), platformParam.getId());
                // 重新加载
                t809Manager.startT809Client(platformParam);
            }
            // Independently of any reconnection, each link whose status is 1 is reported every 30
            // seconds, with argument 1 for main and 2 for branch, together with 9.
            if (platformParam.getMainStatus() == 1) {
                t809Manager.noticPlatformStatusInfo(platformParam, 1, 9);
            }
            if (platformParam.getBranchStatus() == 1) {
                t809Manager.noticPlatformStatusInfo(platformParam, 2, 9);
            }
        });
    }
    /**
     * 定时开启获取kafka消息的线程
     */
    @Scheduled(fixedDelay = 15000)
    public void overtimeKafkaWorker() {
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        Long nowTime = System.currentTimeMillis() / 1000;
        int index = 0;
        Integer queueCount = 0;
        for (String plateId : stringSet) {
            try {
                // A null platform or null parameters raises an exception here, which the catch
                // below logs before the loop moves to the next platform.
                T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
                T809PlatformParam platformParam = platForm.getPlatformParam();
                // 接入码
                int centerId = platformParam.getCenterId();
                /**
                 * 获取最后一次刷新时间
                 */
                Long lastGetKafkaTime = SystemCache.LAST_GET_KAFKA_MESSAGE_TIME_MAP.getOrDefault(plateId, nowTime);
                // 线程空闲时间超过30秒就处理
                long timeDifference = nowTime - lastGetKafkaTime;
                // For example, a last fetch at 970 with now at 1000 gives 30, so the platform
                // proceeds; a fetch at 980 gives 20, so it is skipped this round.
                if (timeDifference < 30) {
                    continue;
                }
                if (this.checkMainClient(platForm)) {
                    continue;
                }
                // When PublicVariable does not allow a new Kafka thread for this platform, the
                // platform is skipped and is not counted in index.
                if(!PublicVariable.checkStartKafkaMessageThread(plateId)) {
                    continue;
                }

                // index counts only platforms that passed every check and is used only to number
                // the backlog log line.
                index++;
                /**
                 * 判断缓存队列是否有待发送的消息
                 */
                queueCount = T809MessageQueue.getQueueNewCount(plateId);
                // Above 500 queued messages no new data is fetched. A sender is started to drain
                // the queue instead, and fetching can resume in a later round once the backlog is
                // 500 or less.
                if (queueCount > 500) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("第").append(index).append(";");
                    msg.append("平台:").append(plateId).append(";");
                    msg.append("接入码:").append(centerId).append(";");
                    msg.append("缓存数据:").append(queueCount).append("条数据，暂不进行获取新的数据");
                    log.info(msg.toString());
                    /**
                     * 尝试开启转发线程开始消费消息
                     */
                    this.createSendMessageThread(plateId);
                    continue;
                }
                /**
                 * 开启下一轮获取数据
                 */
                t809Manager.openT809KafkaThread(plateId, centerId, false);
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        }
    }

    /**
     * 发送位置信息统计数
     */
    @Scheduled(cron = "${scheduled.sxUpTotalSendBackMsg}")
    public void sendLocountCount() {
        // For each platform with a location counter, the report takes the count and beginTime from
        // its JSON entry and uses the current time in seconds as the end.
        Set<String> plateIds = SystemCache.LONCATION_COUNT_MAP.keySet();
        JSONObject json = null;
        T809PlatformParam param = null;
        for (String plateId : plateIds) {
            param = t809Manager.getT809PlatformParamByPlateId(plateId);
            if (param == null) continue;
            json = SystemCache.LONCATION_COUNT_MAP.get(plateId);
            TotalSendBreak totalSendBreak = new TotalSendBreak();
            totalSendBreak.setEndTime(System.currentTimeMillis() / 1000);
            totalSendBreak.setStartTime(json.getLong("beginTime"));
            totalSendBreak.setTotal(json.getInteger("count"));
            log.info("T809发送[{}][{}]位置信息统计:{}", param.getIp(), param.getCenterId(), JSON.toJSONString(totalSendBreak));
            T809Message message = null;
            // Platforms for which get2019ProtocolType is true get message 0x9101. Of the rest,
            // only protocol type 4 gets 0x1101, and any other type sends nothing.
            if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
                // 发送统计信息
                message = msgUtil.getT809Message(0x9101, param.getCenterId(), totalSendBreak);
            }
            // The continue keeps a message already built for those protocols from also passing
            // through the switch below.
            if (message != null) {
                this.t809Manager.sendToMainByPlateId(message, plateId);
                continue;
            }
            switch (param.getProtocolType()) {
                case 4:
                    message = msgUtil.getT809Message(0x1101, param.getCenterId(), totalSendBreak);
                    break;
            }
            if (message == null) {
                continue;
            }
            // 主链路发送
            this.t809Manager.sendToMainByPlateId(message, plateId);
        }
    }
}
