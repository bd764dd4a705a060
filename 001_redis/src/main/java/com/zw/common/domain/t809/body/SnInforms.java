package com.zw.common.domain.t809.body;

import java.io.Serializable;

import lombok.Data;

/**
 * Last serial of one data type.
 */
@Data
public class SnInforms implements Serializable {
    private Integer dataType;
    /**
     * One entry per data type; ManageMsgSnInform carries a list of them.
     */
    private Integer msgSn;
    private Long time;
}
