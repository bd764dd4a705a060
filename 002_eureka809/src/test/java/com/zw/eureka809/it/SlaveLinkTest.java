package com.zw.eureka809.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The slave link that superior platforms open down to the service after a main-link login.
 */
public class SlaveLinkTest extends AppTestSupport {

    /** Plate A12345 (21 bytes) with colour 2, the head of every vehicle message. */
    private static final String VEHICLE = "413132333435" + "000000000000000000000000000000" + "02";
    /**
     * Two 8-byte times, the period used by the 0x9102 and 0x1102 bodies.
     */
    private static final String TIMES = "0000000067000000" + "0000000067001000";

    @Test
    public void slaveLoginIsAnsweredAndReportedToF3() throws Exception {
        platform(0);
        login();
        // The anchored 00 body is the successful slave-login answer.
        superior.await("RECV slave 0x9002 .* body=00$", 10);
        f3.await("\"linkStatus\":1,\"linkType\":2,\"platformId\":\"" + platId + "\"", 10);
        awaitColumn("branch_status", 1);
        superior.send("send slave 9005");
        superior.await("RECV slave 0x9006", 10);
    }

    @Test
    public void logoutNeedsTheLoginsVerifyCode() throws Exception {
        platform(0);
        login();
        superior.await("RECV slave 0x9002", 10);
        // A code of 1 must be ignored. The following 0x9005 is answered only after it, so the
        // absence check below is not too early.
        superior.send("send slave 9003 00000001");
        superior.send("send slave 9005");
        superior.await("RECV slave 0x9006", 10);
        assertFalse(superior.saw("0x9004|SLAVE closed"));
        // 0x3039 is 12345.
        superior.send("send slave 9003 00003039");
        superior.await("RECV slave 0x9004", 10);
        superior.await("SLAVE closed", 10);
    }

    @Test
    public void f3ClosesTheSlaveLink() throws Exception {
        platform(0);
        login();
        superior.await("RECV slave 0x9002", 10);
        // 4104 is 0x1008.
        post(4104, platId);
        superior.await("RECV slave 0x1008 .* body=00$", 10);
        superior.await("SLAVE closed", 10);
        awaitColumn("branch_status", 0);
    }

    @Test
    public void manageRequest9102IsAnswered1102OnTheMainLink() throws Exception {
        platform(1012, "--version", 2019);
        login();
        superior.await("RECV slave 0x9002", 10);
        // Length 0x10 is 16, the two times.
        superior.send("send slave 9102 9102" + "00000010" + TIMES);
        // data type, length 36, platform id, the period, lost 0, disconnects 1, 10 s
        superior.await("RECV main 0x1102 .* body=1102" + "00000024" + "3132333435363738393031" + TIMES + "00000000"
                + "01" + "0000000A$", 10);
    }

    @Test
    public void vehicleRequestsAreAnsweredOrForwarded() throws Exception {
        platform(0);
        login();
        superior.await("RECV slave 0x9002", 10);
        // A 0x9205 request with 1 data byte is answered as 0x1205 with an empty body.
        superior.send("send slave 9200 " + VEHICLE + "9205" + "00000001" + "00");
        superior.await("RECV main 0x1200 .* body=" + VEHICLE + "1205" + "00000000$", 10);

        post1200("{\"vehicleNo\":\"A12345\",\"vehicleColor\":2,\"dataType\":4618,\"data\":{\"driverName\":\"Li\","
                + "\"driverId\":\"110\",\"licence\":\"L1\",\"orgName\":\"Org\"}}");
        superior.await("RECV main 0x1200 .* body=" + VEHICLE + "120A", 10);
        // A 0x920A request is answered from the driver data posted above, 0x114 (276) bytes long.
        superior.send("send slave 9200 " + VEHICLE + "920A" + "00000000");
        superior.await("RECV main 0x1200 .* body=" + VEHICLE + "120A" + "00000114" + "4C69", 10);

        superior.send("send slave 9200 " + VEHICLE + "9207" + "00000001" + "00");
        // 37383 is 0x9207, so this request is forwarded to F3, not answered.
        f3.await("\"dataType\":37383.*\"t809PlatId\":\"" + platId + "\"", 10);
        // a text for the vehicle: serial 7, priority 1, "hi"
        superior.send("send slave 9500 " + VEHICLE + "9503" + "0000000B" + "00000007" + "01" + "00000002" + "6869");
        f3.await("\"msgContent\":\"hi\".*\"t809PlatId\":\"" + platId + "\"", 10);
        superior.send("send slave 9005");
        superior.await("RECV slave 0x9006", 10);
        // Forwarding must not echo the 0x9200 frame back up the main link.
        assertFalse("the received 0x9200 went back up", superior.saw("RECV main 0x9200"));
    }

