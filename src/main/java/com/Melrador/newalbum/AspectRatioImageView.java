/*
 * An ImageView that sizes itself during measurement so its drawable keeps its intrinsic aspect
 * ratio, optionally within a fraction of a chosen ancestor's size. The constructor reads the fit
 * mode, the ancestor id and the two ratios from styled attributes once, and stores them in final
 * fields. onMeasure first works out the space left for content after padding, then may shrink it
 * to the ancestor limit. It then turns that space into EXACTLY measure specs that it passes to
 * ImageView's own measurement.
 */
package com.Melrador.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchesWidthRatio;
    private final boolean matchesHeightRatio;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,  defStyle, 0);
        int aspectRatio = a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0);
        // aspectRatio is a bit mask: 0x01 fits the width, 0x02 fits the height, 3 fits both, and 0
        // leaves ImageView's default measuring in place.
        matchesWidthRatio = (aspectRatio & 0x01) == 0x01;
        matchesHeightRatio = (aspectRatio & 0x02) == 0x02;
        // -1 means no ancestor limit, and onMeasure tests for exactly that value.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getPaddingRight();
        int desiredHeight = getPaddingTop() + getPaddingBottom();
        // Space left for content after padding; it can be negative when the padding is larger than
        // the spec size.
        double widthSize = MeasureSpec.getSize(widthMeasureSpec) - desiredWidth;
        double heightSize = MeasureSpec.getSize(heightMeasureSpec) - desiredHeight;

        // Limit the available size to a fraction of the size of the given ancestor view
        if (ratioParentId != -1 && !(widthRatio == 1.0 && heightRatio == 1.0)) {
            // Walks up the parent chain until a view with the configured id is found; if none
            // matches, no limit is applied.
            View view = (View) getParent();
            while (view != null) {
                if (view.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // Uses the ancestor's fixed layout size when it is positive, otherwise its
                        // last measured size; e.g. a measured width of 1000, widthRatio 0.5 and
                        // padding 20 give maxWidth 480, and a non-positive result leaves the size
                        // unchanged.
                        double maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio - desiredWidth;
                        double maxHeight = (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) * heightRatio - desiredHeight;
                        if (maxWidth > 0.0 && widthSize > maxWidth)
                            widthSize = maxWidth;
                        if (maxHeight > 0.0 && heightSize > maxHeight)
                            heightSize = maxHeight;
                    }
                    break;
                } else {
                    view = (View) view.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (matchesWidthRatio && matchesHeightRatio) {
                double contentWidth = d.getIntrinsicWidth();
                double contentHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the default
                // measurement.
                if (contentWidth > 0.0 && contentHeight > 0.0) {
                    double scaleFactorWidth = Math.abs(widthSize / contentWidth);
                    double scaleFactorHeight = Math.abs(heightSize / contentHeight);
                    // Taking the smaller factor makes the drawable fit both ways: 400x300 of space
                    // for a 200x100 drawable gives factors 2 and 3, so content becomes 400x200.
                    double scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back, and EXACTLY forces that size.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(desiredWidth + (int) (0.5 + scaleFactor * contentWidth), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeight + (int) (0.5 + scaleFactor * contentHeight), MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchesWidthRatio) {
                double contentWidth = d.getIntrinsicWidth();
                if (contentWidth > 0.0) {
                    // Keeps the incoming width spec and derives the height: widthSize 300 over a
                    // 150x100 drawable gives scale 2 and a content height of 200.
                    double scaleFactor = widthSize / contentWidth;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(desiredHeight + (int) (0.5 + scaleFactor * d.getIntrinsicHeight()), MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchesHeightRatio) {
                double contentHeight = d.getIntrinsicHeight();
                if (contentHeight > 0.0) {
                    // Mirrors the width-only case, deriving the width from the available height.
                    double scaleFactor = heightSize / contentHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(desiredWidth + (int) (0.5 + scaleFactor * d.getIntrinsicWidth()), MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
