/*
 * Encodes vehicle exchange message bodies for the oil repair link: an external vehicle id with
 * length argument 13, the plate, a color byte, a 2-byte data type, then a module preceded by its
 * 4-byte length. toBody assigns the module field from the parsed MainVehicleInfo, fills a scratch
 * buffer through setModule and copies it behind the length. setModule picks the layout from the
 * data type and reuses setGps for both single and batch positions. The color byte is written even
 * when the plate is empty.
 */
package com.zw.eureka809.protocol.coder.encode.body.oilRepair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleReq;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.domain.t809.body.module.oilSupplement.AutoReportOperatKiloment;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.StringUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnUpExgMsgByOilRepair extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnUpExgMsgByOilRepair.class);

    private MainVehicleInfo mainVehicleInfo;

    private Object module;

    private T809PlatformParam t809PlatformParam;

    public EnUpExgMsgByOilRepair(T809Message t809Message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(t809Message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // A JSON round trip maps the generic body onto MainVehicleInfo by property name, and every
        // later step reads only this copy.
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" + JSON.toJSONString(t809Message));
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf out = Unpooled.buffer();                                           //809消息体
        out.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getExternalVehicleId(), 13));
        out.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        // The platform's protocol type selects how the platform color code maps to the protocol
        // color byte.
        out.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
        out.writeShort(mainVehicleInfo.getDataType());
        this.module = mainVehicleInfo.getData();
        // Scratch buffer for the module: it starts empty, so after setModule its writer index is
        // the module length, e.g. 40 for data type 4619 (a 4-byte datalen plus 36 bytes).
        ByteBuf mb = Unpooled.buffer();
        this.setModule(mb);
        out.writeInt(mb.writerIndex());
        out.writeBytes(mb);
        // Released once its bytes have been copied; only out goes back to the caller.
        ReferenceCountUtil.release(mb);
        return out;
    }

    private void setModule(ByteBuf out) {
        if (module == null) return;
        // Any other data type writes nothing, just like a null module, and yields a length of 0.
        switch (mainVehicleInfo.getDataType()) {
            //注册
            case 4609:
                // Registration record whose length arguments add up to 17+11+11+20+6+6+13+6+7+12+4
                // = 113 bytes.
                UpRegister register = JSON.parseObject(JSONObject.toJSONString(module), UpRegister.class);
                out.writeBytes(CoderUtil.GBKStringToBytesByLen(register.getVin(), 17));
                // The platform id comes from the platform settings, not from the registration
                // data.
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getProducerId(), 11));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalModelType(), 20));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getProvinceId(), 6));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getCityId(), 6));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getCompanyId(), 13));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getSubCompanyId(), 6));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalId(), 7));
                out.writeBytes(CoderUtil.GBKStringToBytesByLen(StringUtil.getStringByLen(register.getTerminalSimcode(), 12), 12));
                out.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getLineNo(), 4));
                break;
            //实时gps
            case 4610:
                T809GpsInfo t809GpsInfo = JSON.parseObject(JSONObject.toJSONString(module), T809GpsInfo.class);
                setGps(t809GpsInfo.getGps(), out);
                break;
            //多条GPS
            case 4611:
                ReGpsInfo reGpsInfo = JSON.parseObject(JSONObject.toJSONString(module), ReGpsInfo.class);
                // The count byte is taken from gnssCnt as given, not from the list size, so the
                // two must agree; the list must also be non-null for the loop.
                out.writeByte(reGpsInfo.getGnssCnt());
                List<VehicleGps> gpsList = reGpsInfo.getGpsList();
                for (VehicleGps gps : gpsList) {
                    setGps(gps, out);
                }
                break;

            case 4617:
                ExchangeVehicleReq exchangeVehicleReq = JSON.parseObject(JSONObject.toJSONString(module), ExchangeVehicleReq.class);
                // Two 8-byte values, 16 bytes of module in all.
                out.writeLong(exchangeVehicleReq.getStartTime());
                out.writeLong(exchangeVehicleReq.getEndTime());
                break;

            case 4619://自动上报运营里程
                AutoReportOperatKiloment operatKiloment = JSON.parseObject(JSONObject.toJSONString(module), AutoReportOperatKiloment.class);
                // The declared data length 36 matches the fields that follow: 8+4+4+8+4+4+4 bytes.
                out.writeInt(36);//datalen
                out.writeLong(operatKiloment.getStartTime());//开始时间
                out.writeInt(operatKiloment.getStartLon());//开始经度
                out.writeInt(operatKiloment.getStartLat());//开始纬度
                out.writeLong(operatKiloment.getEndTime());//结束时间
                out.writeInt(operatKiloment.getEndLon());//结束经度
                out.writeInt(operatKiloment.getEndLat());//结束纬度
                out.writeInt(operatKiloment.getOreratemil());//运营里程
                break;
        }
    }


    /**
     * Writes one 27-byte position record: encrypt flag 1, year 2, month to second 5, longitude and
     * latitude 4 each, three shorts 6, state 4 and a last byte 1. A batch of 3 positions therefore
     * adds 81 bytes after the count byte.
     */
    private void setGps(VehicleGps vehicleGps, ByteBuf out) {
        //加密标识
        out.writeByte(vehicleGps.getExcrypt());
        out.writeShort(vehicleGps.getYear());
        out.writeByte(vehicleGps.getMonth());
        out.writeByte(vehicleGps.getDay());
        out.writeByte(vehicleGps.getHour());
        out.writeByte(vehicleGps.getMinute());
        out.writeByte(vehicleGps.getSecond());
        // Longitude, latitude and state are narrowed with intValue, so any fraction is dropped and
        // only 32 bits are written.
        out.writeInt(vehicleGps.getLon().intValue());
        out.writeInt(vehicleGps.getLat().intValue());
        out.writeShort(vehicleGps.getVec1());
        out.writeShort(vehicleGps.getDirection());
        out.writeShort(vehicleGps.getAltitude());
        out.writeInt(vehicleGps.getState().intValue());
        out.writeByte(vehicleGps.getUpDown());
    }
}
