/*
 * Decodes the body of a 2019 branch-link vehicle message. A shared helper first reads the head
 * into a BranchVehicleInfo, and setModule then picks the decoder for the data. The shared video
 * decoder is tried first, then the shared control decoder, and the switch over 2019 sub-types runs
 * only when both return null. An unknown type has its declared bytes skipped and gets an empty
 * MainModule, so the body is always given a data object.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.RegisterAck;
import com.zw.common.domain.t809.body.module.ReportDriverInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;

import io.netty.buffer.ByteBuf;

/**
 * 从链路车辆相关消息(2019版)解码：车牌号21、车牌颜色1、子业务类型2、后续数据长度4，再按子业务类型解数据体
 */
public class DeBranchVehicleInfo19 implements T809DeCodeBody {

    /**
     * Built in the constructor; getMsgBody returns this same object on every call.
     */
    private BranchVehicleInfo vehicleInfo;

    public DeBranchVehicleInfo19(ByteBuf in, T809PlatformParam platformParam) {
        // The head must be read first so that the buffer is positioned at the start of the data
        // when setModule runs.
        vehicleInfo = DeBranchVehicleInfo.getHead(in, platformParam);
        setModule(in);
    }

    /**
     * 设置数据体
     */
    private void setModule(ByteBuf in) {
        // 音视频、车辆单向监管数据体与2011版相同
        Object module = DeBranchVehicleInfo.getVideoModule(vehicleInfo.getDataType(), in);
        // The control decoder is asked only when the video decoder gives nothing for this
        // sub-type.
        if (module == null) {
            module = DeBranchVehicleInfo.getCtrlModule(vehicleInfo.getDataType(), in);
        }
        // A module from either shared decoder ends decoding here, and the switch below is skipped.
        if (module != null) {
            vehicleInfo.setData(module);
            return;
        }
        switch (vehicleInfo.getDataType()) {
            //上传车辆注册信息应答
            case 0x9201:
                // A 7-byte answer: source sub-type 2, source serial 4, result 1.
                RegisterAck registerAck = new RegisterAck();
                registerAck.setSourceDataType(CoderUtil.getShort(in));
                registerAck.setSourceMsgSn(CoderUtil.getInt(in));
                registerAck.setResult(CoderUtil.getByte(in));
                vehicleInfo.setData(registerAck);
                break;
            //交换车辆静态信息 / 补报车辆静态信息请求
            case 0x9204:
            case 0x9601:
                // The static-info text is read using the length declared in the head.
                vehicleInfo.setData(DeBranchVehicleInfo.getUpInfo(vehicleInfo.getDataLength(), in));
                break;
            //启动、结束车辆定位信息交换应答 / 申请交换指定车辆定位信息应答
            case 0x9207:
            case 0x9208:
            case 0x9209:
                // All three answers share the same 7-byte layout as the registration answer.
                ExchangeVehicleAck vehicleAck = new ExchangeVehicleAck();
                vehicleAck.setSourceDataType(CoderUtil.getShort(in));
                vehicleAck.setSourceMsgSn(CoderUtil.getInt(in));
                vehicleAck.setResult(CoderUtil.getByte(in));
                vehicleInfo.setData(vehicleAck);
                break;
            //上报车辆驾驶员身份识别信息请求
            case 0x920A:
                ReportDriverInfo reportDriverInfo = new ReportDriverInfo();
                // The request body is a single flag byte.
                reportDriverInfo.setFlag(CoderUtil.getByte(in));
                vehicleInfo.setData(reportDriverInfo);
                break;
            // An unknown type gets an empty module and its declared bytes are skipped.
            default:
                // The number of bytes skipped is what readableLength gives for the declared data
                // length, which keeps the reader past this body.
                in.skipBytes(DeBranchVehicleInfo.readableLength(in, vehicleInfo.getDataLength()));
                vehicleInfo.setData(new MainModule());
                break;
        }
    }

    @Override
    public T809MsgBody getMsgBody() {
        return vehicleInfo;
    }
}
