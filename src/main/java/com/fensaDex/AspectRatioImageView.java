package com.fensaDex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that keeps its drawable's aspect ratio along the fitted axis. The space it uses can be
 * capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit set: 1 fits the width, 2 fits the height, and 3 fits both.
        fitWidth = ((a.getInt(0, 0) & 1) == 1);
        fitHeight = ((a.getInt(0, 0) & 2) == 2);

        // -1 means no ancestor cap is applied.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int leftPadding = getPaddingLeft() + getPaddingRight();
        int topPadding = getPaddingTop() + getPaddingBottom();

        // This is the content space left after padding, before any ancestor cap.
        double ratioWidth = MeasureSpec.getSize(widthMeasureSpec) - leftPadding;
        double ratioHeight = MeasureSpec.getSize(heightMeasureSpec) - topPadding;

        // The ancestor search runs only when an id is set and at least one ratio differs from 1.0.
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent = (View) this.getParent();

            // Walks up to the first ancestor whose id matches. If none matches, the sizes stay
            // uncapped.
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentLp = parent.getLayoutParams();
                    if (parentLp != null) {
                        double userMaxWidth = -1.0;
                        double userMaxHeight = -1.0;

                        // A positive fixed layout size is used, else the ancestor's measured size.
                        // E.g. width 400, ratio 0.5 and 20 padding cap the content at 180.
                        if (parentLp.width > 0) {
                            userMaxWidth = (double) parentLp.width * this.widthRatio - (double) leftPadding;
                        } else {
                            userMaxWidth = (double) parent.getMeasuredWidth() * this.widthRatio - (double) leftPadding;
                        }

                        if (parentLp.height > 0) {
                            userMaxHeight = (double) parentLp.height * this.heightRatio - (double) topPadding;
                        } else {
                            userMaxHeight = (double) parent.getMeasuredHeight() * this.heightRatio - (double) topPadding;
                        }

                        // A cap only shrinks the space, and only when it is positive.
                        if (userMaxWidth > 0.0 && ratioWidth > userMaxWidth) {
                            ratioWidth = userMaxWidth;
                        }

                        if (userMaxHeight > 0.0 && ratioHeight > userMaxHeight) {
                            ratioHeight = userMaxHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }


        Drawable drawable = getDrawable();
        if (drawable != null) {
            double drawableWidth = -1.0d;
            double drawableHeight = -1.0d;
            if (fitWidth && fitHeight) {
                drawableWidth = (double) drawable.getIntrinsicWidth();
                drawableHeight = (double) drawable.getIntrinsicHeight();
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    double r1 = Math.abs(ratioWidth / drawableWidth);
                    double r2 = Math.abs(ratioHeight / drawableHeight);

                    // The smaller scale keeps the whole drawable inside both limits. E.g. 300x200
                    // space and a 100x100 drawable give scales 3 and 2, so 200x200 plus padding.
                    double ration = Math.min(r1, r2);


                    // heightSize holds the width here and widthSize the height. The first spec
                    // passed is still the width. Adding 0.5 before the cast rounds to the nearest
                    // pixel.
                    heightSize = (int) (drawableWidth * ration + 0.5) + leftPadding;
                    widthSize = (int) (drawableHeight * ration + 0.5) + topPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitWidth) {
                drawableWidth = (double) drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0) {
                    drawableHeight = (double) drawable.getIntrinsicHeight();

                    // The width spec is kept as given and the height follows the ratio. E.g. 300
                    // content width and a 200x100 drawable give 150 plus vertical padding.
                    heightSize = (int) (ratioWidth * drawableHeight / drawableWidth + 0.5) + topPadding;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitHeight) {
                drawableHeight = (double) drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0) {

                    drawableWidth = (double) drawable.getIntrinsicWidth();

                    widthSize = (int) (ratioHeight * drawableWidth / drawableHeight + 0.5) + leftPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable, no fit flag, or a non-positive intrinsic size on the
        // fitted axis.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
