/*
 * Holds the person on duty, the info id being answered and the answer content as plain fields.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Enterprise on-duty answer (0x1305).
 */
@Data
public class EnterpriseOnDutyAck implements Serializable {
    private String dutyman;
    private Integer infoId;
    private String infoContent;
}