    @Test
    public void driverRequest920AIsAnsweredWithItsSourceIn2019() throws Exception {
        platform(1012, "--version", 2019);
        login();
        superior.await("RECV slave 0x9002", 10);
        post1200("{\"vehicleNo\":\"A12345\",\"vehicleColor\":2,\"dataType\":4618,\"data\":{\"driverName\":\"Li\","
                + "\"driverId\":\"110\",\"licence\":\"L1\",\"orgName\":\"Org\"}}");
        // The sn=7 suffix sets the frame serial that the 2019 answer repeats after the data type.
        superior.send("send slave 9200 " + VEHICLE + "920A" + "00000001" + "00" + " sn=7");
        // length 290, then the request's data type and serial
        superior.await("RECV main 0x1200 .* body=" + VEHICLE + "120A" + "00000122" + "920A" + "00000007" + "4C69", 10);
    }

    @Test
    public void resendRequest9303SendsTheCachedFramesAgain() throws Exception {
        platform(1012, "--version", 2019);
        login();
        superior.await("RECV slave 0x9002", 10);
        post1200("{\"vehicleNo\":\"A12345\",\"vehicleColor\":2,\"dataType\":4609,\"data\":{\"producerId\":\"P1\"}}");
        String sent = superior.await("RECV main 0x1200", 10);
        // The serial printed for the sent frame is reused as both the start and end of the resend
        // range.
        int sn = Integer.parseInt(sent.replaceAll(".* sn=(\\d+) .*", "$1"));
        String serial = String.format("%08X", sn);
        // Length 0x13 is 19: 2 + 1 + 4 + 4 + 8.
        superior.send("send slave 9300 9303" + "00000013" + "1201" + "01" + serial + serial + "0000000067000000");
        String resent = superior.await("RECV main 0x1200", 10);
        // The resent frame must match the first one byte for byte, serial included.
        assertTrue(resent, resent.equals(sent));
    }

    @Test
    public void videoRequestIsForwardedAndAnswered1801() throws Exception {
        platform(0);
        login();
        superior.await("RECV slave 0x9002", 10);
        // Length 0x66 is 102: the 2 bytes 0100 plus 100 zero bytes.
        StringBuilder request = new StringBuilder(VEHICLE + "9801" + "00000066" + "0100");
        for (int i = 0; i < 100; i++) {
            request.append("00");
        }
        superior.send("send slave 9800 " + request);
        // 38913 is 0x9801, which is passed to F3 as the source data type.
        f3.await("\"sourceDataType\":38913,.*\"t809PlatId\":\"" + platId + "\"", 10);
        // result 0, then the video server of vedio.* (127.0.0.1:7971)
        superior.await("RECV main 0x1800 .* body=" + VEHICLE + "1801" + "00000023" + "00" + "3132372E302E302E31", 10);
    }

    @Test
    public void droppedMainLinkIsToldDownTheSlaveLink() throws Exception {
        platform(0);
        login();
        superior.await("RECV slave 0x9002", 10);
        superior.send("close main");
        superior.await("RECV slave 0x1007 .* body=01$", 10);
    }

    @Test
    public void frameOfAnUnknownCenterClosesTheLink() throws Exception {
        platform(0);
        login();
        superior.await("RECV slave 0x9002", 10);
        // Center 999 matches no platform, so the service closes the slave link.
        superior.send("send slave 9005 center=999");
        superior.await("SLAVE closed", 10);
    }
}
