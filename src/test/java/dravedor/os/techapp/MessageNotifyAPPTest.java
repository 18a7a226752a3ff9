/*
 * Drives MessageNotifyAPP against a MsgNotifyServer that is started on loopback before each test
 * and stopped after it. The tests check four cases: each of the twelve send methods posts to its
 * own path with the expected JSON fields and a token; a blank account fails before any post; a
 * refused send logs a warning and throws with the URL and status; and a send to a stopped service
 * throws naming the URL. The master properties are set once for the class, and both client and
 * server derive the service address from them.
 */
package dravedor.os.techapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.msgnotify.MsgNotifyServer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends through MessageNotifyAPP to the message-notify stand-in on loopback.
 */
public class MessageNotifyAPPTest {

	/**
	 * Full service URL that failure messages must contain. MsgNotifyServer builds its port from
	 * the first two digits of the master port followed by "000", so 47080 gives 47000.
	 */
	private static final String BASE = "http://127.0.0.1:47000/MIX/web/apps/dravedor.os.msgnotify/";
	private MsgNotifyServer server;

	@BeforeClass
	public static void pointAtLoopback() {
		// MessageNotifyAPP reads the master domain once, when it loads.
		System.setProperty("dravedor.master.ip", "127.0.0.1");
		// This port is not bound itself; only its derived port 47000 is, as traced in BASE.
		System.setProperty("dravedor.master.port", "47080");
	}

	@Before
	public void startService() throws IOException {
		// The session lives in a thread-local, so it is opened here on the thread that runs each
		// test.
		UserSession.open("tester");
		// A new server for every test, so each test starts with an empty list of accepted
		// messages.
		server = new MsgNotifyServer();
		server.start();
	}

	@After
	public void stopService() {
		server.stop();
	}

