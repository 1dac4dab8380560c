/*
 * Robolectric tests for two custom views: an image view that sizes itself from its drawable's
 * aspect ratio, optionally capped by fractions of a named ancestor, and a RecyclerView that should
 * drop its adapter once removed. Tests either measure views with exact specs and compare the "WxH"
 * result, or attach to an activity and check adapter state.
 */
package com.Melrador.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private static AspectRatioImageView image(String flags, String parentId, String widthRatio, String heightRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, flags);
		// Ratio attributes are added only with a parent id, so null tests the view without any
		// ancestor cap.
		if (parentId != null) {
			attrs.addAttribute(R.attr.ratioParent, parentId);
			attrs.addAttribute(R.attr.widthRatio, widthRatio);
			attrs.addAttribute(R.attr.heightRatio, heightRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		// A 100x50 image
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)) {
			// Fixing the intrinsic size makes the ratio exactly 2:1, whatever density the
			// resources would scale the bitmap by.
			@Override public int getIntrinsicWidth() { return 100; }
			@Override public int getIntrinsicHeight() { return 50; }
		});
		return view;
	}

	/**
	 * Both specs are EXACTLY, so any difference from the offered size comes from the view itself.
	 */
	private static String measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void aspectRatioFollowsWidthHeightOrBoth() {
		// Width mode keeps 300 and derives 300/2 = 150; height mode keeps 100 and derives 200;
		// with both, 300x400 gives 300x150.
		assertEquals("300x150", measure(image("width", null, null, null), 300, 400));
		assertEquals("200x100", measure(image("height", null, null, null), 300, 100));
		assertEquals("300x150", measure(image("width|height", null, null, null), 300, 400));
	}

	@Test
	public void namedAncestorCapsTheSize() {
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		// This id is what "@id/recycler" resolves to below; the middle layout makes the lookup go
		// past the direct parent.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
		FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(middle);
		AspectRatioImageView view = image("width|height", "@id/recycler", "0.5", "1.0");
		middle.addView(view);
		// Half the ancestor's 200px width caps the 300px offered.
		assertEquals("100x50", measure(view, 300, 400));
	}

	@Test
	public void detachingDropsTheAdapter() {
		// A set-up activity gives the list a window, so removing it from its parent really
		// detaches it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			@Override public int getItemCount() { return 2; }
		});
		activity.setContentView(list);
		assertNotNull(list.getAdapter());
		((ViewGroup)list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}
}
