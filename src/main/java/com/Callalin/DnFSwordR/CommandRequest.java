/*
 * Builds request values made of a method name and a Parameter that carries an app id, an optional
 * action and a list of product ids. Constructors are private, so instances come only from the
 * static factories, and Converter.toJson serializes them.
 */
package com.Callalin.DnFSwordR;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {

	public static class Parameter {
		public final String appid;
		public final List<String> product_id;
		public final String action;

		private Parameter(String appid, String action, String... product_id) {
			this.appid = appid;
			this.action = action;
			this.product_id = new ArrayList<String>();

			// The varargs array is copied into a new list, so a null array gives an empty list
			// rather than a null field.
			if (product_id != null)
				for (String s : product_id)
					this.product_id.add(s);
		}


		private Parameter(String appid, String... product_id) {
			this.appid = appid;
			this.action = null;
			this.product_id = new ArrayList<String>();

			if (product_id != null)
				for (String s : product_id)
					this.product_id.add(s);
		}

		public static Parameter makeParam(String appid, String... product_id)
		{
			return new Parameter(appid, product_id);
		}

		/**
		 * This overload takes an explicit array and is chosen when an action string precedes the
		 * product ids.
		 */
		public static Parameter makeParam(String appid, String action, String[] product_id)
		{
			return new Parameter(appid, action, product_id);
		}
	}
	
	public final String method;
	public final Parameter param;

	private CommandRequest(String method, Parameter param) {
		this.method = method;
		this.param = param;
	}

	public static CommandRequest makeRequest(String method, Parameter param)
	{
		return new CommandRequest(method, param);
	}
}