	@Test
	public void eachSendArrivesAtItsOwnPathWithItsOwnFields() {
		List<String> users = Arrays.asList("zhangsan", "lisi");
		List<String> files = Arrays.asList("/tmp/a.png", "/tmp/b.pdf");
		Map<String, Object> params = Collections.<String, Object>singletonMap("orderNo", "SO-1");
		MessageNotifyAPP.Wechart.sendTextMsg("wx", "文本", users);
		MessageNotifyAPP.Wechart.sendTemplateMsg("wx", "m1", params, users);
		MessageNotifyAPP.Wechart.sendImageMsg("wx", files, users);
		MessageNotifyAPP.Wechart.sendFileMsg("wx", files, users);
		MessageNotifyAPP.DingTalk.sendTextMsg("dd", "文本", users);
		MessageNotifyAPP.DingTalk.sendTemplateMsg("dd", "m2", params, users);
		MessageNotifyAPP.DingTalk.sendImageMsg("dd", files, users);
		MessageNotifyAPP.DingTalk.sendFileMsg("dd", files, users);
		MessageNotifyAPP.Email.sendEmail("mail", "标题", "正文", files, users, Collections.singletonList("wangwu"));
		MessageNotifyAPP.ShortMsg.sendAliyunShortMsg("sms", params, users);
		MessageNotifyAPP.VoiceMsg.sendAliyunVoiceMsg("vms", params, users);
		MessageNotifyAPP.ChatTools.sendMsg("chat", "标题", "正文", users);

		// Common tail of every expected body: the userList field and the closing brace.
		String to = ",userList:['zhangsan','lisi']}";
		String[][] expected = {
				{"WorkWeChat/sendTextMessage", "{account:'wx',content:'文本'" + to},
				{"WorkWeChat/sendModelMessage", "{account:'wx',modelId:'m1',params:{orderNo:'SO-1'}" + to},
				{"WorkWeChat/sendImagesMessage", "{account:'wx',filePaths:['/tmp/a.png','/tmp/b.pdf']" + to},
				{"WorkWeChat/sendFilesMessage", "{account:'wx',filePaths:['/tmp/a.png','/tmp/b.pdf']" + to},
				{"DingTalk/sendTextMessage", "{account:'dd',content:'文本'" + to},
				{"DingTalk/sendModelMessage", "{account:'dd',modelId:'m2',params:{orderNo:'SO-1'}" + to},
				{"DingTalk/sendImagesMessage", "{account:'dd',filePaths:['/tmp/a.png','/tmp/b.pdf']" + to},
				{"DingTalk/sendFilesMessage", "{account:'dd',filePaths:['/tmp/a.png','/tmp/b.pdf']" + to},
				{"Mail/sendMessage", "{account:'mail',title:'标题',content:'正文',filePaths:['/tmp/a.png','/tmp/b.pdf'],ccUserList:['wangwu']" + to},
				{"AliMessage/sendTextMessage", "{account:'sms',templateParams:{orderNo:'SO-1'}" + to},
				{"AliVMS/sendTextMessage", "{account:'vms',templateParams:{orderNo:'SO-1'}" + to},
				{"SysMessage/sendMessage", "{account:'chat',title:'标题',content:'正文'" + to}};
		// Compared by index, so the expectations must follow the order of the calls above. The
		// server keeps messages in the order it accepted them.
		List<MsgNotifyServer.Message> got = server.getMessages();
		assertEquals(expected.length, got.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], got.get(i).path);
			// Bodies are compared as parsed JSON objects, so key order and spacing do not matter.
			// The path is the assertion message, to name a failing entry.
			assertEquals(expected[i][0], JSON.parseObject(expected[i][1]), got.get(i).body);
			// Only the presence of the token header is checked, not its value.
			assertNotNull(got.get(i).token);
		}
	}

	@Test
	public void blankAccountThrowsAndPostsNothing() {
		// Null, empty and whitespace-only accounts must all be refused with the same message.
		for (String account : new String[] {null, "", "  "}) {
			try {
				// Files and cc list are null here, and the account check is expected to fail
				// before they matter.
				MessageNotifyAPP.Email.sendEmail(account, "t", "c", null, Arrays.asList("zhangsan"), null);
				fail("no error for account [" + account + "]");
			} catch (ERPException e) {
				assertEquals("消息账户不能为空", e.getMessage());
			}
		}
		// All three refusals happened before any request reached the server.
		assertTrue(server.getMessages().isEmpty());
	}

	@Test
	public void refusedSendLogsAWarningAndThrows() {
		StringWriter log = new StringWriter();
		// SimpleLayout writes each event as its level, " - " and the message, which lets the check
		// below match the start "WARN".
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(MessageNotifyAPP.class).addAppender(appender);
		try {
			// The server answers 400 when userList is missing or empty, so this send is refused.
			MessageNotifyAPP.DingTalk.sendTextMsg("dd", "文本", Collections.<String>emptyList());
			fail("no error for a refused send");
		} catch (ERPException e) {
			// The separator before "code" is the full-width comma, and the expected text must
			// match it exactly.
			assertTrue(e.getMessage(), e.getMessage().contains("url=" + BASE + "DingTalk/sendTextMessage，code=400"));
		} finally {
			// Removed in finally, so later tests' logging does not land in this writer.
			Logger.getLogger(MessageNotifyAPP.class).removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().startsWith("WARN"));
		assertTrue(log.toString(), log.toString().contains("url=" + BASE + "DingTalk/sendTextMessage，code=400"));
		// The server stores a message only when it answers 200, so the refused send left nothing.
		assertTrue(server.getMessages().isEmpty());
	}

	@Test
	public void sendToStoppedServiceThrowsNamingTheUrl() {
		// Stopped before the send, so the request cannot connect. The exception must still carry
		// the full URL, built from BASE.
		server.stop();
		try {
			MessageNotifyAPP.ShortMsg.sendAliyunShortMsg("sms", null, Arrays.asList("13800000000"));
			fail("no error with the service stopped");
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(BASE + "AliMessage/sendTextMessage"));
		}
	}
}
