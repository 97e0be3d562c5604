/*
 * Checks how AspectRatioImageView measures itself around a 200 by 100 drawable. The cases are
 * fitting both sides into a box, letting height follow width, and a widthRatio cap that takes
 * effect only inside an ancestor whose id matches limitingView.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private AspectRatioImageView inflate(String fitMode, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.limitingView, "@id/toolbar");
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The bitmap's density equals the display's, so the drawable's intrinsic size stays 200 by
        // 100 pixels and the tests can rely on its 2:1 shape.
        bitmap.setDensity(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fitsTheDrawableShapeInsideTheBox() {
        AspectRatioImageView view = inflate("width|height", null);
        // A 300 by 300 box with a 2:1 drawable keeps the full width and halves it for the height:
        // 300 by 150.
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightFollowsWidthAndAnAncestorCapsIt() {
        AspectRatioImageView free = inflate("width", null);
        // With width fitting, the height is width / 2 = 150, and the exact 50 offered is not used.
        free.measure(exactly(300), exactly(50));
        assertEquals(150, free.getMeasuredHeight());

        AspectRatioImageView capped = inflate("width", "0.5");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(capped);
        capped.measure(exactly(300), exactly(50));
        // Inside a 400 by 400 ancestor with the toolbar id and widthRatio 0.5, the height drops
        // from 150 to 100.
        assertEquals(100, capped.getMeasuredHeight());

        AspectRatioImageView unmatched = inflate("width", "0.5");
        // Here no ancestor has the toolbar id, so widthRatio has no effect and the height stays
        // 150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unmatched);
        unmatched.measure(exactly(300), exactly(50));
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
