/*
 * Checks that LocalNetwork answers a local video path without any HTTP. The shadowed
 * MediaMetadataRetriever supplies the width, height, duration and one frame, and the response
 * carries a parsed thumbnail and no raw bytes.
 */
package com.sohu.lib.net.request;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LocalNetworkTest {

	@Test
	public void videoPathGivesMicroThumbnailAsParsedData() {
		String path = "/sdcard/video.mp4";
		DataSource source = DataSource.toDataSource(path);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame is registered at 1,000,000 microseconds, which is one second into the declared
		// 2000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(source, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

		LocalNetwork network = new LocalNetwork();
		NetworkResponse response = network.performRequest(new DataRequest(path, DataRequest.GET),
				RuntimeEnvironment.getApplication());
		assertNotNull(response.getParsedData());
		assertNull(response.data);
		// A path with no registered metadata still returns a response, whose parsed data is null,
		// instead of throwing.
		assertNull(network.performRequest(new DataRequest("/sdcard/other.mp4", DataRequest.GET),
				RuntimeEnvironment.getApplication()).getParsedData());
	}
}
