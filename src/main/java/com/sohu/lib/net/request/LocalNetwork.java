/*
 * Serves a request without the network by making a micro-size video thumbnail from the request's
 * URL used as a file path, stored as parsed data with no raw bytes.
 */
package com.sohu.lib.net.request;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video;

public class LocalNetwork implements Network {

	@Override
	public NetworkResponse performRequest(DataRequest request, Context mContext) {
        NetworkResponse networkResponse = new NetworkResponse(null);
        networkResponse.setParsedData(ThumbnailUtils.createVideoThumbnail(request.getUrlWithQueryString(),Video.Thumbnails.MICRO_KIND));
        return networkResponse;
	}
	
}
