package com.zw.common.domain.instruct;

import java.io.Serializable;

import lombok.Data;

/**
 * One encoded or decoded 809 frame, logged to the instruct topic.
 */
@Data
public class DeviceInstruct implements Serializable {
    /**
     * Every field is boxed, so an unset one is null rather than 0, and readers must check it.
     */
    private Integer msgId;
    private Integer msgSn;
    private String onlineNum;
    private Integer protocol;
    private String platformName;
    private String platformId;
    private Integer sourceType;
    private Integer dataType;
    private Integer isUp;
    private String instruct;
    private Long time;
}
