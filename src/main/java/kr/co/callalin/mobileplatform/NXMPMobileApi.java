/*
 * Client for the platform server's mobile endpoints: MID issue and match, user registration, and
 * friend lists and actions. Each public method builds a URL-encoded form body and hands it, with
 * an Answer, to post. post runs send on the single worker thread, the Answer parses the reply
 * there, and then either its deliver calls the matching listener method on the main looper or
 * listener.error gets the failure. Each list endpoint has two public methods, one with paging and
 * one without, that share a private overload taking the built body.
 */
package kr.co.callalin.mobileplatform;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMPFriendInfo;
import kr.co.callalin.mobileplatform.NXMobilePlatform.NXMPRecommendedFriendInfo;

/**
 * Mobile API of the platform server (MID, user registration, friends). Each request is a form
 * POST sent on a worker thread; its answer reaches the listener on the main looper.
 */
public class NXMPMobileApi
{
	/**
	 * Platform server used when the system property nxmp.server is not set.
	 */
	private static final String DEFAULT_SERVER = "https://mp.platform.example";

	/**
	 * Timeouts in ms used by every request of this class. NXMPP2OpenApi passes its own values to
	 * send.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int RESPONSE_TIMEOUT = 30000;

	/**
	 * Pattern for the date fields in friend list entries.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * One worker thread, so requests reach the server in the order they were made. NXMPP2OpenApi
	 * sends on it too.
	 */
	public static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		// A daemon thread, so a pending request does not keep the VM alive.
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "NXMPMobileApi");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Read on the main looper when a reply arrives, so whichever listener is set at that moment
	 * gets it.
	 */
	private NXMPMobileApiListener listener;

	public NXMPMobileApi()
	{
	}

	public void setMobileApiListener(NXMPMobileApiListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Form-encodes name/value pairs as UTF-8; a null value is sent empty.
	 */
	public static String form(String... pairs)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			// Arguments are read two at a time, so an odd count fails on the missing value. For
			// example, form("a", "x y", "b", null) gives a=x+y&b=.
			for (int i = 0; i < pairs.length; i += 2)
			{
				if (i > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=');
				sb.append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
			}
		}
		catch (IOException e)
		{
			// Only UnsupportedEncodingException can land here, and UTF-8 is a charset every Java
			// platform must support.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * Posts body to path on the platform server and returns its JSON reply. Runs on the calling
	 * thread. A reply with ErrorCode, no connection (-999999999) and an unreadable reply
	 * (-999999998) are thrown as NXException.
	 */
	public static HashMap send(String path, String body, int connectionTimeOut, int responseTimeOut) throws NXException
	{
		String text;
		try
		{
			// The nxmp.server system property, when set, replaces the default server. path is
			// appended after a slash.
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("nxmp.server", DEFAULT_SERVER) + "/" + path).openConnection();
			conn.setConnectTimeout(connectionTimeOut);
			conn.setReadTimeout(responseTimeOut);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Codes of 400 and up are read from the error stream, so a JSON error body still
			// reaches the ErrorCode check. If either stream is null, the text stays empty.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null)
			{
				byte[] buf = new byte[4096];
				int n;
				// read returns -1 at the end of the stream, which ends the copy.
				while ((n = in.read(buf)) > 0)
					bytes.write(buf, 0, n);
				in.close();
			}
			conn.disconnect();
			text = bytes.toString("UTF-8");
		}
		catch (IOException e)
		{
			// Any I/O failure, timeouts included, becomes code -999999999.
			throw new NXException(-999999999, "서버에 연결할 수 없습니다. " + e);
		}

		HashMap result;
		try
		{
			// Gson turns JSON numbers into Double in a raw HashMap, which is why every reader
			// casts to Number. Empty text yields null and malformed text throws, and both cases
			// lead to the -999999998 error below.
			result = new Gson().fromJson(text, HashMap.class);
		}
		catch (RuntimeException e)
		{
			result = null;
		}
		if (result == null)
			throw new NXException(-999999998, "서버의 응답을 읽을 수 없습니다.");
		// A reply that carries ErrorCode is a server error even on HTTP success, and its
		// ErrorMessage goes with it.
		if (result.containsKey("ErrorCode"))
			throw new NXException(((Number) result.get("ErrorCode")).intValue(), (String) result.get("ErrorMessage"));
		return result;
	}

	/**
	 * Sends the request on the worker thread; answer reads the reply there and is delivered on the
	 * main looper, or the listener gets error.
	 */
	private void post(final String path, final String body, final Answer answer)
	{
		worker.execute(new Runnable()
		{
			public void run()
			{
				NXException error = null;
				try
				{
					// read runs here on the worker, so a missing field or bad cast while parsing
					// is caught below instead of failing on the main thread.
					answer.read(send(path, body, CONNECTION_TIMEOUT, RESPONSE_TIMEOUT));
				}
				catch (NXException e)
				{
					error = e;
				}
				catch (Exception e)
				{
					// Parse failures from answer.read, such as a missing field or an unparseable
					// date, get the same -999999998 code as an unreadable reply.
					error = new NXException(-999999998, "서버의 응답을 읽을 수 없습니다. " + e);
				}
				final NXException ex = error;
				// Exactly one of listener.error and answer.deliver runs on the main looper, and
				// only after the worker has finished with answer.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						if (ex != null)
							listener.error(NXMPMobileApi.this, ex);
						else
							answer.deliver();
					}
				});
			}
		});
	}

	private abstract class Answer
	{
		/**
		 * Written by read on the worker and read by deliver on the main looper. The Handler post
		 * orders the two.
		 */
		HashMap result;

		void read(HashMap result) throws Exception
		{
			this.result = result;
		}

		abstract void deliver();
	}

	/**
	 * Reply of a list op: {"totalCount","pageIndex","entry":[...]}.
	 */
	private abstract class ListAnswer extends Answer
	{
		int pageIndex;
		int totalCount;
		List<Map> entries;

		void read(HashMap result) throws Exception
		{
			super.read(result);
			// A missing pageIndex, totalCount or entry fails here or in the loops below, and the
			// failure reaches listener.error.
			pageIndex = ((Number) result.get("pageIndex")).intValue();
			totalCount = ((Number) result.get("totalCount")).intValue();
			entries = (List<Map>) result.get("entry");
		}
	}

	private abstract class FriendListAnswer extends ListAnswer
	{
		ArrayList<NXMPFriendInfo> friends = new ArrayList<NXMPFriendInfo>();

		void read(HashMap result) throws Exception
		{
			super.read(result);
			// Each reply gets its own SimpleDateFormat, since instances hold parsing state.
			SimpleDateFormat sformat = new SimpleDateFormat(DATE_FORMAT);
			for (Map e : entries)
			{
				NXMPFriendInfo info = new NXMPFriendInfo();
				info.message = (String) e.get("message");
				info.date = sformat.parse((String) e.get("date"));
				info.characterName = (String) e.get("characterName");
				info.characterID = (String) e.get("characterID");
				// isTwoWay is cast, not converted, so each entry must carry a JSON boolean there.
				info.isTwoWay = (Boolean) e.get("isTwoWay");
				friends.add(info);
			}
		}
	}

	private abstract class RecommendedListAnswer extends ListAnswer
	{
		ArrayList<NXMPRecommendedFriendInfo> friends = new ArrayList<NXMPRecommendedFriendInfo>();

		void read(HashMap result) throws Exception
		{
			super.read(result);
			SimpleDateFormat sformat = new SimpleDateFormat(DATE_FORMAT);
			for (Map e : entries)
			{
				NXMPRecommendedFriendInfo info = new NXMPRecommendedFriendInfo();
				info.characterID = (String) e.get("characterID");
				// Numeric fields are narrowed from Gson's Double: to int for level, score and
				// server SN, and to long for the other SN fields.
				info.characterLevel = ((Number) e.get("characterLevel")).intValue();
				info.characterName = (String) e.get("characterName");
				info.characterSN = ((Number) e.get("characterSN")).longValue();
				info.extraData = (String) e.get("extraData");
				info.isUse = (Boolean) e.get("isUse");
				info.nexonSN = ((Number) e.get("nexonSN")).longValue();
				info.p2Ping = (Boolean) e.get("p2Ping");
				info.recommendString = (String) e.get("recommendString");
				info.registrationDate = sformat.parse((String) e.get("registrationDate"));
				info.score = ((Number) e.get("score")).intValue();
				info.serviceID = (String) e.get("serviceID");
				info.serviceServerSN = ((Number) e.get("serviceServerSN")).intValue();
				Map together = (Map) e.get("togetherPlayService");
				// togetherPlayService is copied into a new HashMap, or left null when absent.
				info.togetherPlayService = together == null ? null : new HashMap(together);
				info.userSN = ((Number) e.get("userSN")).longValue();
				friends.add(info);
			}
		}
	}

	private static String friendForm(String accessToken, String characterID, String serviceID, String serverSN, String... more)
	{
		// Every friend call starts with these four fields, and any extra pairs follow. For
		// example, friendForm("t", "c", "s", "1", "target_id", "x") gives
		// access_token=t&character_id=c&service_id=s&server_sn=1&target_id=x.
		String body = form("access_token", accessToken, "character_id", characterID, "service_id", serviceID, "server_sn", serverSN);
		return more.length == 0 ? body : body + "&" + form(more);
	}

	private static String[] page(int offset, int count)
	{
		// page(0, 20) becomes offset=0&count=20 once passed through form.
		return new String[] { "offset", String.valueOf(offset), "count", String.valueOf(count) };
	}

	public void issueMid(String udid)
	{
		post("mobile/mid/issue", form("udid", udid), new Answer()
		{
			void deliver()
			{
				// Mid arrives as a JSON number and is read as a long.
				listener.issueMidSuccess(NXMPMobileApi.this, ((Number) result.get("Mid")).longValue());
			}
		});
	}

	public void matchMid(long mid, String accessToken)
	{
		post("mobile/mid/match", form("mid", String.valueOf(mid), "access_token", accessToken), new Answer()
		{
			void deliver()
			{
				// The whole reply map is passed on unparsed.
				listener.matchMidSuccess(NXMPMobileApi.this, result);
			}
		});
	}

	public void registerUser(String serviceID, String userKey, String linkType, String pushRegistId)
	{
		post("mobile/user/register", form("service_id", serviceID, "user_key", userKey, "link_type", linkType, "push_regist_id", pushRegistId), new Answer()
		{
			void deliver()
			{
				listener.registSuccess(NXMPMobileApi.this, result);
			}
		});
	}

	// friend

	public void friendListRecommeded(String accessToken, String characterID, String serviceID, String serverSN, int offset, int count)
	{
		friendListRecommeded(friendForm(accessToken, characterID, serviceID, serverSN, page(offset, count)));
	}

	/**
	 * The overloads without offset and count send none, so the server's paging applies.
	 */
	public void friendListRecommeded(String accessToken, String characterID, String serviceID, String serverSN)
	{
		friendListRecommeded(friendForm(accessToken, characterID, serviceID, serverSN));
	}

	private void friendListRecommeded(String body)
	{
		post("mobile/friend/recommended", body, new RecommendedListAnswer()
		{
			void deliver()
			{
				// pageIndex, totalCount and friends were filled by read on the worker before this
				// runs.
				listener.onFriendListRecommeded(NXMPMobileApi.this, pageIndex, totalCount, friends);
			}
		});
	}

	public void removeFriendRecommended(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/removeRecommended", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				// Action replies carry nothing the listener needs, so the base Answer only stores
				// them.
				listener.onRemoveFriendRecommended(NXMPMobileApi.this);
			}
		});
	}

	public void addFriend(String accessToken, String characterID, String serviceID, String serverSN, String targetID, String comment)
	{
		post("mobile/friend/add", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID, "comment", comment), new Answer()
		{
			void deliver()
			{
				listener.onAddFriend(NXMPMobileApi.this);
			}
		});
	}

	public void friendListPended(String accessToken, String characterID, String serviceID, String serverSN, int offset, int count)
	{
		friendListPended(friendForm(accessToken, characterID, serviceID, serverSN, page(offset, count)));
	}

	public void friendListPended(String accessToken, String characterID, String serviceID, String serverSN)
	{
		friendListPended(friendForm(accessToken, characterID, serviceID, serverSN));
	}

	private void friendListPended(String body)
	{
		post("mobile/friend/pended", body, new FriendListAnswer()
		{
			void deliver()
			{
				listener.onFriendListPended(NXMPMobileApi.this, pageIndex, totalCount, friends);
			}
		});
	}

	public void removeFriendRequest(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/removeRequest", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				listener.onRemoveFriendRequest(NXMPMobileApi.this);
			}
		});
	}

	public void friendListRequested(String accessToken, String characterID, String serviceID, String serverSN, int offset, int count)
	{
		friendListRequested(friendForm(accessToken, characterID, serviceID, serverSN, page(offset, count)));
	}

	public void friendListRequested(String accessToken, String characterID, String serviceID, String serverSN)
	{
		friendListRequested(friendForm(accessToken, characterID, serviceID, serverSN));
	}

	private void friendListRequested(String body)
	{
		post("mobile/friend/requested", body, new FriendListAnswer()
		{
			void deliver()
			{
				listener.onFriendListRequested(NXMPMobileApi.this, pageIndex, totalCount, friends);
			}
		});
	}

	public void approveFriend(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/approve", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				listener.onApproveFriend(NXMPMobileApi.this);
			}
		});
	}

	public void ignoreFriendRequest(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/ignore", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				listener.onIgnoreFriendReq(NXMPMobileApi.this);
			}
		});
	}

	public void blockFriend(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/block", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				listener.onBlockFriend(NXMPMobileApi.this);
			}
		});
	}

	public void friendList(String accessToken, String characterID, String serviceID, String serverSN, int offset, int count)
	{
		friendList(friendForm(accessToken, characterID, serviceID, serverSN, page(offset, count)));
	}

	public void friendList(String accessToken, String characterID, String serviceID, String serverSN)
	{
		friendList(friendForm(accessToken, characterID, serviceID, serverSN));
	}

	private void friendList(String body)
	{
		post("mobile/friend/list", body, new FriendListAnswer()
		{
			void deliver()
			{
				listener.onFriendList(NXMPMobileApi.this, pageIndex, totalCount, friends);
			}
		});
	}

	public void removeFriend(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/remove", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				listener.onRemoveFriend(NXMPMobileApi.this);
			}
		});
	}

	public void friendListBlocked(String accessToken, String characterID, String serviceID, String serverSN, int offset, int count)
	{
		friendListBlocked(friendForm(accessToken, characterID, serviceID, serverSN, page(offset, count)));
	}

	public void friendListBlocked(String accessToken, String characterID, String serviceID, String serverSN)
	{
		friendListBlocked(friendForm(accessToken, characterID, serviceID, serverSN));
	}

	private void friendListBlocked(String body)
	{
		post("mobile/friend/blocked", body, new FriendListAnswer()
		{
			void deliver()
			{
				listener.onFriendListBlocked(NXMPMobileApi.this, pageIndex, totalCount, friends);
			}
		});
	}

	public void unblockFriend(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/unblock", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				listener.onUnblockFriend(NXMPMobileApi.this);
			}
		});
	}

	public void oneWayFriendList(String accessToken, String characterID, String serviceID, String serverSN, int offset, int count)
	{
		oneWayFriendList(friendForm(accessToken, characterID, serviceID, serverSN, page(offset, count)));
	}

	public void oneWayFriendList(String accessToken, String characterID, String serviceID, String serverSN)
	{
		oneWayFriendList(friendForm(accessToken, characterID, serviceID, serverSN));
	}

	private void oneWayFriendList(String body)
	{
		post("mobile/friend/oneWay", body, new FriendListAnswer()
		{
			void deliver()
			{
				listener.onOneWayFriendList(NXMPMobileApi.this, pageIndex, totalCount, friends);
			}
		});
	}

	public void removeOneWayFriend(String accessToken, String characterID, String serviceID, String serverSN, String targetID)
	{
		post("mobile/friend/removeOneWay", friendForm(accessToken, characterID, serviceID, serverSN, "target_id", targetID), new Answer()
		{
			void deliver()
			{
				listener.onRemoveOneWayFriend(NXMPMobileApi.this);
			}
		});
	}

	/**
	 * Results of NXMPMobileApi requests, called on the main looper.
	 */
	public interface NXMPMobileApiListener
	{
		/**
		 * Receives registerUser's full reply map.
		 */
		void registSuccess(NXMPMobileApi api, HashMap result);

		void issueMidSuccess(NXMPMobileApi api, long mid);

		void matchMidSuccess(NXMPMobileApi api, HashMap result);

		/**
		 * Receives every failed request, with the codes set in send and post.
		 */
		void error(NXMPMobileApi api, NXException ex);

		void onFriendListRecommeded(NXMPMobileApi api, int curPageIndex, int totalCount, ArrayList<NXMPRecommendedFriendInfo> resultArray);

		void onRemoveFriendRecommended(NXMPMobileApi api);

		void onAddFriend(NXMPMobileApi api);

		void onFriendListPended(NXMPMobileApi api, int curPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onRemoveFriendRequest(NXMPMobileApi api);

		void onFriendListRequested(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onApproveFriend(NXMPMobileApi api);

		void onIgnoreFriendReq(NXMPMobileApi api);

		void onBlockFriend(NXMPMobileApi api);

		void onFriendList(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onRemoveFriend(NXMPMobileApi api);

		void onFriendListBlocked(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onUnblockFriend(NXMPMobileApi api);

		void onOneWayFriendList(NXMPMobileApi api, int currentPageIndex, int totalCount, ArrayList<NXMPFriendInfo> resultArray);

		void onRemoveOneWayFriend(NXMPMobileApi api);
	}
}
