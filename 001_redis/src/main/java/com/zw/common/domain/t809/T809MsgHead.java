package com.zw.common.domain.t809;

import java.io.Serializable;

import lombok.Data;

/**
 * JT/T 809 message head; time is carried on the wire by the 2019 protocols only. serverIp and
 * platId say which platform the message belongs to and are not sent.
 */
@Data
public class T809MsgHead implements Serializable {
    private Integer msgLength;
    private Integer msgSN;
    private Integer msgID;
    private Integer msgGNSSCenterId;
    private byte[] versionFlag;
    /**
     * encryptFlag and encryptKey start at 0, while the other numeric fields start null.
     */
    private Integer encryptFlag = 0;
    private Long encryptKey = 0L;
    private Long time;
    private String serverIp;
    private String platId;

    /**
     * The only setter for encryptKey, because Lombok skips a setter whose name already exists; it
     * takes a primitive long, so it never sets null.
     */
    public void setEncryptKey(long encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getMsgIdHex() {
        // Four upper-case hex digits, e.g. 4097 gives 0x1001; the result is empty when msgID is
        // null.
        return msgID == null ? "" : String.format("0x%04X", msgID);
    }
}
