/*
 * Draws a day-or-night arc: a background, start and end time labels, a baseline and a faint dashed
 * half-circle. If deg is -1 it also draws the duration text and an icon at the arc's centre.
 * Otherwise it draws a stronger arc swept deg degrees from the left end, with the icon at the
 * arc's tip. The sun and moon icons are loaded only in onMeasure, so onDraw throws if it runs
 * before a measure pass. None of the setters requests a redraw.
 */
package com.zalrelio.weatherxs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.weather.DisplayUtils;

public final class SunMoonArcTimeView extends View {
    /**
     * Sweep in degrees, counted clockwise from the arc's left end, so 0 is left, 90 is top and 180
     * is right; -1 switches onDraw to the duration layout.
     */
    private double deg;
    private final Paint linePaint;
    private final Paint fontPaint;
    /**
     * Set in onMeasure; onDraw throws an uninitialized-property exception while this or icoMoon is
     * still null.
     */
    private VectorDrawableCompat icoSun;
    private VectorDrawableCompat icoMoon;
    private final Paint arcPaint;
    private final Paint backPaint;
    private String startTimeTxt;
    private String endTimeTxt;
    private String durationTimeTxt;
    /**
     * Selects which icon onDraw draws; it does not change any paint.
     */
    private boolean displaySun;

    public SunMoonArcTimeView(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);
        this.startTimeTxt = "";
        this.endTimeTxt = "";
        this.durationTimeTxt = "";
        this.displaySun = true;
        Paint paint = new Paint();

        paint.setColor(-1);
        paint.setAntiAlias(true);
        paint.setTextSize(DisplayUtils.DIPtoPX(12));
        this.fontPaint = paint;

        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(DisplayUtils.DIPtoPX(1));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Dashes are 10 px drawn and 20 px skipped, starting at phase 0.
        paint.setPathEffect(new DashPathEffect(new float[]{10.0F, 20.0F}, 0.0F));
        paint.setAntiAlias(true);
        this.arcPaint = paint;

