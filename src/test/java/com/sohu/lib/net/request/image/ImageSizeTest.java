/*
 * Checks how ImageSize.getImageSize picks a size. Fixed layout-param sizes win over the measured
 * 30x20. A WRAP_CONTENT height makes it fall back to the measured size. A view with no layout
 * params that was never measured gives 0x0.
 */
package com.sohu.lib.net.request.image;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSizeTest {

	@Test
	public void fixedLayoutSizeElseMeasuredSizeAlsoWithoutLayoutParams() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new LayoutParams(120, 80));
		view.measure(MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
		assertEquals("120x80", ImageSize.getImageSize(view).toString());

		view.setLayoutParams(new LayoutParams(120, LayoutParams.WRAP_CONTENT));
		assertEquals("30x20", ImageSize.getImageSize(view).toString());

		assertEquals("0x0", ImageSize.getImageSize(new ImageView(RuntimeEnvironment.getApplication())).toString());
	}
}
