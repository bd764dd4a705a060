/*
 * Holds an info id, the media description, the file server's type, host, port and credentials, and
 * the list of files to fetch from that server.
 */
package com.zw.common.domain.t809.body.module;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Attachments of a warning (0x1404, 0x1C01, 0x1C02, 0x1421): where to fetch them and the files.
 */
@Data
public class WarnMsgFilelistAck implements Serializable {
    private String infoId;
    private MediaInfo mediaInfo;
    private Integer serverType;
    private String server;
    private Integer port;
    private String userName;
    private String password;
    private List<FileInfo> fileInfos;

    /**
     * Identifies the media on the device by its number, a time, a serial number, a count and a
     * reserve value.
     */
    @Data
    public static class MediaInfo implements Serializable {
        private String deviceNumber;
        private String time;
        private Integer serialNumber;
        private Integer count;
        private Integer reserve;
    }

    /**
     * One attachment: its name, type and format codes, MD5 digest, size, and the URL to fetch it
     * from.
     */
    @Data
    public static class FileInfo implements Serializable {
        private String fileName;
        private Integer fileType;
        private Integer fileFormat;
        private String md5;
        private Integer fileSize;
        private String fileUrl;
    }
}
