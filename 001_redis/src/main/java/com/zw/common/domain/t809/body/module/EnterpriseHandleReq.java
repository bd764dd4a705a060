/*
 * Holds the enterprise, the person responsible and their contacts, deadTime, a level and the info
 * id, length and content; nothing derives infoLength from infoContent.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Enterprise handling request (0x9306).
 */
@Data
public class EnterpriseHandleReq implements Serializable {
    private String enterprise;
    private String gangman;
    private String tel;
    private String email;
    private Long deadTime;
    private Integer level;
    private Integer infoId;
    private Integer infoLength;
    private String infoContent;
}
