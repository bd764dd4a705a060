package com.zw.common.domain.t809.body.module;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Warning statistics of a period (0x1406): a count per warning type.
 */
@Data
public class WarnMsgStaticsAck implements Serializable {
    /**
     * One entry per warning type, where statics is the count of that type within the requested
     * period.
     */
    private List<StaticsInfo> list;

    @Data
    public static class StaticsInfo implements Serializable {
        private Integer warnType;
        private Integer statics;
    }
}
