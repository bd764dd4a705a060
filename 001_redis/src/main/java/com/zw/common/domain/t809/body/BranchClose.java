package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Link close notice with its reason (0x1008).
 */
@Data
public class BranchClose implements T809MsgBody {
    /**
     * Boxed, so a missing reason is null, not 0.
     */
    private Integer reasonCode;
}
