package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Resend request for a data type's serials (0x1303 / 0x9303).
 */
@Data
public class PlatformMsgRetran implements T809MsgBody {
    private Integer retranDataType;
    /**
     * Stored as given; it is not checked against startSerial and endSerial.
     */
    private Integer serialTotal;
    private Integer startSerial;
    private Integer endSerial;
    private Long time;
}
