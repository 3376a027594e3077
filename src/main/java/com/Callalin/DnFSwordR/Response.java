package com.Callalin.DnFSwordR;

/**
 * The store's reply to a CommandRequest, built by Converter.fromJson.
 */
public class Response
{
	public static class Result {
		public int code;
		public String message;
		public String txid;
		public String receipt;
	}

	public String method;
	public Result result;
}
