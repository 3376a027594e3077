/*
 * Stand-in for the platform server that the platform SDK (kr.co.callalin.mobileplatform:
 * NXMPP2OpenApi and NXMPMobileApi) talks to; the real one cannot be had here. It serves the
 * protocol of DESIGN.md "Platform protocol" over HTTP on 127.0.0.1 (a free port), from state kept
 * in memory: the consumers and accounts its starter gives, the access tokens it issued at login,
 * the MIDs it issued and matched, the registered users and a friend graph (requests, friends,
 * one-way friends, blocks, hidden recommendations) from which every list and page is computed.
 * Start it, set the system property nxmp.server to url(), stop it when done.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {

	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static class Account {
		String id, password, nickname;
		long sn;
		int age, sex;
	}

	private static class Session {
		Account account;
		String secret;
	}

	/** An edge of the friend graph: the comment it came with and when. */
	private static class Edge {
		String message;
		Date date = new Date();

		Edge(String message) {
			this.message = message == null ? "" : message;
		}
	}

	/** A registered user of a service: a character in the friend graph. */
	private static class Node {
		String service, id, linkType, pushId;
		long sn;
		Date registered = new Date();
		Account owner;
		final Map<Node, Edge> requests = new LinkedHashMap<>();	// requests this node sent
		final Map<Node, Edge> friends = new LinkedHashMap<>();	// nodes this node lists as friends
		final Map<Node, Edge> blocked = new LinkedHashMap<>();
		final Set<Node> hidden = new HashSet<>();				// removed from its recommendations

		String name() {
			return owner != null ? owner.nickname : id;
		}
	}

	private final HttpServer http;
	private final Map<String, String> consumers = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Long> mids = new HashMap<>();
	private final Map<Long, Account> matched = new HashMap<>();
	private final Map<String, Node> nodes = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextSN = 100001;
	private long nextMid = 5000001;

	public PlatformServer(String consumerKey, String consumerSecret) throws IOException {
		consumers.put(consumerKey, consumerSecret);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
	}

	public synchronized void addAccount(String id, String password, String nickname, int age, int sex) {
		Account a = new Account();
		a.id = id;
		a.password = password;
		a.nickname = nickname;
		a.age = age;
		a.sex = sex;
		a.sn = nextSN++;
		accounts.put(id, a);
	}

	public PlatformServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The MID issued for udid, 0 if none. */
	public synchronized long issuedMid(String udid) {
		Long mid = mids.get(udid);
		return mid == null ? 0 : mid;
	}

	/** The NexonSN of the account a MID was matched with, 0 if none. */
	public synchronized long matchedSN(long mid) {
		Account a = matched.get(mid);
		return a == null ? 0 : a.sn;
	}

	public synchronized boolean isRegistered(String service, String userKey) {
		return nodes.containsKey(service + "\n" + userKey);
	}

	private void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		String body = buf.toString("UTF-8");
		Map<String, Object> reply;
		int status = 200;
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new Failure(10005, "POST only");
			synchronized (this) {
				reply = answer(ex.getRequestURI().getPath().substring(1), body, parse(body));
			}
		} catch (Failure f) {
			status = 400;
			reply = new HashMap<>();
			reply.put("ErrorCode", f.code);
			reply.put("ErrorMessage", f.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			reply = new HashMap<>();
			reply.put("ErrorCode", 10000);
			reply.put("ErrorMessage", e.toString());
		}
		byte[] out = new Gson().toJson(reply).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> parse(String body) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static String need(Map<String, String> p, String name) throws Failure {
		String v = p.get(name);
		if (v == null || v.isEmpty())
			throw new Failure(10004, "missing parameter " + name);
		return v;
	}

	private static int number(Map<String, String> p, String name, int absent) throws Failure {
		try {
			return p.containsKey(name) ? Integer.parseInt(p.get(name)) : absent;
		} catch (NumberFormatException e) {
			throw new Failure(10004, "not a number: " + name);
		}
	}

	private Map<String, Object> answer(String path, String body, Map<String, String> p) throws Failure {
		Map<String, Object> r = new LinkedHashMap<>();
		if (path.startsWith("p2/"))
			checkSignature(body, p);
		switch (path) {
		case "p2/login": {
			Account a = accounts.get(need(p, "id"));
			if (a == null)
				throw new Failure(1, "존재하지 않는 아이디입니다.");
			if (!a.password.equals(p.get("password")))
				throw new Failure(2, "비밀번호가 일치하지 않습니다.");
			Session s = new Session();
			s.account = a;
			s.secret = token();
			String token = token();
			sessions.put(token, s);
			r.put("AccessToken", token);
			r.put("AccessTokenSecret", s.secret);
			r.put("NexonID", a.id);
			r.put("NexonNickName", a.nickname);
			r.put("NexonSN", a.sn);
			r.put("LegalAge", a.age);
			r.put("Sex", a.sex);
			r.put("MainAuthLevel", 1);
			r.put("SubAuthLevel", 0);
			r.put("IsMembership", true);
			r.put("WriteStatusCode", 0);
			return r;
		}
		case "p2/validate": {
			String token = need(p, "access_token");
			r.put("AccessToken", token);
			r.put("AccessTokenSecret", session(token).secret);
			return r;
		}
		case "mobile/mid/issue": {
			String udid = need(p, "udid");
			if (!mids.containsKey(udid))
				mids.put(udid, nextMid++);
			r.put("Mid", mids.get(udid));
			return r;
		}
		case "mobile/mid/match": {
			long mid;
			try {
				mid = Long.parseLong(need(p, "mid"));
			} catch (NumberFormatException e) {
				throw new Failure(10004, "not a number: mid");
			}
			Account a = session(need(p, "access_token")).account;
			if (!mids.containsValue(mid))
				throw new Failure(20010, "발급되지 않은 MID입니다.");
			matched.put(mid, a);
			r.put("Mid", mid);
			r.put("NexonSN", a.sn);
			return r;
		}
		case "mobile/user/register": {
			String key = need(p, "service_id") + "\n" + need(p, "user_key");
			Node n = nodes.get(key);
			if (n == null) {
				n = new Node();
				n.service = p.get("service_id");
				n.id = p.get("user_key");
				n.sn = nextSN++;
				nodes.put(key, n);
			}
			n.linkType = p.get("link_type");
			n.pushId = p.get("push_regist_id");
			r.put("UserSN", n.sn);
			return r;
		}
		}
		if (!path.startsWith("mobile/friend/"))
			throw new Failure(10005, "unknown request " + path);
		return friend(path.substring("mobile/friend/".length()), p);
	}

	private void checkSignature(String body, Map<String, String> p) throws Failure {
		String secret = consumers.get(p.get("consumer_key"));
		if (secret == null)
			throw new Failure(10001, "등록되지 않은 consumer_key입니다.");
		int at = body.lastIndexOf("&signature=");
		String expected;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
			expected = Base64.getEncoder().encodeToString(mac.doFinal(body.substring(0, Math.max(at, 0)).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (at < 0 || !expected.equals(p.get("signature")))
			throw new Failure(10002, "서명이 올바르지 않습니다.");
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private Session session(String token) throws Failure {
		Session s = sessions.get(token);
		if (s == null)
			throw new Failure(10003, "유효하지 않은 access_token입니다.");
		return s;
	}

	private Node node(String service, String id) throws Failure {
		Node n = nodes.get(service + "\n" + id);
		if (n == null)
			throw new Failure(20001, "등록되지 않은 캐릭터입니다: " + id);
		return n;
	}

	private Map<String, Object> friend(String op, Map<String, String> p) throws Failure {
		Account a = session(need(p, "access_token")).account;
		String service = need(p, "service_id");
		Node me = node(service, need(p, "character_id"));
		// a character belongs to the account that first uses it
		if (me.owner == null)
			me.owner = a;
		else if (me.owner != a)
			throw new Failure(20002, "다른 사용자의 캐릭터입니다.");
		Node t = null;
		if (p.containsKey("target_id")) {
			t = node(service, need(p, "target_id"));
			if (t == me)
				throw new Failure(20003, "자기 자신은 대상이 될 수 없습니다.");
		}
		List<Map<String, Object>> list = new ArrayList<>();
		switch (op) {
		case "recommended": {
			List<Node> cands = new ArrayList<>();
			for (Node n : nodes.values())
				if (n != me && n.service.equals(service) && !me.friends.containsKey(n) && !n.friends.containsKey(me)
						&& !me.requests.containsKey(n) && !n.requests.containsKey(me) && !me.blocked.containsKey(n)
						&& !n.blocked.containsKey(me) && !me.hidden.contains(n))
					cands.add(n);
			cands.sort((x, y) -> mutual(me, y) - mutual(me, x));
			for (Node n : cands)
				list.add(recommended(me, n, number(p, "server_sn", 0)));
			return page(list, p);
		}
		case "removeRecommended":
			me.hidden.add(t);
			return new HashMap<>();
		case "add":
			if (me.blocked.containsKey(t) || t.blocked.containsKey(me))
				throw new Failure(20005, "차단된 사용자입니다.");
			if (me.friends.containsKey(t) && t.friends.containsKey(me))
				throw new Failure(20004, "이미 친구입니다.");
			if (me.requests.containsKey(t))
				throw new Failure(20006, "이미 친구 요청을 보냈습니다.");
			me.requests.put(t, new Edge(p.get("comment")));
			return new HashMap<>();
		case "pended":
			for (Map.Entry<Node, Edge> e : me.requests.entrySet())
				list.add(info(e.getKey(), e.getValue(), false));
			return page(list, p);
		case "removeRequest":
			if (me.requests.remove(t) == null)
				throw new Failure(20007, "친구 요청이 없습니다.");
			return new HashMap<>();
		case "requested":
			for (Node n : nodes.values())
				if (n.requests.containsKey(me))
					list.add(info(n, n.requests.get(me), false));
			return page(list, p);
		case "approve": {
			Edge req = t.requests.remove(me);
			if (req == null)
				throw new Failure(20007, "친구 요청이 없습니다.");
			me.requests.remove(t);
			me.friends.put(t, new Edge(req.message));
			t.friends.put(me, new Edge(req.message));
			return new HashMap<>();
		}
		case "ignore":
			if (t.requests.remove(me) == null)
				throw new Failure(20007, "친구 요청이 없습니다.");
			return new HashMap<>();
		case "block":
			me.friends.remove(t);
			t.friends.remove(me);
			me.requests.remove(t);
			t.requests.remove(me);
			me.blocked.put(t, new Edge(""));
			return new HashMap<>();
		case "list":
		case "oneWay":
			for (Map.Entry<Node, Edge> e : me.friends.entrySet()) {
				boolean twoWay = e.getKey().friends.containsKey(me);
				if (op.equals("list") || !twoWay)
					list.add(info(e.getKey(), e.getValue(), twoWay));
			}
			return page(list, p);
		case "remove":
			if (me.friends.remove(t) == null)
				throw new Failure(20008, "친구가 아닙니다.");
			return new HashMap<>();
		case "removeOneWay":
			if (!me.friends.containsKey(t) || t.friends.containsKey(me))
				throw new Failure(20008, "일방 친구가 아닙니다.");
			me.friends.remove(t);
			return new HashMap<>();
		case "blocked":
			for (Map.Entry<Node, Edge> e : me.blocked.entrySet())
				list.add(info(e.getKey(), e.getValue(), false));
			return page(list, p);
		case "unblock":
			if (me.blocked.remove(t) == null)
				throw new Failure(20009, "차단한 사용자가 아닙니다.");
			return new HashMap<>();
		}
		throw new Failure(10005, "unknown request mobile/friend/" + op);
	}

	private static int mutual(Node a, Node b) {
		int n = 0;
		for (Node f : a.friends.keySet())
			if (b.friends.containsKey(f))
				n++;
		return n;
	}

	private static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static Map<String, Object> info(Node n, Edge e, boolean twoWay) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("message", e.message);
		m.put("date", date(e.date));
		m.put("characterName", n.name());
		m.put("characterID", n.id);
		m.put("isTwoWay", twoWay);
		return m;
	}

	private Map<String, Object> recommended(Node me, Node n, int serverSN) {
		int score = mutual(me, n);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("characterID", n.id);
		m.put("characterLevel", n.friends.size() + 1);
		m.put("characterName", n.name());
		m.put("characterSN", n.sn);
		m.put("extraData", n.linkType == null ? "" : n.linkType);
		m.put("isUse", n.owner != null);
		m.put("nexonSN", n.owner == null ? 0 : n.owner.sn);
		m.put("p2Ping", n.pushId != null && !n.pushId.isEmpty());
		m.put("recommendString", score > 0 ? "함께 아는 친구 " + score + "명" : "새로 가입한 사용자");
		m.put("registrationDate", date(n.registered));
		m.put("score", score);
		m.put("serviceID", n.service);
		m.put("serviceServerSN", serverSN);
		m.put("togetherPlayService", Collections.singletonMap(n.service, true));
		m.put("userSN", n.sn);
		return m;
	}

	/** One page of list: offset is the page index (from 1), count the page size; 1 and 20 when absent. */
	private static Map<String, Object> page(List<Map<String, Object>> list, Map<String, String> p) throws Failure {
		int index = Math.max(1, number(p, "offset", 1));
		int size = Math.max(1, number(p, "count", 20));
		int from = Math.min(list.size(), (index - 1) * size);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("totalCount", list.size());
		r.put("pageIndex", index);
		r.put("entry", list.subList(from, Math.min(list.size(), from + size)));
		return r;
	}
}
