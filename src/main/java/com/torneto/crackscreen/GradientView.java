/*
 * Fills the whole view with a two-colour radial gradient whose centre and radius are fractions of
 * the view's size. The values come from XML attributes, defaulting to red to black, centred, with
 * a radius equal to the width. onMeasure builds the shader and onDraw only paints a rectangle with
 * the shared Paint.
 */
package com.torneto.crackscreen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {

    private final float radius;
    private final float centerXRatio;
    private final float centerYRatio;
    private int startColor;
    private int endColor;

    private Paint paint;

    /**
     * Sentinel sizes that no real measure matches, so the first positive measure always builds a
     * gradient.
     */
    int lastWidth = Integer.MIN_VALUE;
    int lastHeight = Integer.MIN_VALUE;


    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadialGradientView, 0, 0);
        startColor = a.getColor(R.styleable.RadialGradientView_startColor, Color.RED);
        endColor = a.getColor(R.styleable.RadialGradientView_endColor, Color.BLACK);
        radius = a.getFloat(R.styleable.RadialGradientView_radius, 1F);
        centerXRatio = a.getFloat(R.styleable.RadialGradientView_centerX, 0.5F);
        centerYRatio = a.getFloat(R.styleable.RadialGradientView_centerY, 0.5F);
        a.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The shader is rebuilt only when the size is positive and differs from the last one. With
        // defaults, a 400x800 view gets centre (200, 400) and radius 400.
        if (width > 0 && height > 0 && (lastWidth != width || lastHeight != height)) {
            lastWidth = width;
            lastHeight = height;

            // RadialGradient rejects a radius of zero or less, for example a radius attribute of
            // 0. The exception is swallowed and control drops to the solid start-colour fallback.
            try {
                RadialGradient gradient = new RadialGradient(lastWidth * centerXRatio, lastHeight * centerYRatio, lastWidth * radius,
                        new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                return;
            } catch (IllegalArgumentException e) {
            }
        }
        // no new gradient was set: fall back to the solid start colour
        paint.setColor(startColor);
    }

    /**
     * These setters only store the colour and trigger no redraw; it is used the next time
     * onMeasure runs.
     */
    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }
}
