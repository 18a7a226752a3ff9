/*
 * Forwards application notifications to a separate message service over HTTP. Each nested class
 * groups static senders for one channel path. Every sender rejects a blank account, packs its
 * arguments into a JSON object and passes it, with its channel URL, to sendHttpPost. The static
 * initializer builds one shared HTTP client and the service base URL from the master domain, and
 * it runs before any sender executes. sendHttpPost attaches a token for the current session user,
 * posts the JSON and turns I/O failures and non-200 answers into ERPException.
 */
package dravedor.os.techapp;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.UserSession;
import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;
import dravedor.os.utils.DravedorOSUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class MessageNotifyAPP {

	private final static Logger log = Logger.getLogger(MessageNotifyAPP.class);
	/**
	 * Shared by every sender and never closed in this class; each message reuses it rather than
	 * opening its own client.
	 */
	private static CloseableHttpClient httpClient;
	private static String baseUrl;
	static {
		// Connect and socket timeouts are both 5000 ms, so a stalled message service makes a send
		// fail with an IOException instead of blocking the caller indefinitely.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(5000).build();
		httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

		DomainInfo masterDomain = DomainUtils.getMasterDomain();
		// The port is derived, not copied: the first two digits of the master domain's port are
		// kept and the rest become 000, so port 18080 gives 18000. A port with fewer than two
		// digits makes substring throw here, which fails class initialization and every later use
		// of the class.
		baseUrl = String.format("http://%s:%s/MIX/web/apps/dravedor.os.msgnotify", masterDomain.getIp(), String.valueOf(masterDomain.getPort()).substring(0, 2) + "000");
	}

	/**
	 * The nested classes read baseUrl and call sendHttpPost of the outer class, so the first call
	 * into any of them triggers the outer static initializer.
	 */
	public static class Wechart {
    	/**
    	 * 发送文本消息到微信用户
    	 * @param account 消息账户
    	 * @param content 消息内容
    	 * @param users 目标用户列表
    	 */
    	public static void sendTextMsg(String account, String content, List<String> users) {
    		// The account is the only argument checked; a blank one fails before any network
    		// request, and the other arguments are not checked here.
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		String url = baseUrl + "/WorkWeChat/sendTextMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("content", content);
    		// Recipients are sent under userList, the same key every sender in this class uses for
    		// them.
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    	/**
    	 * 发送模板消息到微信用户
    	 * @param account 消息账户
    	 * @param modelId 消息模板id
    	 * @param params 模板参数
    	 * @param users 目标用户列表
    	 */
    	public static void sendTemplateMsg(String account, String modelId, Map<String,Object> params, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		// Template messages post to sendModelMessage, with the template id under modelId and
    		// its parameters as a nested JSON object under params.
    		String url = baseUrl + "/WorkWeChat/sendModelMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("modelId", modelId);
    		requestBody.put("params", params);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    	/**
    	 * 发送图片消息到微信用户
    	 * @param account 消息账户
    	 * @param filePaths 图片文件路径列表
    	 * @param users 目标用户列表
    	 */
    	public static void sendImageMsg(String account, List<String> filePaths, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		String url = baseUrl + "/WorkWeChat/sendImagesMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		// Only the paths are sent, as given, not the file content.
    		requestBody.put("filePaths", filePaths);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    	/**
    	 * 发送附件消息到微信用户
    	 * @param account 消息账户
    	 * @param filePaths 附件文件路径列表
    	 * @param users 目标用户列表
    	 */
    	public static void sendFileMsg(String account, List<String> filePaths, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		String url = baseUrl + "/WorkWeChat/sendFilesMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("filePaths", filePaths);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    }
	
	/**
	 * The request bodies match those of the class above one for one; only the DingTalk path
	 * segment differs.
	 */
	public static class DingTalk {
    	/**
    	 * 发送文本消息到钉钉用户
    	 * @param account 消息账户
    	 * @param content 消息内容
    	 * @param users 目标用户列表
    	 */
    	public static void sendTextMsg(String account, String content, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		String url = baseUrl + "/DingTalk/sendTextMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("content", content);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    	/**
    	 * 发送模板消息到钉钉用户
    	 * @param account 消息账户
    	 * @param modelId 消息模板id
    	 * @param params 模板参数
    	 * @param users 目标用户列表
    	 */
    	public static void sendTemplateMsg(String account, String modelId, Map<String,Object> params, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		String url = baseUrl + "/DingTalk/sendModelMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("modelId", modelId);
    		requestBody.put("params", params);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    	/**
    	 * 发送图片消息到钉钉用户
    	 * @param account 消息账户
    	 * @param filePaths 图片文件路径列表
    	 * @param users 目标用户列表
    	 */
    	public static void sendImageMsg(String account, List<String> filePaths, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		String url = baseUrl + "/DingTalk/sendImagesMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("filePaths", filePaths);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    	/**
    	 * 发送附件消息到钉钉用户
    	 * @param account 消息账户
    	 * @param filePaths 附件文件路径列表
    	 * @param users 目标用户列表
    	 */
    	public static void sendFileMsg(String account, List<String> filePaths, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		String url = baseUrl + "/DingTalk/sendFilesMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("filePaths", filePaths);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    }

    public static class Email {
    	/**
    	 * 发送邮件到指定用户
    	 * @param account 消息账户
    	 * @param title 邮件标题
    	 * @param content 邮件内容
    	 * @param filePaths 附件列表 
    	 * @param users 目标用户列表
    	 * @param ccUsers 抄送用户列表
    	 */
    	public static void sendEmail(String account, String title, String content, List<String> filePaths, List<String> users, List<String> ccUsers) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		// Recipients go in userList and copy recipients in ccUserList; attachments are sent as
    		// paths under filePaths, as with the chat senders.
    		String url = baseUrl + "/Mail/sendMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("title", title);
    		requestBody.put("content", content);
    		requestBody.put("filePaths", filePaths);
    		requestBody.put("userList", users);
    		requestBody.put("ccUserList", ccUsers);
    		sendHttpPost(url, requestBody);
    	}
    }
    
    public static class ShortMsg {
    	/**
    	 * 发送文本消息到阿里用户的短信
    	 * @param account 消息账户
    	 * @param templateParams 模板参数
    	 * @param users 目标用户列表，即短信接受的手机号
    	 */
    	public static void sendAliyunShortMsg(String account, Map<String, Object> templateParams, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		// No message text is part of this request: only templateParams and the phone numbers
    		// in userList are sent.
    		String url = baseUrl + "/AliMessage/sendTextMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("templateParams", templateParams);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    }
    
    public static class VoiceMsg {
    	/**
    	 * 发送语音消息到阿里用户的语音短信
    	 * @param account 消息账户
    	 * @param templateParams 模板参数
    	 * @param users 目标用户列表，即接收语音的手机号
    	 */
    	public static void sendAliyunVoiceMsg(String account, Map<String, Object> templateParams, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		// Same body as the SMS sender; only the AliVMS path segment selects the voice channel.
    		String url = baseUrl + "/AliVMS/sendTextMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("templateParams", templateParams);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    }

    public static class ChatTools {
    	/**
    	 * 发送会话消息给会话组
    	 * @param account 消息账户
    	 * @param title 消息标题
    	 * @param content 消息内容
    	 * @param users 会话用户列表
    	 */
    	public static void sendMsg(String account, String title, String content, List<String> users) {
    		if(StringUtils.isBlank(account)) {
    			throw new ERPException("消息账户不能为空");
    		}
    		// Title and content are sent as plain fields, with users naming the members of the
    		// chat group.
    		String url = baseUrl + "/SysMessage/sendMessage";
    		JSONObject requestBody = new JSONObject();
    		requestBody.put("account", account);
    		requestBody.put("title", title);
    		requestBody.put("content", content);
    		requestBody.put("userList", users);
    		sendHttpPost(url, requestBody);
    	}
    }
    
    /**
     * Posts the body as JSON with a session token. It throws on communication errors and when the
     * service answers with a status other than 200.
     */
    private static void sendHttpPost(String url, JSONObject requestBody) {
		// Declared outside the try so the finally block can close it whether the call returns,
		// throws ERPException or fails with IOException.
		CloseableHttpResponse response = null;
		try {
			HttpPost request = new HttpPost(url);
			request.addHeader("content-type", "application/json");
			// A new token is generated for every request from the current session's user id;
			// nothing is cached between calls.
			request.addHeader("token", DravedorOSUtils.generateToken(UserSession.current().getUserId()));
			// The JSON is encoded as UTF-8 so Chinese text arrives intact; the content-type header
			// set above carries no charset.
			request.setEntity(new StringEntity(requestBody.toJSONString(), "utf-8"));
			response = httpClient.execute(request);
			// The entity is read only in the error branch; on 200 the body is ignored and the
			// method returns normally.
			HttpEntity entity = response.getEntity();
			// A non-200 status is logged and thrown, so a rejected message is not taken as delivered.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// The body is read only to enrich the warning; if reading it fails, the
				// IOException is caught below and reported as a communication error instead of the
				// status error.
				if(entity != null) {
					log.warn(String.format("消息服务网络请求错误：url=%s，code=%s，message=%s",  url, response.getStatusLine().getStatusCode(), EntityUtils.toString(entity)));
				}else {
					log.warn(String.format("消息服务网络请求错误：url=%s， code=%s",  url, response.getStatusLine().getStatusCode()));
				}
				// The exception message carries the url and status code but not the response body,
				// which appears only in the log.
				throw new ERPException(String.format("消息服务网络请求错误：url=%s，code=%s", url, response.getStatusLine().getStatusCode()));
			}
		} catch (IOException e) {
			// Connection failures, timeouts and body read errors all end here with the url, and
			// the cause is kept for the stack trace.
			throw new ERPException("消息发送网络通信错误：" + url, e);
		}finally {
			if(response != null) {
				try {
					// A failure while closing is ignored, so it cannot replace the result or
					// exception already produced.
					response.close();
				} catch (IOException e) {
				} 
			}
		}
    }
	
}
