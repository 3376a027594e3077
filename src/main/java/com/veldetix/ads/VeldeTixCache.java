/*
 * Caches ad requests by integer hash and ad bitmaps by file name, with one shared instance that
 * getSharedCache creates on first use. The request methods swallow every exception, so a failed
 * put or remove leaves the table unchanged without any error. The image table holds at most two
 * bitmaps, and clearImage and clearAll recycle every cached bitmap before emptying it.
 */
package com.veldetix.ads;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Iterator;

class VeldeTixCache implements VeldeTixPrivate
{
	private final int imageLimitCount = 2;
	
	private static VeldeTixCache instance = null;
	
	private Hashtable<Integer, VeldeTixRequest> requestCacheTable;
	private Hashtable<String, Bitmap> imageCacheTable;
	
	public VeldeTixCache(){
		requestCacheTable = new  Hashtable<Integer, VeldeTixRequest>();
		imageCacheTable = new  Hashtable<String, Bitmap>();
	}
	
	public static VeldeTixCache getSharedCache(){
		if(instance == null)instance = new VeldeTixCache();
		return instance;
	}
	
	
	public VeldeTixRequest getRequest(int hash){
		if(requestCacheTable == null)
			requestCacheTable = new  Hashtable<Integer, VeldeTixRequest>();
		VeldeTixRequest request = null;
		try{
			request = requestCacheTable.get(hash);
		}catch(Exception e){
		}
		return request;
	}
	
	public void setRequest(VeldeTixRequest cachedAdRequest, int hash){
		try{
			requestCacheTable.put(hash, cachedAdRequest);
		}catch(Exception e){
		}
	}
	
	public void removeRequest(int hash){
		try{
			requestCacheTable.remove(hash);
		}catch(Exception e){
		}
	}
	
	public Bitmap getImage(String imagePath){
		// Keys by the text after the last slash, so "ads/img/a.png" becomes "a.png"; with no
		// slash, lastIndexOf gives -1 and the whole path is the key. Paths that share a file name
		// share one entry.
		String filename = imagePath.substring((imagePath.lastIndexOf('/')+1), imagePath.length());
		Bitmap adImage = imageCacheTable.get(filename);
		// A bitmap recycled elsewhere is dropped from the cache and reported as missing.
		if(adImage != null && adImage.isRecycled()){
			removeImage(filename);
			adImage = null;
		}
		return adImage;
	}
	
	public void setImage(String imagePath, Bitmap adImage){
		String filename = imagePath.substring((imagePath.lastIndexOf('/')+1), imagePath.length());
		// An existing key keeps its old bitmap, and the new one is not stored.
		if(!imageCacheTable.containsKey(filename)){
			if(!(imageCacheTable.size() < imageLimitCount)){
				// Evicts whichever key the Hashtable enumerates first, which follows hash order
				// rather than insertion order.
				String firstObject = imageCacheTable.keys().nextElement();
				removeImage(firstObject);
			}
			imageCacheTable.put(filename, adImage);
		}
	}
	
	private void removeImage(String filename){
		imageCacheTable.remove(filename);
	}
	
	public void clearRequest(){
		this.requestCacheTable.clear();
	}
	
	public void clearImage(){
		Iterator<Bitmap> bitmapIterator = this.imageCacheTable.values().iterator();
		while(bitmapIterator.hasNext()){
			Bitmap bitmap = bitmapIterator.next();
			bitmap.recycle();
		}
		this.imageCacheTable.clear();
	}
	
	public void clearAll(){
		this.clearRequest();
		this.clearImage();
	}
}
