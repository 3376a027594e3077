/*
 * Stand-in for the store's in-app billing, the service that the permission
 * com.tmoney.vending.INBILLING names; the real store can't be had here. It takes a command as
 * JSON and answers JSON computed from it. Every purchase stays unpaid unless a test's own call
 * to setPaid(true) says otherwise.
 */
package com.tmoney.vending;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class InBillingStore
{
	public static final int CODE_PAID = 0;
	public static final int CODE_UNPAID = 1;

	private static boolean s_bPaid = false;
	private static int s_nTransactions = 0;

	/** For tests only: no start, setting or other class calls it. */
	public static synchronized void setPaid(boolean bPaid)
	{
		s_bPaid = bPaid;
	}

	public static synchronized String request(String strCommand)
	{
		JsonObject command = JsonParser.parseString(strCommand).getAsJsonObject();
		JsonObject param = command.getAsJsonObject("param");
		JsonObject result = new JsonObject();
		result.add("product_id", param.get("product_id"));
		if (s_bPaid)
		{
			String txid = "TX" + System.currentTimeMillis() + "-" + (++s_nTransactions);
			JsonObject receipt = new JsonObject();
			receipt.add("appid", param.get("appid"));
			receipt.add("product_id", param.get("product_id"));
			receipt.addProperty("txid", txid);
			result.addProperty("code", CODE_PAID);
			result.addProperty("message", "Payment completed.");
			result.addProperty("txid", txid);
			result.addProperty("receipt", receipt.toString());
		}
		else
		{
			result.addProperty("code", CODE_UNPAID);
			result.addProperty("message", "Payment was not made.");
			result.addProperty("txid", "");
		}
		JsonObject reply = new JsonObject();
		reply.add("method", command.get("method"));
		reply.add("result", result);
		return reply.toString();
	}
}
