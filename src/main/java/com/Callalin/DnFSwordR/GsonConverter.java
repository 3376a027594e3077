/*
 * Turns a CommandRequest into JSON, and JSON back into a Response, with one shared Gson instance.
 */
package com.Callalin.DnFSwordR;

import com.google.gson.Gson;

/**
 * Converter backed by Gson.
 */
class GsonConverter implements Converter
{
	private final Gson m_Gson = new Gson();

	public String toJson(CommandRequest command)
	{
		return m_Gson.toJson(command);
	}

	public Response fromJson(String json)
	{
		return m_Gson.fromJson(json, Response.class);
	}
}
