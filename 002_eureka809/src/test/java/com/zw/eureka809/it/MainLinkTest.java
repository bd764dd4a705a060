package com.zw.eureka809.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zw.eureka809.component.ConfigStart;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The main link and the platform's life as F3 drives them through /receivef3/message.
 */
public class MainLinkTest extends AppTestSupport {

    @Autowired
    private ConfigStart configStart;

    @Test
    public void configStartResetsPlatformsOpenWithAMainClient() throws Exception {
        platform(0);
        // Leaves the row as if it were open and logged in, so configStart has something to reset.
        jdbc.update("UPDATE zw_m_809_setting SET server_status=1, main_client=1, main_status=1, branch_status=1 WHERE id=?", platId);
        configStart.run(null);
        awaitColumn("main_status", 0);
        awaitColumn("branch_status", 0);
        // 49160 is 0xC008, which is sent to F3 for this platform.
        f3.await("\"msgID\":49160,\"t809PlatId\":\"" + platId + "\"", 10);
        assertEquals(1, (int) t809Manager.getT809PlatformParamByPlateId(platId).getBranchServer());
    }

    @Test
    public void openAndLoginTellF3TheStatus() throws Exception {
        platform(0);
        post(3075, platId);
        awaitColumn("server_status", 1);
        String login = logIn(1);
        // userId 7001, password, then the slave-link address of system.slave
        assertTrue(login, login.contains("body=00001B59" + "707737303031"));
        f3.await("\"linkStatus\":1,\"linkType\":1,\"platformId\":\"" + platId + "\"", 20);
        awaitColumn("main_status", 1);
    }

    @Test
    public void f3MessageGoesUpAsEncoded1200() throws Exception {
        platform(0);
        login();
        post1200("{\"vehicleNo\":\"A12345\",\"vehicleColor\":2,\"dataType\":4609,\"data\":{\"producerId\":\"P1\","
                + "\"terminalModelType\":\"M1\",\"terminalId\":\"T1\",\"terminalSimcode\":\"13800138000\"}}");
        // dataType 4609 is 0x1201; 0x3D is 61 bytes of data.
        String frame = superior.await("RECV main 0x1200", 10);
        // plate, colour 2, data type 0x1201, length 61, platform id
        assertTrue(frame, frame.contains("body=413132333435" + "000000000000000000000000000000" + "02" + "1201" + "0000003D"
                + "3132333435363738393031"));
    }

    @Test
    public void logoutAndCloseEndTheLinks() throws Exception {
        platform(0);
        login();
        superior.await("RECV slave 0x9002", 10);
        // 4099 is 0x1003. Logging out ends only the main link; the slave link stays until the 3331
        // close.
        post(4099, platId);
        superior.await("RECV main 0x1003", 10);
        superior.await("MAIN closed", 10);
        awaitColumn("main_status", 0);
        assertFalse(superior.saw("SLAVE closed"));
        post(3331, platId);
        superior.await("SLAVE closed", 10);
        awaitColumn("server_status", 0);
    }

    @Test
    public void refusedLoginRecordsItsReasonAndMailsAnAlert() throws Exception {
        platform(0, "--login-result", 4);
        post(3075, platId);
        // the reason (5, wrong password) stays on the platform and keeps it from reconnecting
        logIn(5);
        String mail = smtp.await("subject=T809主链路连接反馈结果", 20);
        assertTrue(mail, mail.contains("平台接入码:[" + centerId + "];登录返回:密码错误"));
    }

    @Test
    public void aMsgThatIsNoMessageIsRefused() {
        // A form value that is not JSON comes back as HTTP 500.
        assertEquals(500, postMsg("not a message").getStatusCodeValue());
    }

    @Test
    public void messagesWaitWhileF3IsDownAndArriveWhenItIsBack() throws Exception {
        platform(0);
        // F3 is down while the platform opens, so the status message has to wait for F3.
        f3.close();
        post(3075, platId);
        Thread.sleep(2000);
        f3 = new Stub("F3Stub", F3_PORT);
        f3.await("\"msgID\":49160,\"t809PlatId\":\"" + platId + "\"", 30);
    }

    @Test
    public void reconnectionTaskDialsADroppedMainLink() throws Exception {
        platform(0);
        login();
        superior.send("close main");
        superior.await("MAIN closed", 10);
        // The 45 s wait leaves room for one run of the reconnection task.
        superior.await("RECV main 0x1001", 45);
    }
}
