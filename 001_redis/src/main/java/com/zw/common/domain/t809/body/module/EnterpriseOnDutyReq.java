/*
 * Holds the enterprise, the person on duty and the info id, length and content; infoLength is not
 * derived from infoContent.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Enterprise on-duty request (0x9305).
 */
@Data
public class EnterpriseOnDutyReq implements Serializable {
    private String enterprise;
    private String gangman;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
}
