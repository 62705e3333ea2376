/*
 * Measures AspectRatioImageView under Robolectric with views built from attribute sets. measured()
 * gives each view a 200 by 100 drawable, an exact width and a height capped with AT_MOST.
 */
package com.fensaDex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView measured(String fitMode, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Only the width is fixed, so the height comes from the aspect ratio and fitMode, bounded
        // by the AT_MOST value.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void takesTheDrawablesAspectRatio() {
        AspectRatioImageView wide = measured("width", 300, 1000);
        assertEquals(300, wide.getMeasuredWidth());
        // Fitting width: 300 wide over a 2:1 drawable gives 300 / 2 = 150, under the 1000 cap.
        assertEquals(150, wide.getMeasuredHeight());

        // Fitting both axes keeps the whole drawable inside the smaller scale.
        AspectRatioImageView both = measured("width|height", 300, 100);
        // Width scale 300 / 200 = 1.5 and height scale 100 / 100 = 1.0, and the smaller scale
        // gives 200 by 100.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void anIdThatNoAncestorHasLeavesTheSpaceUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        activity.setContentView(view);
        // The search climbs past the window's root view.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // No ancestor has the id recycler, so the width stays the exact 300 rather than being
        // limited by widthRatio.
        assertEquals(300, view.getMeasuredWidth());
    }
}
