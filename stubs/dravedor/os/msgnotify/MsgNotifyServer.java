/*
 * Stand-in for the platform's message-notify service, which is not to be had here. It forwards
 * nothing to WorkWeChat, DingTalk, mail, Aliyun or the platform's chat: it checks each message,
 * prints it and keeps it for a caller in the same JVM to read.
 */
package dravedor.os.msgnotify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dravedor.os.domain.DomainInfo;
import dravedor.os.utils.DomainUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the posts of MessageNotifyAPP on the master domain's ip, at the port the client derives
 * from the master port (the first two digits followed by "000").
 */
public class MsgNotifyServer {

	private static final String BASE = "/MIX/web/apps/dravedor.os.msgnotify/";
	private static final List<String> PATHS = Arrays.asList(
			"WorkWeChat/sendTextMessage", "WorkWeChat/sendModelMessage", "WorkWeChat/sendImagesMessage", "WorkWeChat/sendFilesMessage",
			"DingTalk/sendTextMessage", "DingTalk/sendModelMessage", "DingTalk/sendImagesMessage", "DingTalk/sendFilesMessage",
			"Mail/sendMessage", "AliMessage/sendTextMessage", "AliVMS/sendTextMessage", "SysMessage/sendMessage");

	/**
	 * One accepted message.
	 */
	public static class Message {
		/** The path under the service, such as Mail/sendMessage. */
		public final String path;
		/** The token header. */
		public final String token;
		/** The JSON body. */
		public final JSONObject body;

		Message(String path, String token, JSONObject body) {
			this.path = path;
			this.token = token;
			this.body = body;
		}
	}

	private final List<Message> messages = new CopyOnWriteArrayList<Message>();
	private HttpServer server;

	/**
	 * Starts listening on the master domain read from the system properties.
	 * @throws IOException when the port cannot be bound
	 */
	public void start() throws IOException {
		DomainInfo master = DomainUtils.getMasterDomain();
		int port = Integer.parseInt(String.valueOf(master.getPort()).substring(0, 2) + "000");
		server = HttpServer.create(new InetSocketAddress(master.getIp(), port), 0);
		server.createContext(BASE, this::handle);
		server.start();
		System.out.println("message-notify stand-in listening on http://" + master.getIp() + ":" + port + BASE);
	}

	/**
	 * Stops listening.
	 */
	public void stop() {
		server.stop(0);
	}

	/**
	 * @return the accepted messages, oldest first
	 */
	public List<Message> getMessages() {
		return messages;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		String token = exchange.getRequestHeaders().getFirst("token");
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				raw.write(buffer, 0, n);
			}
		}
		String body = new String(raw.toByteArray(), StandardCharsets.UTF_8);
		int code;
		String reply;
		if (!PATHS.contains(path)) {
			code = 404;
			reply = "no such path: " + path;
		} else if (!"POST".equals(exchange.getRequestMethod())) {
			code = 405;
			reply = "only POST is taken";
		} else if (token == null) {
			code = 401;
			reply = "missing token";
		} else {
			JSONObject json = null;
			JSONArray users = null;
			try {
				json = JSON.parseObject(body);
				users = json == null ? null : json.getJSONArray("userList");
			} catch (JSONException e) {
				// not a JSON object with a list of users: refused below
			}
			if (users == null || users.isEmpty()) {
				code = 400;
				reply = "userList is missing or empty";
			} else {
				code = 200;
				reply = "ok";
				messages.add(new Message(path, token, json));
				System.out.println(path + " token=" + token + " " + body);
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		// Each connection serves one request, so a client holds no pooled connection across a restart.
		exchange.getResponseHeaders().add("Connection", "close");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Starts the stand-in from the system properties dravedor.master.ip and dravedor.master.port;
	 * it runs until the process is stopped.
	 * @param args unused
	 * @throws IOException when the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		new MsgNotifyServer().start();
	}
}
