/*
 * Stand-in for the VeldeTix ad server (https://tp.adserver.example), which no machine here
 * reaches. It serves the calls VeldeTixRequest makes (/app_sessions, /ad_requests,
 * /ad_requests/cached, PUT /ad_impressions/{id}, /ad_impressions/{id}/clicked,
 * /ad_impressions/{id}/active, PUT /push_notifications/{id}) and the ad images it hands out.
 * Ads are given by its starter and chosen by event_index (the n-th ad added answers event n);
 * impression ids, access tokens and expiry come from its own state, and it records sessions,
 * ad requests, displays, clicks, active checks and push runs for the run to read.
 * It listens on 127.0.0.1 on a free port; point the SDK at it with
 * System.setProperty("veldetix.server", server.url()).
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
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdServer {
	public static final int VIEW_TYPE_NATIVE = 0;
	public static final int VIEW_TYPE_WEB = 1;

	/** One ad the starter gave; its fields may be changed before it is requested. */
	public static class Ad {
		public final int eventIndex;
		public final int viewType;
		public final byte[] png;
		public final String clickUrl;
		public final String html;
		public int expireSeconds = 300;
		public boolean overrideCloseMode;
		public int autoCloseTimer;
		public int barHeight = 40;

		Ad(int eventIndex, int viewType, byte[] png, String clickUrl, String html) {
			this.eventIndex = eventIndex;
			this.viewType = viewType;
			this.png = png;
			this.clickUrl = clickUrl;
			this.html = html;
		}
	}

	/** A display the SDK reported. */
	public static class Display {
		public final int impressionId;
		public final long reqTime;
		public final long imageTime;

		Display(int impressionId, long reqTime, long imageTime) {
			this.impressionId = impressionId;
			this.reqTime = reqTime;
			this.imageTime = imageTime;
		}
	}

	private static class Impression {
		final Ad ad;
		String accessToken;
		final long expiresAt;
		boolean displayed;

		Impression(Ad ad, String accessToken) {
			this.ad = ad;
			this.accessToken = accessToken;
			this.expiresAt = ad.expireSeconds > 0 ? System.currentTimeMillis() + ad.expireSeconds * 1000L : Long.MAX_VALUE;
		}

		boolean isAlive() {
			return !displayed && System.currentTimeMillis() < expiresAt;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	private final String imagePrefix = "img" + Long.toHexString(System.nanoTime());
	private final List<Ad> ads = new CopyOnWriteArrayList<Ad>();
	private final Map<Integer, Impression> impressions = new HashMap<Integer, Impression>();
	private final Map<Integer, String> pushNotifications = new HashMap<Integer, String>();
	private int nextImpressionId = 1;
	private int nextSessionId = 1;
	private int nextPushId = 1;
	private volatile long delayMillis;

	private final List<Map<String, String>> sessions = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<Display> displays = new CopyOnWriteArrayList<Display>();
	private final List<Integer> clicks = new CopyOnWriteArrayList<Integer>();
	private final List<Integer> activeChecks = new CopyOnWriteArrayList<Integer>();
	private final List<Map<String, String>> pushRuns = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<String> imageFetches = new CopyOnWriteArrayList<String>();

	private AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static AdServer start() throws IOException {
		AdServer adServer = new AdServer();
		adServer.server.start();
		return adServer;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Adds a native image ad; it answers the next event index (1, 2, ...). */
	public Ad addNativeAd(byte[] png, String clickUrl) {
		return addAd(VIEW_TYPE_NATIVE, png, clickUrl, null);
	}

	/** Adds a web ad; its HTML should hold an action/back link. */
	public Ad addWebAd(String html) {
		return addAd(VIEW_TYPE_WEB, null, null, html);
	}

	private synchronized Ad addAd(int viewType, byte[] png, String clickUrl, String html) {
		Ad ad = new Ad(ads.size() + 1, viewType, png, clickUrl, html);
		ads.add(ad);
		return ad;
	}

	/** Ad requests are recorded at once but answered only after this delay. */
	public void setDelayMillis(long delayMillis) {
		this.delayMillis = delayMillis;
	}

	/** Issues a push notification and returns its token, the JSON a push message carries. */
	public synchronized String newPushToken(int contentId) {
		int id = nextPushId++;
		String token = "{\"push_notification_id\":" + id + ",\"push_notification_content_id\":" + contentId + "}";
		pushNotifications.put(id, token);
		return token;
	}

	public List<Map<String, String>> sessions() { return sessions; }
	public List<Map<String, String>> adRequests() { return adRequests; }
	public List<Display> displays() { return displays; }
	public List<Integer> clicks() { return clicks; }
	public List<Integer> activeChecks() { return activeChecks; }
	public List<Map<String, String>> pushRuns() { return pushRuns; }
	public List<String> imageFetches() { return imageFetches; }

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			String[] parts = path.substring(1).split("/");

			if (method.equals("POST") && path.equals("/app_sessions")) {
				reply(exchange, 200, session(params));
			} else if (method.equals("POST") && (path.equals("/ad_requests") || path.equals("/ad_requests/cached"))) {
				params.put("path", path);
				adRequests.add(params);
				if (delayMillis > 0) Thread.sleep(delayMillis);
				reply(exchange, 200, adRequest(params));
			} else if (method.equals("GET") && parts.length == 2 && parts[0].equals("images")) {
				byte[] png = image(parts[1]);
				if (png == null) {
					reply(exchange, 404, error(7, "No such image"));
				} else {
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					send(exchange, 200, png);
				}
			} else if (parts.length >= 2 && parts[0].equals("ad_impressions")) {
				impressionCall(exchange, method, Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "", params);
			} else if (method.equals("PUT") && parts.length == 2 && parts[0].equals("push_notifications")) {
				reply(exchange, pushRun(Integer.parseInt(parts[1]), params) ? 200 : 404, "{\"push_notification\":{\"id\":" + parts[1] + "}}");
			} else {
				reply(exchange, 404, error(-1, "No such call: " + method + " " + path));
			}
		} catch (Exception e) {
			reply(exchange, 400, error(-1, String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private synchronized String session(Map<String, String> params) {
		sessions.add(params);
		String apiKey = params.get("api_key");
		if (apiKey == null || apiKey.length() == 0) {
			return error(1, "No API Key");
		}
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("auth", map("access_token", newToken()));
		json.put("session", map("id", nextSessionId++));
		return new Gson().toJson(json);
	}

	private synchronized String adRequest(Map<String, String> params) {
		int eventIndex = Integer.parseInt(params.get("event_index"));
		if (eventIndex < 1 || eventIndex > ads.size()) {
			return error(6, "No ad for event_index " + eventIndex);
		}
		Ad ad = ads.get(eventIndex - 1);
		int id = nextImpressionId++;
		Impression impression = new Impression(ad, newToken());
		impressions.put(id, impression);

		Map<String, Object> adImpression = new LinkedHashMap<String, Object>();
		adImpression.put("id", id);
		adImpression.put("ad_type", ad.viewType == VIEW_TYPE_WEB ? "web" : "native");
		adImpression.put("click_url", ad.clickUrl);
		adImpression.put("html_code", ad.html);
		adImpression.put("image_url", ad.png == null ? null : url() + "/images/" + imagePrefix + "_" + ad.eventIndex + ".png");
		adImpression.put("expire_seconds", ad.expireSeconds);
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("auth", map("access_token", impression.accessToken));
		json.put("ad_impression", adImpression);
		Map<String, Object> frameData = map("bar_height", ad.barHeight);
		frameData.put("bar_title_image_flag", true);
		frameData.put("frame_color", "f6f6f6");
		json.put("frame_data", frameData);
		Map<String, Object> viewData = map("view_type", ad.viewType);
		viewData.put("auto_close_timer", ad.autoCloseTimer);
		viewData.put("override_close_mode_flag", ad.overrideCloseMode);
		json.put("view_data", viewData);
		return new Gson().toJson(json);
	}

	private byte[] image(String name) {
		imageFetches.add(name);
		for (Ad ad : ads) {
			if (ad.png != null && name.equals(imagePrefix + "_" + ad.eventIndex + ".png")) {
				return ad.png;
			}
		}
		return null;
	}

	private synchronized void impressionCall(HttpExchange exchange, String method, int id, String call, Map<String, String> params) throws IOException {
		Impression impression = impressions.get(id);
		if (impression == null) {
			reply(exchange, call.equals("active") ? 200 : 404, error(6, "No such impression " + id));
		} else if (!impression.accessToken.equals(params.get("access_token"))) {
			reply(exchange, call.equals("active") ? 200 : 401, error(6, "Wrong access token"));
		} else if (method.equals("PUT") && call.equals("")) {
			impression.displayed = true;
			displays.add(new Display(id, Long.parseLong(params.get("req_time")), Long.parseLong(params.get("image_time"))));
			reply(exchange, 200, new Gson().toJson(map("ad_impression", map("id", id))));
		} else if (method.equals("GET") && call.equals("clicked")) {
			clicks.add(id);
			reply(exchange, 200, new Gson().toJson(map("ad_impression", map("id", id))));
		} else if (method.equals("GET") && call.equals("active")) {
			activeChecks.add(id);
			impression.accessToken = newToken();
			Map<String, Object> json = map("auth", map("access_token", impression.accessToken));
			json.put("ad_impression", map("active", impression.isAlive()));
			reply(exchange, 200, new Gson().toJson(json));
		} else {
			reply(exchange, 404, error(-1, "No such call: " + method + " " + call));
		}
	}

	private synchronized boolean pushRun(int id, Map<String, String> params) {
		if (!pushNotifications.containsKey(id)) {
			return false;
		}
		params.put("push_notification_id", Integer.toString(id));
		pushRuns.add(params);
		return true;
	}

	private String newToken() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	private static String error(int type, String message) {
		Map<String, Object> error = map("type", type);
		error.put("message", message);
		return new Gson().toJson(map("error", error));
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (form == null || form.length() == 0) return params;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
