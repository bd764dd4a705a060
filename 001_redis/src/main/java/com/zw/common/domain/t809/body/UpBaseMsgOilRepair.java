package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Basic information of a 1603 platform (0x1300).
 */
@Data
public class UpBaseMsgOilRepair implements T809MsgBody {
    private String companyId;
    private Integer dataType;
    /**
     * Declared Object, so any payload class fits and readers must check it.
     */
    private Object data;
}
