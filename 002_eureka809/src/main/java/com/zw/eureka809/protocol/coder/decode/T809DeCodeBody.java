/*
 * Common accessor for every decoded T809 message body.
 */
package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgBody;

public interface T809DeCodeBody {

    T809MsgBody getMsgBody();
}
