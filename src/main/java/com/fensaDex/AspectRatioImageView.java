/*
 * Sizes an ImageView to its drawable's aspect ratio while keeping it inside the space it is
 * offered. The constructor reads the layout attributes once. They choose which dimensions follow
 * the drawable (fitMode) and name an optional ancestor, found by id, whose size times widthRatio
 * and heightRatio caps the available space. onMeasure first works out the space left after padding
 * and clamps it to that ancestor. It then forces an exact size on the fitted dimension and hands
 * the result to ImageView's own measuring; without a drawable of known size it measures as a plain
 * ImageView.
 */
package com.fensaDex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of the ancestor to clamp against; -1 when the attribute is absent, which turns the clamp
     * off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height the content may use; both default to 1.0, and
     * when both are 1.0 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the theme attribute for default values, and no default style
        // resource is given.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // fitMode is a bit set: 1 fits the width, 2 fits the height, and 3 fits both.
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // TypedArray instances are pooled, so this one is recycled once every value has been
        // copied into the final fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Space left for the image after padding; this goes negative when the padding is larger
        // than the spec size.
        double ratioWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double ratioHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent = (View) this.getParent();

            // Walks up from the direct parent and stops at the first ancestor with the matching
            // id; if none matches, no clamp is applied.
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentLp = parent.getLayoutParams();
                    if (parentLp != null) {
                        double userMaxWidth = -1.0;
                        double userMaxHeight = -1.0;

                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative constants, so they use the ancestor's width from its last
                        // measure pass instead. Example: a fixed width of 400, widthRatio 0.5 and
                        // 20 px of padding give a cap of 180.
                        if (parentLp.width > 0) {
                            userMaxWidth = parentLp.width * this.widthRatio - horizontalPadding;
                        } else {
                            userMaxWidth = parent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        }

                        if (parentLp.height > 0) {
                            userMaxHeight = parentLp.height * this.heightRatio - verticalPadding;
                        } else {
                            userMaxHeight = parent.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }

                        // A non-positive cap is ignored, and the space is only ever reduced: with
                        // the 180 cap, a 300 px spec becomes 180.
                        if (userMaxWidth > 0.0 && ratioWidth > userMaxWidth) {
                            ratioWidth = userMaxWidth;
                        }

                        if (userMaxHeight > 0.0 && ratioHeight > userMaxHeight) {
                            ratioHeight = userMaxHeight;
                        }
                    }
                    break;
                }
                // Ends the walk when the next parent is not a View, as at the top of the
                // hierarchy.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }


        Drawable drawable = getDrawable();
        if (drawable != null) {
            double drawableWidth = -1.0d;
            double drawableHeight = -1.0d;
            // Fitting both dimensions scales the drawable uniformly by the smaller ratio so it
            // fits inside both. Example: 300 by 400 of space and a 200 by 100 drawable give scales
            // 1.5 and 4, so scale 1.5 and a 300 by 150 view plus padding.
            if (fitWidth && fitHeight) {
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they skip fitting and fall
                // through to default measuring.
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // Math.abs keeps the scale non-negative when the padding exceeds the offered
                    // size.
                    double widthScale = Math.abs(ratioWidth / drawableWidth);
                    double heightScale = Math.abs(ratioHeight / drawableHeight);

                    double scale = Math.min(widthScale, heightScale);


                    // Adding 0.5 before the cast rounds to the nearest pixel.
                    widthSize = (int) (drawableWidth * scale + 0.5) + horizontalPadding;
                    heightSize = (int) (drawableHeight * scale + 0.5) + verticalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitWidth) {
                // Width fitting keeps the caller's width spec and forces the height from the
                // possibly clamped width: 300 px and a 200 by 100 drawable give a height of 150
                // plus vertical padding.
                drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0) {
                    drawableHeight = drawable.getIntrinsicHeight();

                    heightSize = (int) (ratioWidth * drawableHeight / drawableWidth + 0.5) + verticalPadding;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fitHeight) {
                // Height fitting mirrors this: the height spec passes through, and 400 px of
                // height with a 200 by 100 drawable forces a width of 800 plus padding.
                drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0) {

                    drawableWidth = drawable.getIntrinsicWidth();

                    widthSize = (int) (ratioHeight * drawableWidth / drawableHeight + 0.5) + horizontalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached with no drawable, no fit mode, or no intrinsic size in the fitted dimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
