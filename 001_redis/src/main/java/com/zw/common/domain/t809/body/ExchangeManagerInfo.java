package com.zw.common.domain.t809.body;

import java.io.Serializable;

import lombok.Data;

/**
 * Vehicle whose exchange is kept for a resend after login.
 */
@Data
public class ExchangeManagerInfo implements Serializable {
    /**
     * Not a T809MsgBody itself; it only wraps one main-link vehicle message.
     */
    private MainVehicleInfo info;
}
