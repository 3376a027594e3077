/*
 * Contract for turning a CommandRequest into JSON and parsing JSON into a Response.
 */
package com.Callalin.DnFSwordR;

public interface Converter
{
	String toJson(CommandRequest command);
	Response fromJson(String json);
}
