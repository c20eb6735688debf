/*
 * Robolectric tests of cache upkeep: the file-count limit of DefaultCache's data directory,
 * free-space trimming of an ImageCache directory, and expiry of a NetworkResponse. The tests write
 * real files with staggered last-modified times, so the files that survive show which ones the
 * code removes first.
 */
package com.sohu.lib.net.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sohu.lib.net.request.NetworkResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CacheUpkeepTest {

	@Before
	public void setUp() {
		CacheConstants.initiateDirectory(RuntimeEnvironment.getApplication());
	}

	/**
	 * Files f0..f(count-1) of the given size, f0 the oldest.
	 */
	private static File[] fill(File dir, int count, int size) throws IOException {
		File[] files = new File[count];
		long now = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			files[i] = new File(dir, "f" + i);
			FileOutputStream out = new FileOutputStream(files[i]);
			out.write(new byte[size]);
			out.close();
			// Each file is 10 seconds older than the next, so removal by age starts with f0, then
			// f1, and so on.
			files[i].setLastModified(now - (count - i) * 10000L);
		}
		return files;
	}

	private static boolean[] exists(File[] files) {
		boolean[] exists = new boolean[files.length];
		for (int i = 0; i < files.length; i++) {
			exists[i] = files[i].exists();
		}
		return exists;
	}

	@Test
	public void dataCacheRemovesOldestFortyPercentAboveMaxCount() throws IOException {
		File dir = new DefaultCache().getDataCacheDir();
		File[] files = fill(dir, DefaultCache.DATA_CACHE_MAX_COUNT, 1);
		DefaultCache.removeDataCacheIfOverMaxCount();
		// With exactly DATA_CACHE_MAX_COUNT files nothing is removed, and this assert pins that
		// limit at 200.
		assertEquals(200, dir.listFiles().length);

		// Writing f0 to f209 reuses the first 200 names, so the directory ends up with 210 files.
		files = fill(dir, 210, 1);
		DefaultCache.removeDataCacheIfOverMaxCount();
		// 210 is over the limit and 40 percent of 210 is 84, so f0 to f83 are deleted and f84 is
		// the oldest file kept.
		assertEquals(210 - 84, dir.listFiles().length);
		assertFalse(files[83].exists());
		assertTrue(files[84].exists());
	}

	@Test
	public void imageCacheTrimsOldestInItsOwnDirectoryWhenShortOfFreeSpace() throws IOException {
		ImageCache cache = new ImageCache("custom_image_cache");
		File[] files = fill(cache.getImageCacheDir(), 5, 1000);
		// With these registered stats, reduceSizeIfRequired finds enough space and removes
		// nothing.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 20000, 20000, 20000);
		cache.reduceSizeIfRequired();
		assertArrayEquals(new boolean[] { true, true, true, true, true }, exists(files));

		// Once the registered stats are cleared, the same call removes the three oldest of the
		// five files, f0 to f2.
		ShadowStatFs.reset();
		cache.reduceSizeIfRequired();
		assertArrayEquals(new boolean[] { false, false, false, true, true }, exists(files));
	}

	@Test
	public void responseExpiresAfterItsValidInterval() {
		NetworkResponse response = new NetworkResponse(new byte[0]);
		// An entry saved 30 seconds ago with no interval set counts as expired. A 60-second
		// interval makes it fresh, and a save 61 seconds ago expires it again, so the interval is
		// in seconds.
		response.setSaveTime(System.currentTimeMillis() - 30000);
		assertTrue(response.isExpired());
		response.setValidInterval(60);
		assertFalse(response.isExpired());
		response.setSaveTime(System.currentTimeMillis() - 61000);
		assertTrue(response.isExpired());
	}
}
