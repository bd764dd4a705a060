package com.zw.common.domain.t809;

import java.io.Serializable;

/**
 * Marker of the bodies that a JT/T 809 message carries.
 */
public interface T809MsgBody extends Serializable {
}
