/*
 * Decodes an inbound vehicle-exchange body from a Netty ByteBuf into a BranchVehicleInfo. The
 * constructor reads the fixed vehicle fields in wire order. setModule then consumes the payload
 * chosen by the data type just read. getMsgBody returns the filled object.
 */
package com.zw.eureka809.protocol.coder.decode.body.oilRepair;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

public class DeUpExgMsgByOilRepair implements T809DeCodeBody {

    private BranchVehicleInfo vehicleInfo;
    private T809PlatformParam platformParam;

    /**
     * Reads strictly in wire order: a 13-byte ASCII external id, a GBK plate of VEHICLE_NO_LENGTH
     * bytes, one color byte, a short data type and an int data length. setModule must run last
     * because it reads from where these fields stop.
     */
    public DeUpExgMsgByOilRepair(ByteBuf in, T809PlatformParam platformParam) {
        vehicleInfo = new BranchVehicleInfo();
        vehicleInfo.setExternalVehicleId(CoderUtil.getASCIIString(in, 13));
        vehicleInfo.setVehicleNo(CoderUtil.getGBKString(in, CoderUtil.VEHICLE_NO_LENGTH));
        // 8bit uint
        int color = CoderUtil.getByte(in);
        // The wire color code is mapped through the platform's protocol type, so the same byte can
        // yield different platform colors under different protocols.
        vehicleInfo.setVehicleColor(VehicleColorUtil.t809ColorToPlatColor(platformParam.getProtocolType(), color));
        vehicleInfo.setDataType(CoderUtil.getShort(in));
        vehicleInfo.setDataLength(CoderUtil.getInt(in));
        this.platformParam = platformParam;
        setModule(in);
    }

    /**
     * 设置数据体
     */
    private void setModule(ByteBuf in) {
        ExchangeVehicleAck vehicleAck = null;
        // Only data type 0x9209 consumes a further byte, stored as the ack result. Every other
        // type gets an empty MainModule and reads nothing more from the buffer.
        switch (vehicleInfo.getDataType()) {
            case 0x9209:
                vehicleAck = new ExchangeVehicleAck();
                vehicleAck.setResult(CoderUtil.getByte(in));
                vehicleInfo.setData(vehicleAck);
                break;
            default: {
                vehicleInfo.setData(new MainModule());
            }
        }
    }


    @Override
    public T809MsgBody getMsgBody() {
        return vehicleInfo;
    }
}
