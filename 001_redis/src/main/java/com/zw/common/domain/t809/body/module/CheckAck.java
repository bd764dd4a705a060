/*
 * Holds the checked object's type and id, the info id, the responder and phone, the source data
 * type and serial being answered, and the content.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

import lombok.Data;

/**
 * Answer to a platform check (0x1301).
 */
@Data
public class CheckAck implements Serializable {
    private Integer objectType;
    private String objectId;
    private Integer infoId;
    private String responder;
    private String responderTel;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private String infoContent;
}
