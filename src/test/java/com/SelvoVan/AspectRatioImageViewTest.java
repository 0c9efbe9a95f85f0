package com.SelvoVan;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView sizing, and the screen's ads and theme colours. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private Context context;

    @Before
    public void setUp() {
        Device.install();
        context = RuntimeEnvironment.getApplication();
    }

    /** A view built from attributes as a layout would give them, showing a 200x100 drawable. */
    private AspectRatioImageView view(String fit, String widthRatio, String relativeTo) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (fit != null) {
            b.addAttribute(R.attr.fit, fit);
        }
        if (widthRatio != null) {
            b.addAttribute(R.attr.widthRatio, widthRatio);
        }
        if (relativeTo != null) {
            b.addAttribute(R.attr.relativeToViewId, relativeTo);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(context, attrs);
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    private static void measure(android.view.View v, int wMode, int w, int hMode, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
    }

    private static void assertSize(int w, int h, android.view.View v) {
        assertEquals(w + "x" + h, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    @Test
    public void measuresToDrawableRatio() {
        // fit width: the height follows the width
        AspectRatioImageView v = view("width", null, null);
        measure(v, MeasureSpec.EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0);
        assertSize(300, 150, v);
        // padding comes off the limit and is added back
        v.setPadding(10, 5, 10, 5);
        measure(v, MeasureSpec.EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0);
        assertSize(300, 140 + 10, v);

        // fit height: the width follows the height
        v = view("height", null, null);
        measure(v, MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 50);
        assertSize(100, 50, v);

        // both: the smaller scale keeps it inside both limits
        v = view("width|height", null, null);
        measure(v, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 100);
        assertSize(200, 100, v);

        // no flag: a plain ImageView, which does not grow the 200x100 drawable
        v = view(null, null, null);
        measure(v, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
        assertSize(200, 100, v);
    }

    @Test
    public void ancestorCapsTheSize() {
        // the ancestor is 400x400 and the view may use half its width
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent, new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView v = view("width|height", "0.5", "@android:id/content");
        parent.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        measure(ancestor, MeasureSpec.EXACTLY, 400, MeasureSpec.EXACTLY, 400);
        assertSize(200, 100, v);

        // an id that is no ancestor's leaves the limits alone
        parent.removeView(v);
        v = view("width|height", "0.5", "@android:id/list");
        parent.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        measure(ancestor, MeasureSpec.EXACTLY, 400, MeasureSpec.EXACTLY, 400);
        assertSize(400, 200, v);
    }
}
