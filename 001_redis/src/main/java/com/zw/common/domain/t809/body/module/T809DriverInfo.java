/*
 * Holds the source data type and serial being answered, and the driver's name, id, licence,
 * organisation name and licence end time.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Driver of a vehicle (0x120A / 0x120C).
 */
@Data
public class T809DriverInfo extends MainModule {
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private String driverName;
    private String driverId;
    private String licence;
    private String orgName;
    private Long licenceEndTime;
}
