/*
 * Carries only the result code; Lombok generates accessors, equals and hashCode.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * Slave-link connect answer (0x9002).
 */
@Data
public class BranchConnectionAck implements T809MsgBody {
    private Integer result;
}
