/*
 * Holds a terminal registration: platform, producer, terminal model, id, IMEI and SIM code, VIN,
 * province and city, company and sub-company ids and line number, all as strings.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * Vehicle registration (0x1201).
 */
@Data
public class UpRegister extends MainModule {
    private String platformId;
    private String producerId;
    private String terminalModelType;
    private String terminalId;
    private String imei;
    private String terminalSimcode;
    private String vin;
    private String provinceId;
    private String cityId;
    private String companyId;
    private String subCompanyId;
    private String lineNo;
}
