package com.veldetix.ads;

/**
 * 광고 이벤트 수신을 위한 리스너
 */
public interface AdListener {
	/**
	 * 광고가 Loading할때 호출
	 * @param ad VeldeTixView
	 */
	public void OnAdWillLoad(VeldeTixView ad);
	
	/**
	 * 광고가 로드되었음을 알리는 이벤트.
	 * @param ad 로딩 완료된 광고 객체
	 */
	public void onAdLoaded(VeldeTixView ad);
	
	/**
	 * 광고가 클릭 되었음을 알리는 이벤트.
	 * @param ad 링크가 걸린 광고 객체
	 * @deprecated 사용하지 말것을 권고.
	 */
	@Deprecated
	public void onAdClicked(VeldeTixView ad);
	
	/**
	 * 광고가 닫혔음을 알리는 이벤트.
	 * @param ad 광고가 제거된 광고 객체
	 */
	public void onAdClosed(VeldeTixView ad);
}
