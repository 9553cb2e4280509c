/*
 * Checks how AspectRatioImageView sizes itself around a 2:1 drawable. One case fixes the width and
 * leaves the height free. Two cases fit the view inside both sides, with its width cut to a share
 * of a named ancestor. The last case names an ancestor that does not exist.
 */
package com.cyrevik.kissass_anbya2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(AttributeSet attrs) {
        // Each test gets a fresh view whose size comes only from its attributes and the drawable.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Setting the bitmap to the display density keeps BitmapDrawable from scaling it, so the
        // drawable's intrinsic size stays 200 by 100 pixels.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthModeTakesTheHeightFromTheDrawablesRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectType, "width").build());
        // The height is only capped at 1000, so the view is free to pick it: 300 wide at the
        // drawable's 2:1 ratio gives 300 * 100 / 200 = 150.
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorNamedByRatioTargetIdCapsTheFittedSize() {
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        // The ancestor's 200-pixel layout width is the base that widthRatio takes its share of.
        target.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectType, "width|height")
                .addAttribute(R.attr.ratioTargetId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        target.addView(view);
        // Both sides are offered exactly 300, yet the measured size comes out smaller than that.
        view.measure(exactly(300), exactly(300));
        // half the ancestor's 200 pixels leaves 100 wide, so the 2:1 drawable fits as 100 x 50
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void aRatioTargetIdThatNoAncestorCarriesLeavesTheFittedSizeOnAWindow() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectType, "width|height")
                .addAttribute(R.attr.ratioTargetId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // The view hangs under the window's content frame, so no ancestor carries the id.
        activity.setContentView(view);
        view.measure(exactly(300), exactly(300));
        // Without the ancestor the whole 300 by 300 is used, and the 2:1 drawable fits it as 300
        // by 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
