/*
 * Keeps a process-wide list of VeldeTixRequest objects, reached through getSharedQueue. It numbers
 * each request as it is added and can flag them all as cancelled.
 */
package com.veldetix.ads;

import java.util.ArrayList;

class VeldeTixRequestQueue implements VeldeTixPrivate
{
	private static VeldeTixRequestQueue instance;
	public static synchronized VeldeTixRequestQueue getSharedQueue()
	{
		if (instance == null)
		{
			instance = new VeldeTixRequestQueue();
		}

		return instance;
	}
	
	private ArrayList<VeldeTixRequest> requestList = new ArrayList<VeldeTixRequest>();
	private int nextQueueId = 0;
	
	public VeldeTixRequestQueue()
	{
	}
	
	public void add(VeldeTixRequest request)
	{
		synchronized(this)
		{
			// Pre-increment, so ids start at 1 and isLastRequest is true only for the request
			// added most recently.
			request.queueId = ++nextQueueId;
			requestList.add(request);
		}
	}
	
	public void remove(VeldeTixRequest request)
	{
		synchronized(this)
		{
			requestList.remove(request);
		}
	}
	
	public VeldeTixRequest getLast()
	{
		return requestList.size() > 0 ? requestList.get(requestList.size() - 1) : null;
	}
	
	public int size()
	{
		return requestList.size();
	}
	
	public boolean isLastRequest(VeldeTixRequest request)
	{
		return request.queueId == nextQueueId;
	}
	
	/**
	 * Only sets each request's cancel flag; requests stay in the list until remove is called.
	 */
	public void cancelAll()
	{
		synchronized(this)
		{
			for (VeldeTixRequest request: requestList)
			{
				request.cancel();
			}
		}
	}
}
