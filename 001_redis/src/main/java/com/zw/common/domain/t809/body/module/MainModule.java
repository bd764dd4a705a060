package com.zw.common.domain.t809.body.module;

import java.io.Serializable;

/**
 * Base of the modules carried in a vehicle message's data.
 */
public class MainModule implements Serializable {
}