        paint = new Paint();
        paint.setColor(1610612735);
        paint.setStrokeWidth(DisplayUtils.DIPtoPX(1));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        this.linePaint = paint;

        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.sun_moon_graph_background));
        paint.setStyle(Paint.Style.FILL);
        this.backPaint = paint;
    }

    @NotNull
    public final String getStartTimeTxt() {
        return this.startTimeTxt;
    }

    public final void setStartTimeTxt(@NotNull String startTimeTxt) {
        this.startTimeTxt = startTimeTxt;
    }

    @NotNull
    public final String getEndTimeTxt() {
        return this.endTimeTxt;
    }

    public final void setEndTimeTxt(@NotNull String endTimeTxt) {
        this.endTimeTxt = endTimeTxt;
    }

    @NotNull
    public final String getDurationTimeTxt() {
        return this.durationTimeTxt;
    }

    public final void setDurationTimeTxt(@NotNull String durationTimeTxt) {
        this.durationTimeTxt = durationTimeTxt;
    }

    public final double getDeg() {
        return this.deg;
    }

    public final void setDeg(double value) {
        this.deg = value;
    }

    public final boolean getDisplaySun() {
        return this.displaySun;
    }

    public final void setDisplaySun(boolean value) {
        this.displaySun = value;
    }

    @Override
    public void onDraw(@NotNull Canvas canvas) {
        float tw = this.getWidth();
        float th = this.getHeight();
        // The larger side is used as a square drawing area, so the arc is sized by it even when
        // the view is wider than tall.
        float side = Math.max((float) this.getWidth(), (float) this.getHeight());
        canvas.drawRect(0, 0, tw, th, this.backPaint);
        float margin = DisplayUtils.DIPtoPX(5);
        float s = DisplayUtils.DIPtoPX(20);
        Rect realArcBound = new Rect();
        float padd = s / 2;
        // Arc diameter is the side minus the padding on both sides, e.g. side 400 and padd 20 give
        // arcSize 360.
        float arcSize = side - padd * 2;
        int size = DisplayUtils.DIPtoPX(20);
        // inset by the padding and shift so the square drawing area is centred vertically
        canvas.translate(padd, padd - (th - side) / 2);
        float half = side / 2;
        float txtY = half - (realArcBound.height() - this.fontPaint.descent()) - s + DisplayUtils.DIPtoPX(3);
        this.fontPaint.getTextBounds(this.startTimeTxt, 0, this.startTimeTxt.length(), realArcBound);
        float mul = margin * 3;
        // The start label is left-aligned, three margins in from the translated origin.
        canvas.drawText(this.startTimeTxt, mul, txtY, this.fontPaint);
        this.fontPaint.getTextBounds(this.endTimeTxt, 0, this.endTimeTxt.length(), realArcBound);
        // The end label is right-aligned: its measured width is subtracted so its right edge stays
        // s plus three margins inside the side.
        canvas.drawText(this.endTimeTxt, side - s - realArcBound.width() - mul, txtY, this.fontPaint);
        // Equals side/2 - padd, which is arcSize/2, the y of the arc's centre, so the baseline
        // runs along the half-circle's diameter.
        float lineY = half - padd;
        canvas.drawLine(0, lineY, arcSize, lineY, this.linePaint);
        // arcPaint is shared with the progress arc below, which changes its colour, alpha and
        // width, so these must be reset on each draw or the track would take the previous frame's
        // style.
        this.arcPaint.setColor(-1);
        this.arcPaint.setAlpha(50);
        this.arcPaint.setStrokeWidth(DisplayUtils.DIPtoPX(1));
        // Start 180 with sweep 180 traces clockwise from 9 o'clock over the top to 3 o'clock,
        // giving the upper half-circle.
        canvas.drawArc(0, 0, arcSize, arcSize, 180, 180, false, this.arcPaint);
        VectorDrawableCompat snight;
        // -1 means there is no position on the arc: show the duration and a fixed icon
        if (this.deg == -1.0D) {
            this.fontPaint.getTextBounds(this.durationTimeTxt, 0, this.durationTimeTxt.length(), realArcBound);
            // Centred horizontally on the square; padd is subtracted because the canvas is already
            // shifted right by padd.
            canvas.drawText(this.durationTimeTxt, (side - realArcBound.width()) / 2.0F - padd, side / 4.0F, this.fontPaint);
            if (this.displaySun) {
                snight = this.icoSun;
                if (snight == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("icoSun");
                }
            } else {
                snight = this.icoMoon;
                if (snight == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("icoMoon");
                }
            }
            // Both coordinates equal lineY, which is arcSize/2, so the square icon is centred on
            // the arc's centre point.
            int left = (int) (lineY - size / 2);
            int right = left + size;
            snight.setBounds(left, left, right, right);
            snight.draw(canvas);
        } else {
            this.arcPaint.setStrokeWidth(DisplayUtils.DIPtoPX(2));
            this.arcPaint.setAlpha(255);
            this.arcPaint.setColor(-1593835776);
            // Same start as the track, but sweeps only deg degrees, so it shows progress along the
            // upper half-circle.
            canvas.drawArc(0, 0, arcSize, arcSize, 180, (float) this.deg, false, this.arcPaint);
            double radius = 0.5F * arcSize;
            // cos and sin give the tip's offset from the arc centre; with deg 0, px equals radius
            // and py is 0.
            double px = Math.cos(Math.toRadians(this.deg)) * radius;
            double py = Math.sin(Math.toRadians(this.deg)) * radius;
            int iconOffset = (int) s / 2;
            // Subtracting px mirrors the x axis so that deg 0 lands on the left end: x = arcSize/2
            // - radius - iconOffset = -iconOffset, and at deg 180 the tip is at arcSize.
            double x = arcSize / 2.0F + -iconOffset - px;
            // half is arcSize/2 + padd and iconOffset is s/2, which equals padd, so this is the
            // arc centre's y minus half the icon size minus py. The icon is therefore centred on
            // the tip.
            double y = half - size / 2 - iconOffset - py;
            if (this.displaySun) {
                snight = this.icoSun;
                if (snight == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("icoSun");
                }
            } else {
                snight = this.icoMoon;
                if (snight == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("icoMoon");
                }
            }
            snight.setBounds((int) x, (int) y, (int) (x + size), (int) (y + size));
            snight.setAlpha(255);
            snight.draw(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), Integer.MIN_VALUE);
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), Integer.MIN_VALUE);
        Resources resources = this.getContext().getResources();
        // The drawables are rebuilt from resources on every measure pass, replacing any earlier
        // instances.
        VectorDrawableCompat drawable = VectorDrawableCompat.create(resources, R.drawable.ic_small_sun, null);
        Intrinsics.checkNotNull(drawable);
        this.icoSun = drawable;
        resources = this.getContext().getResources();
        drawable = VectorDrawableCompat.create(resources, R.drawable.ic_small_moon, null);
        Intrinsics.checkNotNull(drawable);
        this.icoMoon = drawable;
        this.setMeasuredDimension(widthSpec, widthSpec / 4 * 3);
    }

    public void _$_clearFindViewByIdCache() {
    }

}
