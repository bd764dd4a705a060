/*
 * Holds a data type, a length, a series total and a list of per-type serial entries; the list
 * stays null until set.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import java.util.List;

import lombok.Data;

/**
 * Serial number notice (0x1103 / 0x9103).
 */
@Data
public class ManageMsgSnInform implements T809MsgBody {
    private Integer dateType;
    private Integer dataLength;
    private Integer seriesTotal;
    private List<SnInforms> informsList;
}
