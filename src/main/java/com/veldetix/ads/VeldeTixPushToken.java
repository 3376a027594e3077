/*
 * Holds a push notification's ids and raw JSON; isUsed returns isAdRequested.
 */
package com.veldetix.ads;

class VeldeTixPushToken{
	
	public boolean isAdRequested;
	
	public int push_notification_id;
	public int push_notification_content_id;
	
	public String rawJson;
	
	public boolean isUsed(){
		return isAdRequested;
	}
}
