package kr.co.callalin.mobileplatform.p2;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import kr.co.callalin.crypto.NXMPCrypto;
import kr.co.callalin.mobileplatform.NXException;
import kr.co.callalin.mobileplatform.NXMPMobileApi;

/**
 * P2 open API of the platform server (login, access token validation). Requests carry the
 * consumer key and, when a key and secret are set, an HMAC-SHA256 signature of the body made with
 * the consumer secret; they are sent on NXMPMobileApi's worker thread and answered to the listener
 * on the main looper.
 */
public class NXMPP2OpenApi
{
	private final String consumerKey;
	private final String consumerSecret;

	/**
	 * Read when the main looper hands a request to the worker, after the caller's current task, so
	 * values set right after login in that task still apply to it.
	 */
	private volatile int connectionTimeOut = 30000;
	private volatile int responseTimeOut = 30000;

	public NXMPP2OpenApi(String consumerKey, String consumerSecret)
	{
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public void setConnectionTimeOut(int timeout)
	{
		connectionTimeOut = timeout;
	}

	public void setResponseTimeOut(int timeout)
	{
		responseTimeOut = timeout;
	}

	public void login(String id, String password, final NXMPP2OpenApiLoginListener listener)
	{
		post("p2/login", NXMPMobileApi.form("id", id, "password", password), listener, false);
	}

	public void validateAccessToken(String accessToken, final NXMPP2OpenApiLoginListener listener)
	{
		post("p2/validate", NXMPMobileApi.form("access_token", accessToken), listener, true);
	}

	private void post(final String path, final String params, final NXMPP2OpenApiLoginListener listener, final boolean validate)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				send(path, params, listener, validate, connectionTimeOut, responseTimeOut);
			}
		});
	}

	private void send(final String path, final String params, final NXMPP2OpenApiLoginListener listener, final boolean validate, final int connectionTimeOut, final int responseTimeOut)
	{
		NXMPMobileApi.worker.execute(new Runnable()
		{
			public void run()
			{
				HashMap result = null;
				NXException error = null;
				try
				{
					String body = params + "&" + NXMPMobileApi.form("consumer_key", consumerKey);
					if (consumerKey != null && consumerKey.length() > 0 && consumerSecret != null && consumerSecret.length() > 0)
						body += "&" + NXMPMobileApi.form("signature", NXMPCrypto.encHmacSha256ToBase64String(consumerSecret, body));
					result = NXMPMobileApi.send(path, body, connectionTimeOut, responseTimeOut);
				}
				catch (NXException e)
				{
					error = e;
				}
				catch (Exception e)
				{
					error = new NXException(-999999998, e.toString());
				}
				final HashMap answer = result;
				final NXException ex = error;
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						if (ex != null)
							listener.error(NXMPP2OpenApi.this, ex);
						else if (validate)
							listener.validateSuccess(NXMPP2OpenApi.this, (String) answer.get("AccessToken"), (String) answer.get("AccessTokenSecret"));
						else
							listener.loginSuccess(NXMPP2OpenApi.this, answer);
					}
				});
			}
		});
	}

	/**
	 * Results of login and validateAccessToken, called on the main looper.
	 */
	public interface NXMPP2OpenApiLoginListener
	{
		void loginSuccess(NXMPP2OpenApi openApi, HashMap loginInfo);

		void validateSuccess(NXMPP2OpenApi openApi, String accessToken, String accessTokenSecret);

		void error(NXMPP2OpenApi openApi, NXException ex);
	}
}
