/*
 * Holds one ad's data on its way to display: content fields, bar and badge decorations, in-app
 * display settings, and private flags for test mode, caching, display, click and activity. Callers
 * set the package-private fields directly. They check isValied and isActive before showing the ad,
 * and call reset to clear the flags and free the decoration bitmaps so the object can be reused.
 */
package com.veldetix.ads;

import android.graphics.Bitmap;

import java.util.Date;

class AdInfo implements VeldeTixPrivate, Cloneable {

	// Ad basic information
	boolean isOverridingCloseMode;
	String adImpressionId;
	String sessionId;
	int viewType;
	String adType;
	String adImagePath;
	Bitmap adImage;
	String clickUrl;
	String htmlCode;
	Date expireDate;
	
	// Ad bar information
	String barTitleImagePath;
	Bitmap barTitleImage;
	String barBgImagePath;
	Bitmap barBgImage;
	int barHeight;
	String accessToken;
	
	// Ad badge information
	String badgeImagePath;
	Bitmap badgeImage;
	int badgeOriginX;
	int badgeOriginY;
	
	// Ad information in App
	int autoCloseTimeoutInterval;
	String frameColor;
	boolean hideBarTitleImage;
	String barTitleAlign;
	
	private boolean isTestModeEnabled;
	private boolean isCached;
	private boolean isDisplayed;
	private boolean isClicked;
	private boolean isActive;

	public AdInfo() {
	}
	
	/**
	 * Shallow copy through Object.clone, so the copy shares its Bitmap and Date instances with
	 * this one; returns null if cloning throws.
	 */
	@Override
	public Object clone() {
		Object retInfo = null;
		try {
			retInfo = super.clone();
		} catch (CloneNotSupportedException  e) {
			retInfo = null;
		}
		return retInfo;
	}
	
	@Override
	protected void finalize() {

	}

	/**
	 * Clears every flag and recycles the bar background, bar title and badge bitmaps. adImage is
	 * not recycled here; it is only dropped when it has already been recycled elsewhere.
	 */
	public void reset() {
		isDisplayed = false;
		isCached = false;
		isTestModeEnabled = false;
		isClicked = false;
		isActive = false;
		if(adImage != null) {
			if(adImage.isRecycled()) {
				adImage = null;
			}
		}
		if(barBgImage != null) {
			barBgImage.recycle();
			barBgImage = null;
		}
		if(barTitleImage != null) {
			barTitleImage.recycle();
			barTitleImage = null;
		}
		if(badgeImage != null) {
			badgeImage.recycle();
			badgeImage = null;
		}
	}

	public boolean isTestModeEnabled() {
		return isTestModeEnabled;
	}

	public void setTestModeEnabled(boolean isTestModeEnabled) {
		this.isTestModeEnabled = isTestModeEnabled;
	}

	public boolean isCached() {
		return isCached;
	}

	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	/**
	 * Native views need a non-empty image path and a loaded adImage. Every other view type passes
	 * only when htmlCode contains "action/back", since isImageOk stays true for them.
	 */
	public boolean isValied() {
		boolean isImpressionOk = true;
		boolean isImageOk = true;
		if(viewType == VeldeTixView.VIEW_TYPE_NATIVE) {
			isImpressionOk = (adImagePath != null && adImagePath.length() > 0)?true:false;
			isImageOk = (adImage != null)?true:false;
		} else {
			isImpressionOk = ( htmlCode!= null && htmlCode.contains("action/back"))?true:false;
		}
		return (isImpressionOk && isImageOk);
	}

	public boolean isExpired() {
		// With no expireDate the ad never expires.
		if(expireDate != null) {
			return new Date().after(expireDate);
		} 
		return false;
	}
	
	public boolean isActive() {
		// An ad that is not cached always counts as active; a cached one also needs
		// setActive(true) and an unexpired date.
		if(this.isCached) {
			if(this.isActive && !this.isExpired()) {
				return true;
			}
			return false;
		}
		return true;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isDisplayed() {
		return isDisplayed;
	}

	public void setDisplayed(boolean isDisplayed) {
		this.isDisplayed = isDisplayed;
	}

	public boolean isClicked() {
		return isClicked;
	}

	public void setClicked(boolean isClicked) {
		this.isClicked = isClicked;
	}

}
