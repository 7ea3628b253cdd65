/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads
 * XML attributes: which dimensions are limited, an optional ancestor id, and width and height
 * ratios. onMeasure first caps the available content size by a fraction of that ancestor's size.
 * It then derives the free dimension, or scales both to fit, and passes EXACTLY specs to
 * ImageView. When there is no drawable, no limit or no usable intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.cynelia.maulidbarzanjimp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

   private final boolean widthLimited;
   private final boolean heightLimited;
   /**
    * Resource id of the ancestor whose size caps this view; -1 means no ancestor cap.
    */
   private final int referenceId;
   /**
    * Width and height fractions of the ancestor's size; both default to 1.0.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
      super(context, attrs, defaultStyle);
      TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defaultStyle, 0);
      // aspectLimit is a bit set. Bit 1 limits width and bit 2 limits height; the value 3 sets
      // both, which fits the drawable inside both bounds.
      widthLimited = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectLimit, 0) & 1) == 1);
      heightLimited = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectLimit, 0) & 2) == 2);
      referenceId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_referenceId, -1);
      widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      styledAttributes.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int oldWidthMode = MeasureSpec.getMode(widthMeasureSpec);
      int oldHeightMode = MeasureSpec.getMode(heightMeasureSpec);
      int oldWidth = MeasureSpec.getSize(widthMeasureSpec);
      int oldHeight = MeasureSpec.getSize(heightMeasureSpec);
      int paddingWidth = getPaddingLeft() + getPaddingRight();
      int paddingHeight = getPaddingTop() + getPaddingBottom();
      // Content bounds are the spec sizes minus padding; the spec modes are not consulted, so the
      // size is used as a bound whatever the mode.
      double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
      double newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
      // The ancestor cap runs only when an id is set and at least one ratio differs from exactly
      // 1.0.
      if (referenceId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
         // Limit the size by the ancestor view with the reference id
         ViewParent parent = getParent();
         View v;
         // Stops at the first ancestor whose id matches; farther ancestors are never checked. The
         // walk ends at the top, whose parent is no View.
         while ((v = parent instanceof View ? (View) parent : null) != null) {
            int viewId = v.getId();
            if (viewId == referenceId) {
               ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
               if (layoutParams != null) {
                  int width = layoutParams.width;
                  int height = layoutParams.height;
                  double tempWidth = 0.0, tempHeight = 0.0;
                  // A positive layout width is a fixed pixel size; MATCH_PARENT, WRAP_CONTENT and
                  // 0 fall back to the ancestor's measured width from its last measure pass.
                  // Example: width 1000, widthRatio 0.5, padding 20 gives tempWidth 480.
                  if (width > 0) {
                     tempWidth = width * widthRatio - paddingWidth;
                  } else {
                     width = v.getMeasuredWidth();
                     tempWidth = width * widthRatio - paddingWidth;
                  }
                  if (height > 0) {
                     tempHeight = height * heightRatio - paddingHeight;
                  } else {
                     height = v.getMeasuredHeight();
                     tempHeight = height * heightRatio - paddingHeight;
                  }
                  // The cap only ever shrinks a bound and is skipped when non-positive, so
                  // newWidth 600 becomes 480 but newWidth 300 stays.
                  if (tempWidth > 0 && newWidth > tempWidth)
                     newWidth = tempWidth;
                  if (tempHeight > 0 && newHeight > tempHeight)
                     newHeight = tempHeight;
               }
               break;
            }
            parent = v.getParent();
         }
      }
      Drawable d = getDrawable();
      if (d != null) {
         if (widthLimited && heightLimited) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so the specs are kept instead of
            // dividing by it.
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
               // The smaller scale makes the drawable fit both bounds. Example: a 200x100 drawable
               // in 480x300 gives min(2.4, 3.0) = 2.4, so the content is 480x240 before padding is
               // added back; the +0.5 rounds to nearest.
               double multiplier = Math.min(Math.abs(newWidth / intrinsicWidth), Math.abs(newHeight / intrinsicHeight));
               int proportionateWidth = (int) (intrinsicWidth * multiplier + 0.5) + paddingWidth;
               int proportionateHeight = (int) (intrinsicHeight * multiplier + 0.5) + paddingHeight;
               super.onMeasure(MeasureSpec.makeMeasureSpec(proportionateWidth, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(proportionateHeight, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (widthLimited) {
            double intrinsicWidth = d.getIntrinsicWidth();
            if (intrinsicWidth > 0) {
               // The height follows the width bound. Example: newWidth 480 and a 200x100 drawable
               // give 0.5 + 240 = 240.5, truncated to 240, plus paddingHeight; the width spec
               // stays as given.
               double proportionateHeight = 0.5 + newWidth * d.getIntrinsicHeight() / intrinsicWidth;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) proportionateHeight + paddingHeight,
                     MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (heightLimited) {
            double intrinsicHeight = d.getIntrinsicHeight();
            if (intrinsicHeight > 0) {
               // The width follows the height bound. Example: newHeight 240 and a 200x100 drawable
               // give 480.5, truncated to 480, plus paddingWidth; the height spec stays as given.
               double proportionateWidth = 0.5 + newHeight * d.getIntrinsicWidth() / intrinsicHeight;
               super.onMeasure(MeasureSpec.makeMeasureSpec((int) proportionateWidth + paddingWidth,
                     MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            /*
             * No dimension is limited, so keep the given specs.
             */
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         /*
          * Without a Drawable there is no aspect ratio, so keep the given specs.
          */
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
