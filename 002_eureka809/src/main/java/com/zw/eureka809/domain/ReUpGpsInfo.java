/*
 * Collects GPS fixes for one vehicle and sends them as a batch of five. Each addGpsInfo call
 * appends a fix to gpsInfoList. The call that brings the count to five builds a 0x1200 message
 * through MsgUtil, stamps the platform id, queues it on T809MessageQueue and clears the list for
 * the next batch. The method is synchronized, so concurrent callers on one instance cannot
 * interleave an addition with the send.
 */
package com.zw.eureka809.domain;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.queue.T809MessageQueue;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class ReUpGpsInfo {

    private String externalVehicleId;
    private String vehicleNo;//车牌号
    private Integer vehicleColor;//车牌颜色
    private Integer dataType = 0x1203;//子业务
    private Integer dataLength = 1;//数据长度
    private Integer sum = 0;//累加校验和
    private ReGpsInfo gpsInfoList;//批量上传实时gps

    /**
     * The platform id and protocol type are used only by the call that completes a batch; earlier
     * calls just store the fix.
     */
    public synchronized void addGpsInfo(String t809PlatId, MsgUtil msgUtil, Integer protocolType, T809GpsInfo t809GpsInfo) {
        // 判断GPS个数是否>=5个
        if (gpsInfoList == null) {
            gpsInfoList = new ReGpsInfo();
            gpsInfoList.addVehicleGps(t809GpsInfo.getGps());
        } else {
            // The call that adds the fifth fix sends and resets the list, so this branch normally
            // sees one to four entries.
            if (gpsInfoList.getGnssCnt() <= 4) {
                gpsInfoList.addVehicleGps(t809GpsInfo.getGps());
                if (gpsInfoList.getGnssCnt() >= 5) {
                    // 发送消息
                    MainVehicleInfo info = new MainVehicleInfo();
                    /* 车牌号 */
                    info.setVehicleNo(vehicleNo);
                    /* 车牌颜色 */
                    info.setVehicleColor(vehicleColor);
                    /* 子业务 */
                    info.setDataType(0x1203);
                    /* 数据长度 */
                    Integer dataLength = 1;
                    // The length starts at 1 and grows per fix: by 36 for older protocols, and by
                    // 50 plus the fix's own data length for 2019 ones. Five fixes under an older
                    // protocol give 1 + 5 × 36 = 181.
                    for (VehicleGps gps : gpsInfoList.getGpsList()) {
                        if (T809ConstantUtil.get2019ProtocolType(protocolType)) {
                            dataLength += 36 + 14 + gps.getDataLength();
                        } else {
                            dataLength += 36;
                        }
                    }
                    info.setDataLength(dataLength);
                    // The list is serialised into a JSON object, so the message keeps its own copy
                    // after gpsInfoList is cleared below.
                    info.setData(JSON.parseObject(JSON.toJSONString(gpsInfoList)));
                    T809Message t809Message = msgUtil.getT809Message(0x1200, info);
                    t809Message.getMsgHead().setPlatId(t809PlatId);
                    T809MessageQueue.sendMsg(t809Message);
                    gpsInfoList = null;
                }
            } else {
                gpsInfoList = new ReGpsInfo();
                gpsInfoList.addVehicleGps(t809GpsInfo.getGps());
            }
        }
    }
}
