package com.veldetix.ads;

/**
 * Exception Listener
 */
public interface AdExceptionListener
{
	/**
	 * Override this method to get Exception caught inside VeldeTix SDK 
	 * @param e The ad exception
	 */
	public void onExceptionCaught(AdException e);	
}
