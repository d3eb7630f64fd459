/*
 * Robolectric measurement tests of AspectRatioImageView built from attribute sets made in code.
 * Each view shows a 200x100 drawable with 10px padding on every side, so 20px is always added to
 * each content size. Every test checks the size the view chooses for one fixedDimension mode under
 * given measure specs.
 */
package com.mivorio.dev758665.app890630;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view as a layout declares it, showing a 200x100 image, with 10px padding all round. */
    private AspectRatioImageView inflate(String fixed, String ratio, int parentId) {
        // fixedDimension takes a flag string such as "width" or "width|height".
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimension, fixed);
        if (ratio != null) {
            // One ratio is set for width and height alike, and the ancestor is referenced by
            // resource name, as a layout would reference it.
            attrs.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio)
                    .addAttribute(R.attr.parentId, "@id/" + context.getResources().getResourceEntryName(parentId));
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    /**
     * The view may take any size up to this limit.
     */
    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void fixedWidthDerivesTheHeightFromTheImage() {
        AspectRatioImageView view = inflate("width", null, 0);
        // An exact 320 width leaves 300 for content; the 2:1 image then needs 150 of height, and
        // padding adds 20.
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), atMost(1000));
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(150 + 20, view.getMeasuredHeight());
    }

    @Test
    public void bothFixedFitsTheImageInBothLimits() {
        AspectRatioImageView view = inflate("width|height", null, 0);
        // The limits leave 600x200 for content. At the full 600 width the 2:1 image would need 300
        // of height, so the height limit of 200 decides, giving a 400 width; padding adds 20 to
        // both.
        view.measure(atMost(620), atMost(220));
        assertEquals(400 + 20, view.getMeasuredWidth());
        assertEquals(200 + 20, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheSizeByItsSizeTimesTheRatio() {
        FrameLayout ancestor = new FrameLayout(context);
        // The id and the 400x400 layout size make this frame the ancestor the view reads its cap
        // from.
        ancestor.setId(R.id.screens);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = inflate("width", "0.5", R.id.screens);
        ancestor.addView(view);
        view.measure(atMost(1000), atMost(1000));
        // Width cap 0.5 * 400 - 20 = 180, so the height is 90 plus padding.
        assertEquals(90 + 20, view.getMeasuredHeight());
    }
}
