package com.zw.common.domain.t809.body.module;

import com.zw.common.domain.t808.adas.AlarmSign;

import lombok.Data;

/**
 * Request for a warning's attachments (0x9404).
 */
@Data
public class WarnMsgFilelistReq extends MainModule {
    /**
     * Null until set; the alarm's identity is held entirely in this AlarmSign.
     */
    private AlarmSign alarmSign;
}
