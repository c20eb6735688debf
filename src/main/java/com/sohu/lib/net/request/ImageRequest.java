/*
 * Describes an image fetch by URL, always issued as GET, with optional target compression width
 * and height. The size becomes part of the cache key, so one URL fetched at different sizes is
 * cached separately. Equality compares only the URL with query string, so two requests for the
 * same URL count as equal whatever their sizes.
 */
package com.sohu.lib.net.request;

public class ImageRequest extends DataRequest{
	/**
	 * 目标压缩宽度
	 */
	private int width;
	/**
	 * 目标压缩高度
	 */
	private int height;
	
	public ImageRequest(String url) {
		this(url, 0);
	}

	private ImageRequest(String url, int type) {
		super(url, GET);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	@Override
	public String getCacheKey() {
		String urlWithQueryString = getUrlWithQueryString();
        // The 12 extra characters cover the "#W" and "#H" markers plus a few digits; e.g. width
        // 100, height 80 and URL u give "#W100#H80u", while width 0 and height 0 give "#W0#H0u".
        int expectedCapacity = 12 + urlWithQueryString.length();
        return new StringBuilder(expectedCapacity).append("#W").append(width)
                .append("#H").append(height).append(urlWithQueryString).toString();
	}
	
	@Override
	public boolean equals(Object object) {
		if(!(object instanceof ImageRequest)){
			return false;
		}
		ImageRequest otherRequest = (ImageRequest) object;
		String urlWithQueryString = otherRequest.getUrlWithQueryString();
		// If the other request has no URL it never equals this one, even when this one has none
		// either.
		if(urlWithQueryString == null)
			return false;
		return urlWithQueryString.equals(getUrlWithQueryString());
	}
}
