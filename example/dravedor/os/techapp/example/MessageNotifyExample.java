/*
 * Signs in as admin, then sends one message on each of five channels to the same two users:
 * WorkWeChat text, a DingTalk template, an email with an attachment and a cc, an Aliyun short
 * message and a platform chat message. A last chat send with no users shows a refused send, which
 * is caught so the run still reaches its final line.
 */
package dravedor.os.techapp.example;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.techapp.MessageNotifyAPP;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Signs in and sends a few messages to the message-notify service that the system properties
 * dravedor.master.ip and dravedor.master.port point at.
 */
public class MessageNotifyExample {

	/**
	 * @param args unused
	 */
	public static void main(String[] args) {
		// Console output, so the client's warnings show; the HTTP client's own debug lines stay quiet.
		BasicConfigurator.configure();
		Logger.getLogger("org.apache.http").setLevel(Level.INFO);

		// The session is opened first, on the thread that then makes every send below.
		UserSession.open("admin");
		List<String> users = Arrays.asList("zhangsan", "lisi");
		Map<String, Object> params = new HashMap<String, Object>();
		// One map serves as the DingTalk template parameters and as the Aliyun short message's
		// template parameters.
		params.put("orderNo", "SO-1001");

		MessageNotifyAPP.Wechart.sendTextMsg("wechat", "今天下午三点开会", users);
		MessageNotifyAPP.DingTalk.sendTemplateMsg("dingtalk", "order-shipped", params, users);
		// After title and body come the attachment paths, the recipients and the cc list, which
		// MessageNotifyAPPTest expects as filePaths, userList and ccUserList in the
		// Mail/sendMessage body.
		MessageNotifyAPP.Email.sendEmail("mail", "周报", "本周工作总结见附件", Arrays.asList("/reports/week50.pdf"), users, Collections.singletonList("wangwu"));
		// The recipient list holds a phone number rather than user names.
		MessageNotifyAPP.ShortMsg.sendAliyunShortMsg("sms", params, Arrays.asList("13800000000"));
		MessageNotifyAPP.ChatTools.sendMsg("chat", "通知", "系统将于今晚升级", users);
		// An empty user list: the service refuses it, and the client logs a warning and throws.
		try {
			MessageNotifyAPP.ChatTools.sendMsg("chat", "通知", "nobody", Collections.<String>emptyList());
		} catch (ERPException e) {
			System.out.println("refused: " + e.getMessage());
		}
		// Reached only if none of the five sends above threw, since ERPException is unchecked and
		// only the last send is guarded.
		System.out.println("sent");
	}
}
