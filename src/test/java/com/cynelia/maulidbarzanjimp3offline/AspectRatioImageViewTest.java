/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic size and its
 * aspectLimit flags. Each test builds the view from an attribute set with a ShapeDrawable of a
 * chosen size, measures it against given specs, and compares the measured width and height. The
 * reference tests add an ancestor whose id and widthRatio cap the space.
 */
package com.cynelia.maulidbarzanjimp3offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A ShapeDrawable with intrinsic sizes gives the view a fixed aspect ratio without needing an
     * image.
     */
    private static AspectRatioImageView view(Robolectric.AttributeSetBuilder attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static Robolectric.AttributeSetBuilder limit(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectLimit, flags);
    }

    private static void measure(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void widthLimitSetsTheHeight() {
        // A 100x50 drawable with the width fixed at 200 scales by 2, so the height is 50 * 2 =
        // 100.
        measure(view(limit("width"), 100, 50), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 200, 100);
    }

    @Test
    public void heightLimitSetsTheWidth() {
        // With the height fixed at 100, the scale is 100 / 50 = 2, so the width is 100 * 2 = 200.
        measure(view(limit("height"), 100, 50), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), 200, 100);
    }

    @Test
    public void bothLimitsFitTheDrawableInside() {
        int space = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        // A 600x200 drawable limited to 300 wide scales by 0.5 to 300x100, which also fits under
        // the 300 height.
        measure(view(limit("width|height"), 600, 200), space, space, 300, 100);
    }

    @Test
    public void referenceAncestorCapsTheSpace() {
        AspectRatioImageView view = view(limit("width|height")
                .addAttribute(R.attr.referenceId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5"), 100, 50);
        view.setPadding(10, 0, 10, 0);
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.contentAdLayout);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        // The extra frame sits between the two, so the reference is found as an ancestor rather
        // than as the direct parent.
        reference.addView(inner);
        inner.addView(view);
        // The cap is 400 * 0.5 - 20 = 180 wide, so the drawable gets 180x90 plus the padding.
        int space = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
        measure(view, space, space, 200, 90);
    }

    @Test
    public void referenceIdNoAncestorCarriesKeepsTheSpace() {
        AspectRatioImageView view = view(limit("width")
                .addAttribute(R.attr.referenceId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5"), 100, 50);
        // The activity's content holds no view with that id, so the exact 200 width stands and the
        // height follows as 200 * 50 / 100 = 100.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 200, 100);
    }
}
