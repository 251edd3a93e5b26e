/*
 * Draws a scrollable weather forecast graph. Each column is one hour or one day and gets a weekday
 * label, an hour or day-of-month label, a weather icon and a plot for the current mode:
 * temperature, rain with humidity, pressure and cloud cover, or wind. initFullDataSet stores the
 * lists, finds their ranges, counts the hourly entries that are already past, and then initLayout
 * turns ranges and view height into pixel-per-unit ratios. refreshGraph turns a scroll offset into
 * the first visible column. onDraw calls initGraphScrolled to rewind the shared curCalendar to
 * that column, then walks itemsToDisplay columns and advances the calendar once per column.
 * Drawing stays off until initFullDataSet has run. pathLine is reset by each path builder, so one
 * path must be drawn before the next is built.
 */
package com.zalrelio.weatherxs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import kotlin.jvm.internal.DefaultConstructorMarker;

import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import app.settings.WeatherData.BeaufortScale;

import app.geo.LocationManager2;

import app.weather.DisplayUtils;
import app.weather.Logger;

import kotlin.Pair;

import java.util.Collections;
import kotlin.collections.MapsKt;

public final class GraphView extends View {
    public static final GraphView.CompanionClass Companion = new GraphView.CompanionClass((DefaultConstructorMarker) null);
    /**
     * The display modes, equal to the positions of Home's graph tabs (setDisplayMode).
     */
    public static final int GRAPH_MODE_TEMP = 0;
    public static final int GRAPH_MODE_RAIN = 1;
    public static final int GRAPH_MODE_WIND = 2;
    private final String TAG;
    /**
     * Maps each weather-icon code to a drawable resource id; the constructor decodes every entry
     * into icoHashMap, and this map is not read after that.
     */
    private final HashMap<String, Integer> allIco;
    /**
     * Decoded icon bitmaps keyed by the same codes; onDraw looks up each column's code here, and a
     * code with no entry leaves that column without an icon.
     */
    private final HashMap<String, Bitmap> icoHashMap;
    /**
     * Hourly lists, including this one, are indexed as skipHours + newColumnScroll + column, so
     * entries before skipHours are never shown.
     */
    private List<String> icoDataSet;
    private List<Integer> tempDataSet;
    /**
     * Holds two entries per day: index 2·d is drawn as the day's lower-coloured start value and
     * 2·d+1 as its end value, and its overall min and max set dailyMinTemp and dailyMaxTemp.
     */
    private List<Integer> tempMinMaxDataSet;
    /**
     * Its largest value sets hourlyWindFactorRatio, so the strongest hourly wind gets the tallest
     * bar.
     */
    private List<Integer> windDataSet;
    private List<Integer> windDegDataSet;
    /**
     * Daily lists, including this one, are indexed as newColumnScroll + column, without skipHours.
     */
    private List<Integer> windDailyMaxDataSet;
    private List<Integer> windDegDailyMaxDataSet;
    private List<Integer> nebulosityDataSet;
    private List<Integer> nebulosityDailyDataSet;
    private List<Integer> humidityDataSet;
    private List<Integer> humidityDailyDataSet;
    /**
     * Rain amounts are multiplied by 25.4 when not metric and clamped to 1..50 before they become
     * bar heights.
     */
    private List<Float> rainDataSet;
    private List<Float> rainDailyDataSet;
    private List<Integer> rainPopDataSet;
    private List<Integer> rainDailyPopDataSet;
    /**
     * A 0.0 entry ends the pressure curve early, and the extremes of this list and the daily one
     * set the pressure scale.
     */
    private List<Double> pressureDataSet;
    private List<Double> pressureDailyDataSet;
    private List<String> dailyIcoDataSet;
    /**
     * Range of the hourly temperatures, taken from tempDataSet; it sets the hourly vertical scale
     * and the colours of the fill gradient.
     */
    private int minTemp;
    private int maxTemp;
    /**
     * Range over every entry of tempMinMaxDataSet; it is used only by the daily min–max bars.
     */
    private int dailyMinTemp;
    private int dailyMaxTemp;
    /**
     * One of the GRAPH_MODE_* constants; onDraw and updateLabelsTitles branch on it, and any other
     * value draws only the column headers and icons.
     */
    private int displayMode;
    /**
     * Lowest and highest pressure over hourly and daily data together. When not metric both are
     * multiplied by 33.864, the same factor the drawing code applies to each value before it
     * subtracts minPressureHPA.
     */
    private double minPressureHPA;
    private double maxPressureHPA;
    /**
     * Stays true until initFullDataSet reads the setting from LocationManager2; it picks the unit
     * conversions and the unit labels.
     */
    private boolean useMetric;
    /**
     * Pixels per data unit, set by initLayout. Example: graphAreaHeight 300 px with temperatures
     * from 5 to 20 gives 300 / 15 = 20 px per degree.
     */
    private float tempHourlyFactorRatio;
    private float tempDailyFactorRatio;
    private float nebulosityFactorRatio;
    private float humidityFactorRatio;
    private float popFactorRatio;
    private float pressureFactorRatio;
    private float hourlyWindFactorRatio;
    private float dailyWindFactorRatio;
    private float rainFactorRatio;
    /**
     * View height minus 3.5 icon heights; it is the base for the daily temperature, pressure, wind
     * and rain scales.
     */
    private float graphHeightSize;
    /**
     * View height minus graphPadding, the header and two minPadding; it is the base for the hourly
     * temperature, cloud cover, humidity and precipitation-probability scales.
     */
    private float graphAreaHeight;
    /**
     * Baseline the line plots rise from: the view height minus half of graphPadding.
     */
    private float bottomGraphPos;
    private float middleGraphArea;
    private final int minPadding;
    private final int graphPadding;
    private final int halfGraphPadding;
    /**
     * Shared by every create*Path method, each of which resets it first, so each curve must be
     * drawn before the next one is built.
     */
    private final Path pathLine;
    /**
     * Closed outline under the hourly temperature curve, filled with the gradient set in
     * initLayout.
     */
    private final Path pathRect;
    /**
     * Edge length of the wind badge drawing; getArrowDeg adds windForceIcoPadding on each side to
     * get the bitmap size.
     */
    private final int windForceIcoSize;
    private final float windForceIcoPadding;
    private final int beaufortCol;
    /**
     * Column count behind the measured width; setHourMode sets it to 234 hourly or 9 daily.
     */
    private int totalItems;
    /**
     * Number of columns drawn per frame, starting at newColumnScroll; setScreenWidth sets it to
     * the columns that fit the screen plus itemsOffScreen.
     */
    private int itemsToDisplay;
    private final int itemsOffScreen;
    /**
     * Set once initFullDataSet has stored data and computed the layout; until then onDraw draws
     * nothing.
     */
    private boolean allDataInit;
    /**
     * Column seen by the last refreshGraph call; it is compared with newColumnScroll so a redraw
     * happens only when the first visible column changes.
     */
    private int curColumnScroll;
    /**
     * Index of the first visible column, derived from the scroll offset in refreshGraph; it is
     * added to every data index and shifts the x start in initGraphScrolled.
     */
    private int newColumnScroll;
    /**
     * Text bounds measured once in the constructor from the digits 0–9; their heights serve as
     * line heights when labels are offset from points and bars.
     */
    private final Rect bigFontTextBounds;
    private final Rect mediumFontTextBounds;
    private final Rect smallFontTextBounds;
    /**
     * Bounds of the weekday names in bigFontPaint, measured in the constructor; their height
     * places the second header line under the weekday.
     */
    private final Rect bigFonTextBounds;
    /**
     * Number of leading hourly entries already past at the data's time zone, counted in
     * initFullDataSet and added to every hourly index.
     */
    private int skipHours;
    /**
     * Working calendar: initGraphScrolled copies receivedCalendar into it and adds the scroll
     * offset, and onDraw advances it one hour or day per column to format the headers.
     */
    private Calendar curCalendar;
    /**
     * Time of the first hourly entry; initFullDataSet moves it forward by the skipped hours, so it
     * ends at the first shown hour.
     */
    private Calendar receivedCalendar;
    private String receivedTimeZone;
    /**
     * Source covers the whole cloud-cover bitmap; the destination is moved to each column by
     * printRainGraph.
     */
    private Rect cloudCoverSrcRect;
    private Rect cloudCoverDstRect;
    private final DecimalFormat decimalFormatOneDigit;
    /**
     * True for hourly columns and false for daily ones; it picks the data lists, the calendar step
     * and the measured width.
     */
    private boolean hourMode;
    /**
     * Either "H:mm" (e.g. 14:00) or "h a" (e.g. 2 PM), chosen in the constructor from the device's
     * 24-hour setting.
     */
    private final SimpleDateFormat hourFormat;
    private final int icoXSize;
    /**
     * Column geometry: the centre of column k sits at halfColumnSpace + k·oneColumnSpace, and
     * separator lines fall on the column edges.
     */
    private final int halfColumnSpace;
    private final int oneColumnSpace;
    private final int icoYSize;
    private final int labelsArea;
    /**
     * Height of the header band, equal to the icon height plus labelsArea; the wind badges are
     * placed just under it.
     */
    private final float headerGraphHeight;
    /**
     * Legend views outside this view; they stay null until setLabelsViews, and updateLabelsTitles
     * does nothing while labelCol1 is null.
     */
    private View labelCol1;
    private TextView labelTextView1;
    private View labelCol2;
    private TextView labelTextView2;
    private View labelCol3;
    private TextView labelTextView3;
    private View labelCol4;
    private TextView labelTextView4;
    private final Paint backPaint;
    private final Paint bigFontPaint;
    private final Paint bigFontDayPaint;
    private final Paint smallFontPaint;
    private final Paint mediumFontPaint;
    private final Paint windBoxPaint;
    private final Paint rainBoxPaint;
    private final Paint pressureBoxPaint;
    private final Paint humidityBoxPaint;
    private final Paint popPathPaint;
    private final Paint tempPathPaint;
    private final Paint pressurePathPaint;
    private final Paint nebulosityPathPaint;
    private final Paint humidityPathPaint;
    private final Paint fillTempPathPaint;
    private final Paint tempDotsPaint;
    private final Paint popDotsPaint;
    private final Paint tempLinePaint;
    private final Paint sepLinePaint;
    private final Paint sepLinePaintDot;
    private final Paint windIcoPaint;
    private final Paint smallCloudCoverPaint;
    /**
     * Every short weekday name joined together; it is used only to measure the height of weekday
     * text.
     */
    private final String listDays;
    private final SimpleDateFormat dateFormat;
    /**
     * icoRect covers the full source icon, and icoRectDst is moved and resized for each column in
     * onDraw; printRainGraph reads its bottom afterwards, so it must run after onDraw has set it.
     */
    private final Rect icoRect;
    private final Rect icoRectDst;
    private Bitmap cloudCoverBitmap;

    /**
     * Builds a smooth humidity curve in pathLine over the visible columns. The curve stops at the
     * end of the data or at the first zero value. Each segment is a cubic with both control points
     * at the horizontal midpoint, one at the previous y and one at the new y, which gives flat
     * tangents at every point. Example: points (30,200) and (90,150) get controls (60,200) and
     * (60,150).
     */
    private final void createHumidityPath(boolean hourMode) {
        int itemStartPos = this.newColumnScroll;
        int xPos = this.initGraphScrolled();
        this.pathLine.reset();
        int i = 0;
        if (this.itemsToDisplay > 0) {
            // -1 marks that no point has been added yet, so the first visible value gets moveTo
            // instead of cubicTo.
            float prevX = -1.0F;
            float prevY = -1.0F;
            do {
                int i2 = i++;
                if (hourMode) {
                    // Stops before an index past the end of the list, which matters near the end
                    // of the data when the view is scrolled.
                    if (this.skipHours + itemStartPos + i2 >= this.humidityDataSet.size()) {
                        break;
                    }
                } else if (itemStartPos + i2 >= this.humidityDailyDataSet.size()) {
                    break;
                }

                int humVal = ((Number) ((List) (hourMode ? this.humidityDataSet : this.humidityDailyDataSet)).get(hourMode ? this.skipHours + itemStartPos + i2 : itemStartPos + i2)).intValue();
                // A zero humidity ends the curve here, so later columns get no line.
                if (humVal == 0) {
                    break;
                }

                // Values are lifted by 50 units above the baseline, matching the humidity boxes in
                // printRainGraph. Example: ratio 1.5, value 60 and baseline 400 give 400 − 90 − 75
                // = 235.
                float yPos = this.bottomGraphPos - (float) humVal * this.humidityFactorRatio - this.humidityFactorRatio * 50.0F;
                if (prevX == -1.0F) {
                    prevX = (float) xPos;
                    this.pathLine.moveTo(prevX, yPos);
                } else {
                    float midX = (prevX + (float) xPos) / (float) 2;
                    this.pathLine.cubicTo(midX, prevY, midX, yPos, (float) xPos, yPos);
                    prevX = (float) xPos;
                }

                prevY = yPos;

                xPos += this.oneColumnSpace;
            } while (i < this.itemsToDisplay);
        }

    }

    /**
     * Builds the cloud-cover curve in pathLine with the same midpoint-cubic construction. Unlike
     * humidity, a zero value does not end the curve. The scale is graphAreaHeight/150, and values
     * are lifted by 50 units.
     */
    private final void createNebulosityPath(boolean hourMode) {
        int itemStartPos = this.newColumnScroll;
        int xPos = this.initGraphScrolled();
        this.pathLine.reset();
        int i = 0;
        if (this.itemsToDisplay > 0) {
            float prevX = -1.0F;
            float prevY = -1.0F;
            do {
                int i2 = i++;
                if (hourMode) {
                    if (this.skipHours + itemStartPos + i2 >= this.nebulosityDataSet.size()) {
                        break;
                    }
                } else if (itemStartPos + i2 >= this.nebulosityDailyDataSet.size()) {
                    break;
                }

                int nebVal = ((Number) ((List) (hourMode ? this.nebulosityDataSet : this.nebulosityDailyDataSet)).get(hourMode ? this.skipHours + itemStartPos + i2 : itemStartPos + i2)).intValue();
                float yPos = this.bottomGraphPos - (float) nebVal * this.nebulosityFactorRatio - this.nebulosityFactorRatio * 50.0F;
                if (prevX == -1.0F) {
                    prevX = (float) xPos;
                    this.pathLine.moveTo(prevX, yPos);
                } else {
                    float midX = (prevX + (float) xPos) / (float) 2;
                    this.pathLine.cubicTo(midX, prevY, midX, yPos, (float) xPos, yPos);
                    prevX = (float) xPos;
                }

                prevY = yPos;
                xPos += this.oneColumnSpace;
            } while (i < this.itemsToDisplay);
        }

    }

    /**
     * Builds the precipitation-probability curve in pathLine with the same smoothing as the other
     * path builders. The scale is graphAreaHeight/150 with a 50-unit lift, and the curve ends only
     * when the list runs out.
     */
    private final void createPopPath(boolean hourMode) {
        int itemStartPos = this.newColumnScroll;
        int xPos = this.initGraphScrolled();
        this.pathLine.reset();
        int i = 0;
        if (this.itemsToDisplay > 0) {
            float prevX = -1.0F;
            float prevY = -1.0F;
            do {
                int i2 = i++;
                if (hourMode) {
                    if (this.skipHours + itemStartPos + i2 >= this.rainPopDataSet.size()) {
                        break;
                    }
                } else if (itemStartPos + i2 >= this.rainDailyPopDataSet.size()) {
                    break;
                }

                int popVal = ((Number) ((List) (hourMode ? this.rainPopDataSet : this.rainDailyPopDataSet)).get(hourMode ? this.skipHours + itemStartPos + i2 : itemStartPos + i2)).intValue();
                float yPos = this.bottomGraphPos - (float) popVal * this.popFactorRatio - this.popFactorRatio * 50.0F;
                if (prevX == -1.0F) {
                    prevX = (float) xPos;
                    this.pathLine.moveTo(prevX, yPos);
                } else {
                    float midX = (prevX + (float) xPos) / (float) 2;
                    this.pathLine.cubicTo(midX, prevY, midX, yPos, (float) xPos, yPos);
                    prevX = (float) xPos;
                }

                prevY = yPos;

                xPos += this.oneColumnSpace;
            } while (i < this.itemsToDisplay);
        }

    }

    /**
     * Builds the pressure curve in pathLine, placing each point pressureFactorRatio pixels per
     * unit above minPressureHPA and a fixed DisplayUtils.DIPtoPX(60) above the baseline. A 0.0
     * value ends the curve. In daily mode each point is also written to the debug log.
     */
    private final void createPressurePath(boolean hourMode) {
        int itemStartPos = this.newColumnScroll;
        int xPos = this.initGraphScrolled();
        this.pathLine.reset();
        int i = 0;
        if (this.itemsToDisplay > 0) {
            float prevX = -1.0F;
            float prevY = -1.0F;

            do {
                int i2 = i++;
                if (hourMode) {
                    if (this.skipHours + itemStartPos + i2 >= this.pressureDataSet.size()) {
                        break;
                    }
                } else if (itemStartPos + i2 >= this.pressureDailyDataSet.size()) {
                    break;
                }

                if (!hourMode && Logger.Companion.getLOG()) {
                    Logger.Companion.debug(this.TAG, "pressureDailyDataSet " + i2 + ":" + ((Number) this.pressureDailyDataSet.get(itemStartPos + i2)).doubleValue() + " datasetIdx+i=" + (itemStartPos + i2));
                }

                double pressVal = ((Number) (hourMode ? this.pressureDataSet.get(this.skipHours + itemStartPos + i2) : this.pressureDailyDataSet.get(itemStartPos + i2))).doubleValue();
                if (pressVal == 0.0) {
                    break;
                }

                if (!this.useMetric) {
                    // Multiplying before subtracting keeps the value in the same units as
                    // minPressureHPA, which initFullDataSet scaled by the same factor.
                    pressVal *= (double) 33.864F;
                }

                // Example: baseline 500, offset 120, pressure 1015, minimum 1005 and ratio 8 give
                // 500 − 120 − 80 = 300.
                float yPos = this.bottomGraphPos - (float) DisplayUtils.DIPtoPX(60) - (float) ((pressVal - this.minPressureHPA) * this.pressureFactorRatio);
                if (prevX == -1.0F) {
                    prevX = (float) xPos;
                    this.pathLine.moveTo(prevX, yPos);
                } else {
                    float midX = (prevX + (float) xPos) / (float) 2;
                    this.pathLine.cubicTo(midX, prevY, midX, yPos, (float) xPos, yPos);
                    prevX = (float) xPos;
                }

                prevY = yPos;

                xPos += this.oneColumnSpace;
            } while (i < this.itemsToDisplay);
        }

    }

    /**
     * Builds the hourly temperature curve in pathLine, then copies it into pathRect and closes
     * that copy down to the bottom of the view so the area under the curve can be filled. The path
     * uses hourly data only, and onDraw calls it only in hourly mode. Temperatures are measured
     * from minTemp, so the coldest hour lies on bottomGraphPos.
     */
    private final void createTempPath() {
        int itemStartPos = this.newColumnScroll;
        int xPos = this.initGraphScrolled();
        this.pathLine.reset();
        this.pathRect.reset();
        // The right edge of the fill is placed one full column past the last visible column
        // centre, and the left edge half a column before the first centre, so the fill covers the
        // edge columns.
        float xMax = (float) xPos + (float) this.itemsToDisplay * this.oneColumnSpace;
        float xMin = (float) (xPos - this.halfColumnSpace);
        float firstY = 0.0F;
        int i = 0;
        if (this.itemsToDisplay > 0) {
            float prevX = -1.0F;
            float prevY = -1.0F;

            do {
                int i2 = i++;
                if (this.skipHours + itemStartPos + i2 >= this.tempDataSet.size()) {
                    break;
                }

                // Example: minTemp 5 and a value of 12 give 7; with a ratio of 15 and baseline 370
                // the point sits at y = 265.
                int tmpVal = ((Number) this.tempDataSet.get(this.skipHours + itemStartPos + i2)).intValue() - this.minTemp;
                float yPos = this.bottomGraphPos - (float) tmpVal * this.tempHourlyFactorRatio;
                if (prevX == -1.0F) {
                    prevX = (float) xPos;
                    this.pathLine.moveTo(prevX, yPos);
                    // Remembered so the closing edge of the fill can rise back up to the curve's
                    // starting height.
                    firstY = yPos;
                } else {
                    float midX = (prevX + (float) xPos) / (float) 2;
                    this.pathLine.cubicTo(midX, prevY, midX, yPos, (float) xPos, yPos);
                    prevX = (float) xPos;
                }

                prevY = yPos;
                xPos += this.oneColumnSpace;
            } while (i < this.itemsToDisplay);
        }

        // close the curve down to the bottom of the view to get a fillable area
        this.pathRect.setFillType(Path.FillType.EVEN_ODD);
        this.pathRect.addPath(this.pathLine);
        this.pathRect.lineTo(xMax, (float) this.getHeight());
        this.pathRect.lineTo(xMin, (float) this.getHeight());
        this.pathRect.lineTo(xMin, firstY);
        this.pathRect.close();
    }

    /**
     * Draws a new wind badge bitmap on each call: a ring with a triangular pointer, rotated by
     * dirDeg around the ring centre, and the given Beaufort number upright inside it. The bitmap
     * edge is windForceIcoSize plus twice the padding. Example: size 70 and padding 10 give a
     * 90×90 bitmap with the ring centred at (35,28) after the (10,20) translation.
     */
    private final Bitmap getArrowDeg(float dirDeg, int windForceIco) {
        int totalIcoSize = this.windForceIcoSize;
        float icoPadding = this.windForceIcoPadding;
        Bitmap tmpBitmap = Bitmap.createBitmap((int) (icoPadding * 2) + totalIcoSize, totalIcoSize + (int) (icoPadding * 2), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(tmpBitmap, "createBitmap(windForceIcoSize + (windForceIcoPadding * 2).toInt(), windForceIcoSize + (windForceIcoPadding * 2).toInt(), Bitmap.Config.ARGB_8888)");
        Paint bftPaint = new Paint();
        bftPaint.setColor(this.beaufortCol);
        bftPaint.setTextSize((float) DisplayUtils.DIPtoPX(12));
        bftPaint.setAntiAlias(true);
        // Typeface style 1 is bold.
        bftPaint.setTypeface(Typeface.create("sans-serif-condensed", 1));
        bftPaint.setTextAlign(Paint.Align.CENTER);
        // Partial alpha lets the number show over the background.
        bftPaint.setAlpha(160);
        Paint cutPaint = new Paint();
        cutPaint.setColor(0);
        cutPaint.setAntiAlias(true);
        // CLEAR erases the pixels it covers to transparent, which punches the inner disc out of
        // the filled circle and leaves a ring.
        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Side length left once the padding is taken from both sides; it is the width of the
        // pointer's base.
        float fixedWindIcoSize = (float) this.windForceIcoSize - this.windForceIcoPadding * 2;
        Path pathArrow = new Path();
        pathArrow.setFillType(Path.FillType.EVEN_ODD);
        // The triangle runs along the horizontal centre line and points down to the bottom middle,
        // so dirDeg 0 points down and larger angles turn it clockwise.
        pathArrow.moveTo(this.windForceIcoPadding, (float) this.windForceIcoSize / 2.0F);
        pathArrow.lineTo(this.windForceIcoPadding + fixedWindIcoSize, (float) this.windForceIcoSize / 2.0F);
        int icoSize = this.windForceIcoSize;
        pathArrow.lineTo((float) (icoSize / 2), (float) icoSize);
        pathArrow.close();
        Paint paintFill = new Paint();
        paintFill.setColor(this.beaufortCol);
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setAlpha(220);
        Canvas icoCanvas = new Canvas(tmpBitmap);
        float padding = this.windForceIcoPadding;
        icoCanvas.translate(padding, 2 * padding);
        // Saving after the translate and restoring before drawText keeps the translation but drops
        // the rotation, so the number is not rotated.
        icoCanvas.save();
        icoSize = this.windForceIcoSize;
        icoCanvas.rotate(dirDeg, (float) icoSize / 2.0F, (float) icoSize / 2.5F);
        icoSize = this.windForceIcoSize;
        // Outer radius size/2.5 and cut radius size/3.2; with size 70 that is 28 and about 21.9, a
        // ring about 6 px wide.
        icoCanvas.drawCircle((float) icoSize / 2.0F, (float) icoSize / 2.5F, (float) icoSize / 2.5F, paintFill);
        icoCanvas.drawPath(pathArrow, paintFill);
        icoSize = this.windForceIcoSize;
        icoCanvas.drawCircle((float) icoSize / 2.0F, (float) icoSize / 2.5F, (float) icoSize / 3.2F, cutPaint);
        icoCanvas.restore();
        icoSize = this.windForceIcoSize;
        icoCanvas.drawText(String.valueOf(windForceIco), (float) icoSize / 2.0F, (float) icoSize / 2.0F - bftPaint.ascent() / 2.0F - this.windForceIcoPadding, bftPaint);
        return tmpBitmap;
    }

    /**
     * Rewinds curCalendar to the first shown hour and moves it forward by newColumnScroll hours or
     * days, so header formatting starts at the first visible column. Returns that column's centre
     * x in the full-width view. Example: halfColumnSpace 60, oneColumnSpace 120 and scroll 3 give
     * 60 + 360 = 420.
     */
    private final int initGraphScrolled() {
        this.curCalendar.setTimeInMillis(this.receivedCalendar.getTimeInMillis());
        int xPos;
        if (this.newColumnScroll == 0) {
            xPos = this.halfColumnSpace;
        } else {
            if (this.hourMode) {
                this.curCalendar.add(Calendar.HOUR, this.newColumnScroll);
            } else {
                this.curCalendar.add(Calendar.DAY_OF_MONTH, this.newColumnScroll);
            }

            xPos = this.halfColumnSpace + this.newColumnScroll * this.oneColumnSpace;
        }

        return xPos;
    }

    /**
     * Computes the drawing areas and the pixel-per-unit ratios from the view height and the data
     * ranges, and sets the temperature fill and background gradients. It runs from initFullDataSet
     * and from onSizeChanged, so it must see the current data. It reads windDataSet and
     * windDailyMaxDataSet with Collections.max, which throws on an empty list.
     */
    private final void initLayout(int h) {
        this.graphHeightSize = (float) this.getHeight() - (float) this.icoYSize * 3.5F;
        this.bottomGraphPos = (float) (h - this.halfGraphPadding);
        this.graphAreaHeight = (float) this.getHeight() - ((float) this.graphPadding + this.headerGraphHeight + (float) (this.minPadding * 2));
        this.middleGraphArea = this.graphAreaHeight / (float) 2 + (this.headerGraphHeight + (float) this.halfGraphPadding);
        // Example: graphAreaHeight 300, maxTemp 20 and minTemp 5 give 20 px per degree, so the
        // hottest hour lands 300 px above the baseline.
        this.tempHourlyFactorRatio = this.graphAreaHeight / (float) (this.maxTemp - this.minTemp);
        this.tempDailyFactorRatio = this.graphHeightSize / (float) (this.dailyMaxTemp - this.dailyMinTemp);
        this.nebulosityFactorRatio = this.graphAreaHeight / 150.0F;
        float labelHeight = (float) this.smallFontTextBounds.height() + DisplayUtils.DIPtoPX(5);
        // Room for two label heights is added to the 150-unit range, which pushes the humidity
        // curve down enough to leave space for its labels.
        this.humidityFactorRatio = this.graphAreaHeight / (labelHeight * 2 + 150.0F);
        this.popFactorRatio = this.graphAreaHeight / 150.0F;
        // Four big-font line heights are taken from the height first, leaving room for labels over
        // the pressure range.
        this.pressureFactorRatio = (this.graphHeightSize - (float) (this.bigFontTextBounds.height() * 4)) / ((float) this.maxPressureHPA - (float) this.minPressureHPA);
        float windAreaHeight = this.graphHeightSize - (float) (this.bigFontTextBounds.height() * 3);
        Comparable maxWind = Collections.max(this.windDataSet);
        Intrinsics.checkNotNull(maxWind);
        this.hourlyWindFactorRatio = windAreaHeight / ((Number) maxWind).floatValue();
        windAreaHeight = this.graphHeightSize - (float) (this.bigFontTextBounds.height() * 3);
        Comparable maxDailyWind = Collections.max(this.windDailyMaxDataSet);
        Intrinsics.checkNotNull(maxDailyWind);
        this.dailyWindFactorRatio = windAreaHeight / ((Number) maxDailyWind).floatValue();
        // Half the graph height spread over 150 units; with rain clamped to 50, the tallest bar is
        // graphHeightSize/6.
        this.rainFactorRatio = this.graphHeightSize / 2.0F / 150.0F;
        // The gradient runs from the y of minTemp up to the y of maxTemp, so the fill colour
        // tracks the temperature at each height.
        float topGradientPos = this.bottomGraphPos - (float) (this.maxTemp - this.minTemp) * this.tempHourlyFactorRatio;
        float bottomGradientPos = this.bottomGraphPos - (float) (this.minTemp - this.minTemp) * this.tempHourlyFactorRatio;
        int bottomColor;
        int topColor;
        // Picks the colour for the bottom of the temperature fill from whether the coldest hour is
        // below 10.
        if (this.minTemp < 10) {
            bottomColor = -8740135;
        } else {
            bottomColor = -2501714;
        }

        if (this.maxTemp > 25) {
            topColor = -65536;
        } else if (this.maxTemp > 10) {
            // For a maximum of 11 to 25, the red channel grows with maxTemp; at 10 or below, the
            // blue channel does, from 0 at 0 and below. Example: 12 gives 12 × 8.333333 = 99.99,
            // truncated to 99; 25 gives 208.
            topColor = Color.argb(255, (int) ((float) this.maxTemp * 8.333333F), 0, 0);
        } else {
            topColor = Color.argb(255, 0, 0, Math.max(0, (int) ((float) this.maxTemp * 8.333333F)));
        }

        // CLAMP extends the end colours past the gradient, which colours the fill that reaches the
        // bottom of the view below the coldest point.
        this.fillTempPathPaint.setShader(new LinearGradient(0.0F, bottomGradientPos, 0.0F, topGradientPos, bottomColor, topColor, Shader.TileMode.CLAMP));
        int gradientCol0 = this.getContext().getResources().getColor(R.color.graph_gradient_col0);
        int gradientCol1 = this.getContext().getResources().getColor(R.color.graph_gradient_col1);
        // MIRROR repeats the gradient reversed after half the height, so the background goes col0
        // to col1 and back to col0.
        this.backPaint.setShader(new LinearGradient(0.0F, 0.0F, 0.0F, (float) this.getHeight() / 2.0F, gradientCol0, gradientCol1, Shader.TileMode.MIRROR));
    }

    /**
     * Draws one day's range as a vertical gradient bar from its start value to its end value, with
     * the start value labelled below its end of the bar and the end value above. Example:
     * newColumnScroll 2 and column 1 read entries 6 and 7 of tempMinMaxDataSet.
     */
    private final void printDailyTempGraph(Canvas canvas, int i, int xPos) {
        int dayIndex = (this.newColumnScroll + i) * 2;
        int dayItemStart = ((Number) this.tempMinMaxDataSet.get(dayIndex)).intValue();
        int dayItemEnd = ((Number) this.tempMinMaxDataSet.get(dayIndex + 1)).intValue();
        float yPosStart = this.bottomGraphPos - (float) (dayItemStart - this.dailyMinTemp) * this.tempDailyFactorRatio;
        float yPosEnd = this.bottomGraphPos - (float) (dayItemEnd - this.dailyMinTemp) * this.tempDailyFactorRatio;
        // bigFontPaint is shared with other labels, so its colour is set to white again after the
        // two values are drawn.
        this.bigFontPaint.setColor(-11093031);
        canvas.drawText(dayItemStart + "°", (float) xPos, (float) (2 * this.bigFontTextBounds.height()) + yPosStart - this.bigFontPaint.descent(), this.bigFontPaint);
        this.bigFontPaint.setColor(-24747);
        canvas.drawText(dayItemEnd + "°", (float) xPos, this.bigFontPaint.descent() + (yPosEnd - (float) this.bigFontTextBounds.height()), this.bigFontPaint);
        this.bigFontPaint.setColor(-1);
        this.tempLinePaint.setShader(new LinearGradient(0.0F, yPosEnd, 0.0F, yPosStart, -51915, -13256449, Shader.TileMode.MIRROR));
        canvas.drawLine((float) xPos, yPosStart, (float) xPos, yPosEnd, this.tempLinePaint);
    }

    /**
     * Draws one hourly temperature as a dot of radius DisplayUtils.DIPtoPX(6) on the same y scale
     * as createTempPath, with its value one text height above.
     */
    private final void printHourlyTempGraph(Canvas canvas, int i, int xPos) {
        int temp = ((Number) this.tempDataSet.get(this.skipHours + this.newColumnScroll + i)).intValue();
        float yPos = this.bottomGraphPos - (float) (temp - this.minTemp) * this.tempHourlyFactorRatio;
        float radiusDot = (float) DisplayUtils.DIPtoPX(6);
        canvas.drawOval((float) xPos - radiusDot, yPos - radiusDot, (float) xPos + radiusDot, yPos + radiusDot, this.tempDotsPaint);
        canvas.drawText(temp + "°", (float) xPos, yPos - (float) this.bigFontTextBounds.height(), this.bigFontPaint);
    }

    /**
     * Draws one rain-mode column. The cloud-cover icon and percentage go under the weather icon.
     * The pressure value, the humidity box and value, and a bar rising from the bottom of the view
     * with the rain amount and the probability go on the plot. It returns early when the
     * probability list has no entry for the column. It uses icoRectDst as set by onDraw for the
     * same column.
     */
    private final void printRainGraph(Canvas canvas, int itemStartPos, int xStart, boolean hourMode) {
        int columnScroll = this.newColumnScroll;
        if (this.hourMode && this.skipHours + columnScroll + itemStartPos >= this.rainPopDataSet.size()) {
            return;
        }
        if (!this.hourMode && columnScroll + itemStartPos >= this.rainDailyPopDataSet.size()) {
            return;
        }

        int humidityVal = ((Number) (hourMode ? this.humidityDataSet.get(this.skipHours + columnScroll + itemStartPos) : this.humidityDailyDataSet.get(columnScroll + itemStartPos))).intValue();
        int pop = ((Number) (hourMode ? this.rainPopDataSet.get(this.skipHours + columnScroll + itemStartPos) : this.rainDailyPopDataSet.get(columnScroll + itemStartPos))).intValue();
        float boxSize = (float) DisplayUtils.DIPtoPX(5);
        double pressure = ((Number) (hourMode ? this.pressureDataSet.get(this.skipHours + columnScroll + itemStartPos) : this.pressureDailyDataSet.get(columnScroll + itemStartPos))).doubleValue();
        int nebulosityVal = ((Number) (hourMode ? this.nebulosityDataSet.get(this.skipHours + columnScroll + itemStartPos) : this.nebulosityDailyDataSet.get(columnScroll + itemStartPos))).intValue();
        if (!this.useMetric) {
            pressure *= (double) 33.864F;
        }

        float yPosPressure = this.bottomGraphPos - (float) DisplayUtils.DIPtoPX(60) - (float) ((pressure - this.minPressureHPA) * this.pressureFactorRatio);
        int icoSize = DisplayUtils.DIPtoPX(16);
        int colStartX = xStart - this.halfColumnSpace;
        // Depends on onDraw having already set icoRectDst for this column.
        int iconTop = DisplayUtils.DIPtoPX(4) + this.icoRectDst.bottom;

        // cloud cover icon and percentage, centered in the column below the weather icon
        this.smallFontPaint.getTextBounds(nebulosityVal + "%", 0, String.valueOf(nebulosityVal).length() + 1, this.smallFontTextBounds);
        // Centres the icon, a gap, the text and a trailing gap in the column. Example: a 120 px
        // column, 32 px icon, 8 px gaps and 40 px text give a group of 88, so it starts 16 px in.
        int posX = (this.oneColumnSpace - (DisplayUtils.DIPtoPX(4) + (this.smallFontTextBounds.width() + (DisplayUtils.DIPtoPX(4) + icoSize)))) / 2 + colStartX;
        this.cloudCoverDstRect.set(posX, iconTop, posX + icoSize, iconTop + icoSize);
        canvas.drawBitmap(this.cloudCoverBitmap, this.cloudCoverSrcRect, this.cloudCoverDstRect, this.smallCloudCoverPaint);
        canvas.drawText(nebulosityVal + "%", (float) posX + (DisplayUtils.DIPtoPX(4) + icoSize), (float) iconTop + (this.smallFontTextBounds.height() + icoSize) / 2, this.smallFontPaint);

        this.mediumFontPaint.setColor(this.pressurePathPaint.getColor());
        String pressureValueStr;
        // Formats pressure in the unit that updateLabelsTitles shows in the legend. Example:
        // 1013.4 shows as 1013 for unit 1, 760.1 for units 2 and 3, and 29.9 for unit 4.
        switch (LocationManager2.getInstance().getPressureUnit()) {
            case 1:
                pressureValueStr = String.valueOf((int) pressure);
                break;
            case 2:
                pressureValueStr = this.decimalFormatOneDigit.format(pressure * 0.7500617F);
                break;
            case 3:
                pressureValueStr = this.decimalFormatOneDigit.format(pressure * 0.7500617F);
                break;
            case 4:
                pressureValueStr = this.decimalFormatOneDigit.format(pressure / 33.864F);
                break;
            case 5:
                pressureValueStr = String.valueOf((int) pressure);
                break;
            case 6:
                pressureValueStr = this.decimalFormatOneDigit.format(pressure * 0.1F);
                break;
            default:
                pressureValueStr = String.valueOf((int) pressure);
        }

        // Same y formula as createHumidityPath, so the box sits on the curve; a value of 0 is
        // placed as 1.
        float yPosHumidity = this.bottomGraphPos - (float) Math.max(1, humidityVal) * this.humidityFactorRatio - 50 * this.humidityFactorRatio;
        float pressureLabelMin = yPosPressure + this.mediumFontTextBounds.height() + DisplayUtils.DIPtoPX(5);
        float humidityBoxBottom = yPosHumidity + boxSize;
        // Places the pressure value under its curve point but never above the space under the
        // humidity box. Example: pressure point at 200, text height 20 and a 5 px gap give 225; a
        // box bottom of 230 gives 255, which wins.
        float yPosPressureLabel = Math.max(pressureLabelMin, DisplayUtils.DIPtoPX(5) + this.mediumFontTextBounds.height() + humidityBoxBottom);
        float xPos = (float) xStart;
        canvas.drawText(String.valueOf(pressureValueStr), xPos, yPosPressureLabel, this.mediumFontPaint);
        canvas.drawRect(xPos - boxSize, yPosHumidity - boxSize, xPos + boxSize, humidityBoxBottom, this.humidityBoxPaint);
        this.mediumFontPaint.setColor(this.humidityBoxPaint.getColor());
        canvas.drawText(humidityVal + "%", xPos, yPosHumidity - (float) this.mediumFontTextBounds.height(), this.mediumFontPaint);
        this.mediumFontPaint.setColor(this.rainBoxPaint.getColor());
        float rain = ((Number) (hourMode ? this.rainDataSet.get(this.skipHours + columnScroll + itemStartPos) : this.rainDailyDataSet.get(columnScroll + itemStartPos))).floatValue();

        if (!this.useMetric) {
            // Non-metric amounts are multiplied by 25.4 before clamping, so the 1..50 range
            // applies to the converted value.
            rain *= 25.4F;
        }

        // Clamping means a dry column still gets a short bar and heavy rain cannot go past 50
        // units.
        if (rain < 1.0F) {
            rain = 1.0F;
        }

        if (rain > 50.0F) {
            rain = 50.0F;
        }

        // Example: graphHeightSize 600 gives a ratio of 2; a rain amount of 0.3 is clamped to 1
        // and gives a 2 px bar, and 80 is clamped to 50 and gives 100 px.
        float itemHeight = rain * this.rainFactorRatio;
        float itemWidth = (float) this.halfColumnSpace / 2.0F;
        float boxStartX = xPos - itemWidth / (float) 2;
        canvas.drawRect(boxStartX, (float) this.getHeight() - itemHeight, boxStartX + itemWidth, (float) this.getHeight(), this.rainBoxPaint);
        float yPopLabel = this.mediumFontPaint.descent() + ((float) this.getHeight() - itemHeight - (float) this.mediumFontTextBounds.height());
        // The value is read again without conversion or clamping for the printed amount, and the
        // amount is printed only when it is not zero.
        float rawRain = ((Number) (hourMode ? this.rainDataSet.get(this.skipHours + columnScroll + itemStartPos) : this.rainDailyDataSet.get(columnScroll + itemStartPos))).floatValue();
        if (rawRain != 0.0F) {
            canvas.drawText(String.valueOf(rawRain), xPos, yPopLabel - (float) this.mediumFontTextBounds.height() * 1.5F, this.mediumFontPaint);
        }

        // The probability label is drawn in every case, just above the top of the bar.
        canvas.drawText(pop + "%", xPos, yPopLabel, this.mediumFontPaint);
    }

    /**
     * Draws one wind column: a bar from the bottom of the view, the speed in the chosen unit above
     * it, and a rotated direction badge just under the header. Hourly mode returns when past the
     * data. The bar height uses the stored value, while the label uses the converted one.
     */
    private final void printWindGraph(Canvas canvas, int i, int xPos, boolean hourMode) {
        if (this.hourMode && this.skipHours + this.newColumnScroll + i >= this.windDataSet.size()) {
            return;
        }

        int windVal = ((Number) (hourMode ? this.windDataSet.get(this.skipHours + this.newColumnScroll + i) : this.windDailyMaxDataSet.get(this.newColumnScroll + i))).intValue();
        int windDegVal = ((Number) (hourMode ? this.windDegDataSet.get(this.skipHours + this.newColumnScroll + i) : this.windDegDailyMaxDataSet.get(this.newColumnScroll + i))).intValue();
        // Hourly and daily bars use separate scales, each set by its own list's maximum in
        // initLayout.
        float windFactor = hourMode ? this.hourlyWindFactorRatio : this.dailyWindFactorRatio;
        float windVal2 = (float) windVal * 1.0F;
        if (!this.useMetric) {
            // Non-metric input is multiplied by 1.609344 first, so every unit below is scaled from
            // the same base.
            windVal2 *= 1.609344F;
        }

        // Unit codes match the legend chosen in updateLabelsTitles: 2 is labelled miles per hour
        // and scales by 0.6213712, 3 is metres per second and scales by 0.2777778, and 6 is
        // replaced by BeaufortScale.getBeaufortScale. Example: 20 with type 3 gives 5.555556,
        // shown as "5.6".
        switch (LocationManager2.getInstance().getWindSpeedType()) {
            case 2:
                windVal2 *= 0.6213712F;
                break;
            case 3:
                windVal2 *= 0.2777778F;
                break;
            case 4:
                windVal2 *= 0.9113444F;
                break;
            case 5:
                windVal2 *= 0.5399568F;
                break;
            case 6:
                windVal2 = BeaufortScale.getBeaufortScale((int) windVal2, true);
                break;
            default:
                break;
        }

        String ws;
        // Whole numbers are printed without decimals and others with one decimal; for example 12.0
        // shows "12" and 12.427424 shows "12.4".
        if (Double.valueOf(windVal2 % 1.0).equals(Double.valueOf(0.0))) {
            ws = String.valueOf((int) windVal2);
        } else {
            ws = this.decimalFormatOneDigit.format(Float.valueOf(windVal2));
        }

        // A floor of 0.5 units keeps a visible stub for calm columns.
        float windBarLineHeight = Math.max(0.5F, (float) windVal) * windFactor;
        float windBarLineHorWidth = (float) this.halfColumnSpace / 2.0F;
        float windBarLineHorPos = (float) xPos - windBarLineHorWidth / (float) 2;
        canvas.drawRect(windBarLineHorPos, (float) this.getHeight() - windBarLineHeight, windBarLineHorPos + windBarLineHorWidth, (float) this.getHeight(), this.windBoxPaint);
        float windLabelPos = (float) this.getHeight() - Math.max(0.5F, (float) windVal) * windFactor - (float) this.bigFontTextBounds.height();
        canvas.drawText(String.valueOf(ws), (float) xPos, windLabelPos, this.bigFontPaint);
        // Centres the badge bitmap, whose width is the icon size plus twice the padding, on the
        // column.
        float windIcoPos = (float) xPos - (this.windForceIcoPadding * (float) 2 + (float) this.windForceIcoSize) / 2.0F;
        Bitmap arrowIco = this.getArrowDeg((float) windDegVal, BeaufortScale.getBeaufortScale(windVal, this.useMetric));
        canvas.drawBitmap(arrowIco, windIcoPos, this.windForceIcoPadding * (float) 2 + this.headerGraphHeight, this.windIcoPaint);
    }

    /**
     * Sets up the legend views outside the graph for the current mode: which of the four are
     * shown, their colour swatches (taken from the same paints used for the plot), and their
     * titles with units. It returns when setLabelsViews has not supplied the views yet. Visibility
     * 0 is View.VISIBLE and 8 is View.GONE. setTextAppearance(int) needs API 23, so older versions
     * get the Context overload.
     */
    private final void updateLabelsTitles() {
        View labelCol = this.labelCol1;
        if (labelCol == null) {
            return;
        }
        int mode = this.displayMode;
        // A mode other than the three constants leaves every legend view as it was.
        if (mode != GRAPH_MODE_TEMP) {
            if (mode != GRAPH_MODE_RAIN) {
                if (mode == GRAPH_MODE_WIND) {
                    labelCol = this.labelCol2;
                    Intrinsics.checkNotNull(labelCol);
                    labelCol.setVisibility(0);
                    labelCol = this.labelCol2;
                    Intrinsics.checkNotNull(labelCol);
                    labelCol.setBackgroundColor(this.beaufortCol);
                    TextView labelText = this.labelTextView2;
                    Intrinsics.checkNotNull(labelText);
                    labelText.setVisibility(0);
                    labelText = this.labelTextView2;
                    Intrinsics.checkNotNull(labelText);
                    labelText.setText(this.getResources().getString(R.string.beaufort));
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt < 23) {
                        labelText = this.labelTextView2;
                        Intrinsics.checkNotNull(labelText);
                        labelText.setTextAppearance(this.getContext(), R.style.Text_Overline);
                    } else {
                        labelText = this.labelTextView2;
                        Intrinsics.checkNotNull(labelText);
                        labelText.setTextAppearance(R.style.Text_Overline);
                    }

                    labelCol = this.labelCol3;
                    Intrinsics.checkNotNull(labelCol);
                    labelCol.setVisibility(8);
                    labelText = this.labelTextView3;
                    Intrinsics.checkNotNull(labelText);
                    labelText.setVisibility(8);
                    labelCol = this.labelCol4;
                    Intrinsics.checkNotNull(labelCol);
                    labelCol.setVisibility(8);
                    labelText = this.labelTextView4;
                    Intrinsics.checkNotNull(labelText);
                    labelText.setVisibility(8);
                    labelCol = this.labelCol1;
                    Intrinsics.checkNotNull(labelCol);
                    labelCol.setVisibility(0);
                    labelCol = this.labelCol1;
                    Intrinsics.checkNotNull(labelCol);
                    labelCol.setBackgroundColor(this.windBoxPaint.getColor());
                    String windTypeStr;
                    // The unit codes here must match the conversions in printWindGraph.
                    switch (LocationManager2.getInstance().getWindSpeedType()) {
                        case 1:
                            windTypeStr = this.getResources().getString(R.string.kilometers_per_hour_short);
                            break;
                        case 2:
                            windTypeStr = this.getResources().getString(R.string.miles_per_hour_short);
                            break;
                        case 3:
                            windTypeStr = this.getResources().getString(R.string.meters_per_second_short);
                            break;
                        case 4:
                            windTypeStr = this.getResources().getString(R.string.foot_per_second_short);
                            break;
                        case 5:
                            windTypeStr = this.getResources().getString(R.string.naval_speed_knots);
                            break;
                        case 6:
                            windTypeStr = "Bft";
                            break;
                        default:
                            windTypeStr = this.getResources().getString(R.string.kilometers_per_hour_short);
                    }

                    labelText = this.labelTextView1;
                    Intrinsics.checkNotNull(labelText);
                    labelText.setText(this.getResources().getString(R.string.text_with_prefix_parenthesis, this.getResources().getString(R.string.wind), windTypeStr));
                    if (sdkInt < 23) {
                        labelText = this.labelTextView1;
                        Intrinsics.checkNotNull(labelText);
                        labelText.setTextAppearance(this.getContext(), R.style.Text_Overline);
                    } else {
                        labelText = this.labelTextView1;
                        Intrinsics.checkNotNull(labelText);
                        labelText.setTextAppearance(R.style.Text_Overline);
                    }
                }
            } else {
                Intrinsics.checkNotNull(labelCol);
                labelCol.setVisibility(0);
                labelCol = this.labelCol1;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setBackgroundColor(this.rainBoxPaint.getColor());
                Context context = this.getContext();
                String rainTitle = context.getString(R.string.text_with_prefix_parenthesis, this.getContext().getString(R.string.rain), this.getContext().getString(this.useMetric ? R.string.millimeters_short : R.string.inches_short));
                Intrinsics.checkNotNullExpressionValue(rainTitle, "context.getString(\n                    R.string.text_with_prefix_parenthesis,\n                    context.getString(R.string.rain),\n                    context.getString(if (useMetric) R.string.millimeters_short else R.string.inches_short)\n                )");
                TextView labelText = this.labelTextView1;
                Intrinsics.checkNotNull(labelText);
                labelText.setText(this.getResources().getString(R.string.probability_title) + "\n" + rainTitle);
                int sdkInt = Build.VERSION.SDK_INT;
                labelText = this.labelTextView1;
                Intrinsics.checkNotNull(labelText);
                if (sdkInt < 23) {
                    labelText.setTextAppearance(this.getContext(), R.style.Text_Overline_small);
                } else {
                    labelText.setTextAppearance(R.style.Text_Overline_small);
                }

                labelCol = this.labelCol2;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setBackgroundColor(this.humidityBoxPaint.getColor());
                labelText = this.labelTextView2;
                Intrinsics.checkNotNull(labelText);
                labelText.setText(this.getResources().getString(R.string.humidity) + "\n(%)");
                labelCol = this.labelCol2;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setVisibility(0);
                labelText = this.labelTextView2;
                Intrinsics.checkNotNull(labelText);
                labelText.setVisibility(0);
                labelText = this.labelTextView2;
                Intrinsics.checkNotNull(labelText);
                if (sdkInt < 23) {
                    labelText.setTextAppearance(this.getContext(), R.style.Text_Overline_small);
                } else {
                    labelText.setTextAppearance(R.style.Text_Overline_small);
                }

                labelCol = this.labelCol3;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setBackgroundColor(this.pressurePathPaint.getColor());
                String pressureUnitStr;
                // The unit codes here must match the formatting switch in printRainGraph.
                switch (LocationManager2.getInstance().getPressureUnit()) {
                    case 1:
                        pressureUnitStr = this.getResources().getString(R.string.pressure_unit_hectopascal);
                        break;
                    case 2:
                        pressureUnitStr = this.getResources().getString(R.string.pressure_unit_millimeter_of_mercury);
                        break;
                    case 3:
                        pressureUnitStr = this.getResources().getString(R.string.pressure_unit_torr);
                        break;
                    case 4:
                        pressureUnitStr = this.getResources().getString(R.string.pressure_unit_inch_of_mercury);
                        break;
                    case 5:
                        pressureUnitStr = this.getResources().getString(R.string.pressure_unit_millibar);
                        break;
                    case 6:
                        pressureUnitStr = this.getResources().getString(R.string.pressure_unit_kilopascal);
                        break;
                    default:
                        pressureUnitStr = this.getResources().getString(R.string.pressure_unit_hectopascal);
                }

                labelText = this.labelTextView3;
                Intrinsics.checkNotNull(labelText);
                labelText.setText(this.getResources().getString(R.string.pressure) + "\n(" + pressureUnitStr + ")");
                labelCol = this.labelCol3;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setVisibility(0);
                labelText = this.labelTextView3;
                Intrinsics.checkNotNull(labelText);
                labelText.setVisibility(0);
                labelText = this.labelTextView3;
                Intrinsics.checkNotNull(labelText);
                if (sdkInt < 23) {
                    labelText.setTextAppearance(this.getContext(), R.style.Text_Overline_small);
                } else {
                    labelText.setTextAppearance(R.style.Text_Overline_small);
                }

                labelCol = this.labelCol4;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setBackgroundColor(this.nebulosityPathPaint.getColor());
                labelText = this.labelTextView4;
                Intrinsics.checkNotNull(labelText);
                labelText.setText(this.getResources().getString(R.string.cloud_cover) + "\n(%)");
                labelCol = this.labelCol4;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setVisibility(0);
                labelText = this.labelTextView4;
                Intrinsics.checkNotNull(labelText);
                labelText.setVisibility(0);
                if (sdkInt < 23) {
                    labelText = this.labelTextView4;
                    Intrinsics.checkNotNull(labelText);
                    labelText.setTextAppearance(this.getContext(), R.style.Text_Overline_small);
                } else {
                    labelText = this.labelTextView4;
                    Intrinsics.checkNotNull(labelText);
                    labelText.setTextAppearance(R.style.Text_Overline_small);
                }
            }
        } else {
            labelCol = this.labelCol2;
            Intrinsics.checkNotNull(labelCol);
            labelCol.setVisibility(8);
            TextView labelText = this.labelTextView2;
            Intrinsics.checkNotNull(labelText);
            labelText.setVisibility(8);
            labelCol = this.labelCol3;
            Intrinsics.checkNotNull(labelCol);
            labelCol.setVisibility(8);
            labelText = this.labelTextView3;
            Intrinsics.checkNotNull(labelText);
            labelText.setVisibility(8);
            labelCol = this.labelCol4;
            Intrinsics.checkNotNull(labelCol);
            labelCol.setVisibility(8);
            labelText = this.labelTextView4;
            Intrinsics.checkNotNull(labelText);
            labelText.setVisibility(8);
            int tempUnitRes = this.useMetric ? R.string.celsius_short : R.string.fahrenheit_short;
            // In daily mode the first legend's swatch is hidden but its text is still set, since
            // the daily bars use their own fixed colours.
            if (this.hourMode) {
                labelCol = this.labelCol1;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setVisibility(0);
                labelCol = this.labelCol1;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setBackgroundColor(this.tempDotsPaint.getColor());
                labelText = this.labelTextView1;
                Intrinsics.checkNotNull(labelText);
                labelText.setText(this.getResources().getString(R.string.text_with_prefix_parenthesis, this.getResources().getString(R.string.temperature_label), this.getResources().getString(tempUnitRes)));
            } else {
                labelCol = this.labelCol1;
                Intrinsics.checkNotNull(labelCol);
                labelCol.setVisibility(8);
                labelText = this.labelTextView1;
                Intrinsics.checkNotNull(labelText);
                labelText.setText(this.getResources().getString(R.string.text_with_prefix_parenthesis, this.getResources().getString(R.string.temperature_label), this.getResources().getString(tempUnitRes)));
            }

            if (Build.VERSION.SDK_INT < 23) {
                labelText = this.labelTextView1;
                Intrinsics.checkNotNull(labelText);
                labelText.setTextAppearance(this.getContext(), R.style.Text_Overline);
            } else {
                labelText = this.labelTextView1;
                Intrinsics.checkNotNull(labelText);
                labelText.setTextAppearance(R.style.Text_Overline);
            }
        }

    }

    public final int getDisplayMode() {
        return this.displayMode;
    }

    public final boolean getHourMode() {
        return this.hourMode;
    }

    /**
     * Stores every forecast list, reads the metric setting, and sets receivedCalendar to the first
     * hourly entry's date and hour. It finds the temperature and pressure ranges, counts the
     * hourly entries already past at the data's time zone, then lays out and redraws. Any empty
     * list passed to Collections.min or max here throws NoSuchElementException. The month is taken
     * as 1-based and shifted for Calendar.
     */
    public final void initFullDataSet(String timeZone, int year, int month, int day, int hour, List<String> icoDataSet, List<Integer> tempDataSet, List<Integer> tempMinMaxDataSet, List<Integer> windDataSet, List<Integer> windDegDataSet, List<Integer> windDailyMaxDataSet, List<Integer> windDegDailyMaxDataSet, List<Integer> nebulosityDataSet, List<Integer> nebulosityDailyDataSet, List<Integer> humidityDataSet, List<Integer> humidityDailyDataSet, List<Float> rainDataSet, List<Float> rainDailyDataSet, List<Double> pressureDataSet, List<Double> pressureDailyDataSet, List<Integer> rainPopDataSet, List<Integer> rainDailyPopDataSet, List<String> dailyIcoDataSet) {
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "initFullDataSet");
        }

        this.receivedTimeZone = timeZone;
        this.icoDataSet = icoDataSet;
        this.tempDataSet = tempDataSet;
        this.windDataSet = windDataSet;
        this.windDegDataSet = windDegDataSet;
        this.tempMinMaxDataSet = tempMinMaxDataSet;
        this.windDailyMaxDataSet = windDailyMaxDataSet;
        this.windDegDailyMaxDataSet = windDegDailyMaxDataSet;
        this.nebulosityDataSet = nebulosityDataSet;
        this.nebulosityDailyDataSet = nebulosityDailyDataSet;
        this.humidityDataSet = humidityDataSet;
        this.humidityDailyDataSet = humidityDailyDataSet;
        this.rainDataSet = rainDataSet;
        this.rainDailyDataSet = rainDailyDataSet;
        this.pressureDataSet = pressureDataSet;
        this.pressureDailyDataSet = pressureDailyDataSet;
        this.rainPopDataSet = rainPopDataSet;
        this.rainDailyPopDataSet = rainDailyPopDataSet;
        this.dailyIcoDataSet = dailyIcoDataSet;
        this.useMetric = LocationManager2.getInstance().getUseMetric();
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "initFullDataSet " + day + "." + month + "." + year + " " + hour + ":00");
        }

        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "getInstance()");
        this.receivedCalendar = calendar;
        calendar.set(Calendar.YEAR, year);
        this.receivedCalendar.set(Calendar.MONTH, month - 1);
        this.receivedCalendar.set(Calendar.DAY_OF_MONTH, day);
        this.receivedCalendar.set(Calendar.HOUR_OF_DAY, hour);
        this.receivedCalendar.set(Calendar.MINUTE, 0);
        this.receivedCalendar.set(Calendar.SECOND, 0);
        // minTemp and maxTemp come only from hourly data; the daily values get their own range
        // below.
        Comparable maxTempVal = Collections.max(tempDataSet);
        Intrinsics.checkNotNull(maxTempVal);
        this.maxTemp = ((Number) maxTempVal).intValue();
        Comparable minTempVal = Collections.min(tempDataSet);
        Intrinsics.checkNotNull(minTempVal);
        this.minTemp = ((Number) minTempVal).intValue();
        Double minDailyPressure = Collections.min(pressureDailyDataSet);
        Intrinsics.checkNotNull(minDailyPressure);
        double minPressureD = minDailyPressure;
        Double minHourlyPressure = Collections.min(pressureDataSet);
        Intrinsics.checkNotNull(minHourlyPressure);
        // The pressure range covers hourly and daily data together so both views share one
        // pressure scale.
        this.minPressureHPA = Math.min(minPressureD, minHourlyPressure.doubleValue());
        Double maxDailyPressure = Collections.max(pressureDailyDataSet);
        Intrinsics.checkNotNull(maxDailyPressure);
        double maxPressureD = maxDailyPressure;
        Double maxHourlyPressure = Collections.max(pressureDataSet);
        Intrinsics.checkNotNull(maxHourlyPressure);
        this.maxPressureHPA = Math.max(maxPressureD, maxHourlyPressure.doubleValue());
        if (!this.useMetric) {
            this.minPressureHPA = this.minPressureHPA * 33.864F;
            this.maxPressureHPA = this.maxPressureHPA * 33.864F;
        }

        Comparable dailyMin = Collections.min(tempMinMaxDataSet);
        Intrinsics.checkNotNull(dailyMin);
        this.dailyMinTemp = ((Number) dailyMin).intValue();
        Comparable dailyMax = Collections.max(tempMinMaxDataSet);
        Intrinsics.checkNotNull(dailyMax);
        this.dailyMaxTemp = ((Number) dailyMax).intValue();
        this.skipHours = 0;
        int dataDay = this.receivedCalendar.get(Calendar.DAY_OF_YEAR);
        // Field 11 is Calendar.HOUR_OF_DAY and 6 is DAY_OF_YEAR, read in the data's own time zone
        // rather than the device's.
        int curHour = Calendar.getInstance(TimeZone.getTimeZone(this.receivedTimeZone)).get(11);
        int curDay = Calendar.getInstance(TimeZone.getTimeZone(this.receivedTimeZone)).get(6);
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "graph init 1st data 1st hour=" + hour + " current hour" + curHour + "  dataDay:" + dataDay + " curDay:" + curDay);
        }

        // skip the hourly data that is already past at the weather location
        if (curDay >= dataDay) {
            // Advances the hour and receivedCalendar together until the day matches today and the
            // hour reaches the current hour. Example: data from 9:00 on day 100 with now at 2:00
            // on day 101 skips 15 hours to reach midnight, then 2 more, so skipHours is 17.
            while (hour < curHour || curDay != dataDay) {
                ++this.skipHours;
                hour = (hour + 1) % 24;
                if (Logger.Companion.getLOG()) {
                    Logger.Companion.debug(this.TAG, "graph skip new hour=" + hour);
                }

                this.receivedCalendar.add(Calendar.HOUR_OF_DAY, 1);
                dataDay = this.receivedCalendar.get(Calendar.DAY_OF_YEAR);
            }
        }

        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "graph init skip hour=" + this.skipHours);
        }

        this.curCalendar.setTimeInMillis(this.receivedCalendar.getTimeInMillis());
        // Before layout getHeight() is 0, so the ratios are computed again by onSizeChanged once
        // the real size is known.
        this.initLayout(this.getHeight());
        this.allDataInit = true;
        this.invalidate();
    }

    /**
     * Draws the background, then the full-width curves for the mode, then each visible column in
     * turn: icon, right-hand separator, headers and plot. The whole body is in a try block, so an
     * exception stops the frame and prints its stack trace instead of leaving onDraw.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        if (!this.allDataInit) {
            return;
        }
        try {
            canvas.drawRect(0.0F, 0.0F, (float) this.getWidth(), (float) this.getHeight(), this.backPaint);
            int labelsYPos = this.labelsArea / 2;
            int xPos = this.initGraphScrolled();
            Calendar calendar = this.curCalendar;
            if (Logger.Companion.getLOG()) {
                Logger.Companion.debug(this.TAG, "DEBUG HOUR OF THE DAY:" + calendar.get(Calendar.HOUR));
            }

            // The filled temperature curve exists only for hourly data; daily temperatures are
            // drawn as bars inside the column loop.
            if (this.displayMode == GRAPH_MODE_TEMP && this.hourMode) {
                this.createTempPath();
                canvas.drawPath(this.pathRect, this.fillTempPathPaint);
                canvas.drawPath(this.pathLine, this.tempPathPaint);
            }

            if (this.displayMode == GRAPH_MODE_RAIN) {
                // Pressure is drawn before humidity is built, because both share pathLine and the
                // second builder resets it.
                this.createPressurePath(this.hourMode);
                canvas.drawPath(this.pathLine, this.pressurePathPaint);
                this.createHumidityPath(this.hourMode);
                canvas.drawPath(this.pathLine, this.humidityPathPaint);
            }

            int icoPadding = DisplayUtils.DIPtoPX(2);
            int itemsCount = this.itemsToDisplay;
            if (itemsCount > 0) {
                int i = 0;
                do {
                    String hours = this.hourFormat.format(calendar.getTime());
                    String weekDay = this.dateFormat.format(calendar.getTime());
                    float xCenter = (float) xPos;
                    float iconLeft = xCenter - (float) this.icoRectDst.width() / 2.0F;
                    // Icons sit below the label area with three minPadding of space above them.
                    int iconTop = this.minPadding * 3 + this.labelsArea;
                    this.icoRectDst.left = (int) iconLeft + icoPadding;
                    this.icoRectDst.top = iconTop + icoPadding;
                    this.icoRectDst.right = (int) iconLeft + this.icoXSize - icoPadding;
                    this.icoRectDst.bottom = iconTop + this.icoYSize - icoPadding;
                    // Once the icon list runs out the method returns, so no column after the last
                    // data entry is drawn.
                    if (this.hourMode && this.skipHours + this.newColumnScroll + i >= this.icoDataSet.size()
                            || !this.hourMode && this.newColumnScroll + i >= this.dailyIcoDataSet.size()) {
                        return;
                    }

                    String ico = this.hourMode ? this.icoDataSet.get(this.skipHours + this.newColumnScroll + i) : this.dailyIcoDataSet.get(this.newColumnScroll + i);
                    Bitmap bmpIco = this.icoHashMap.get(ico);
                    if (bmpIco != null) {
                        canvas.drawBitmap(bmpIco, this.icoRect, this.icoRectDst, (Paint) null);
                    }

                    // The separator sits on the column's right edge, half a column right of its
                    // centre.
                    canvas.drawLine((float) this.halfColumnSpace + xCenter, 0.0F, xCenter + (float) this.halfColumnSpace, (float) this.getHeight(), this.sepLinePaint);
                    this.mediumFontPaint.setColor(-1);
                    int ypos;
                    if (this.hourMode) {
                        // The calendar is advanced only after the hour and weekday have been
                        // formatted, so each column shows its own time.
                        calendar.add(Calendar.HOUR, 1);
                        canvas.drawText(weekDay, xCenter, (float) labelsYPos, this.bigFontDayPaint);
                        ypos = this.bigFonTextBounds.height() + labelsYPos;
                        canvas.drawText(hours, xCenter, (float) (this.minPadding * 2 + ypos), this.mediumFontPaint);
                    } else {
                        // The day of month is read before the calendar moves on to the next day.
                        String dayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        canvas.drawText(weekDay, xCenter, (float) labelsYPos, this.bigFontDayPaint);
                        ypos = this.bigFonTextBounds.height() + labelsYPos;
                        canvas.drawText(dayOfMonth, xCenter, (float) (this.minPadding * 2 + ypos), this.bigFontPaint);
                    }

                    switch (this.displayMode) {
                        case GRAPH_MODE_TEMP:
                            if (this.hourMode) {
                                this.printHourlyTempGraph(canvas, i, xPos);
                            } else {
                                this.printDailyTempGraph(canvas, i, xPos);
                            }
                            break;
                        case GRAPH_MODE_RAIN:
                            this.printRainGraph(canvas, i, xPos, this.hourMode);
                            break;
                        case GRAPH_MODE_WIND:
                            this.printWindGraph(canvas, i, xPos, this.hourMode);
                    }

                    xPos += this.oneColumnSpace;
                    i++;
                } while (i < itemsCount);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the view as wide as its columns so a scrolling parent can scroll it. Hourly width
     * leaves out itemsOffScreen + 1 + itemsToDisplay columns; for example 234 items, 3 off-screen
     * and 9 on screen give 221 columns, which is 26520 px at 120 px a column. Daily width is
     * totalItems columns. Integer.MIN_VALUE is MeasureSpec.AT_MOST.
     */
    @Override
    public void onMeasure(int spec_w, int spec_h) {
        super.onMeasure(spec_w, spec_h);
        spec_h = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec_h), Integer.MIN_VALUE);
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "onMeasure itemsToDisplay=" + this.itemsToDisplay + " elements=" + (this.maxTemp - this.minTemp) + " withSize=" + MeasureSpec.getSize(spec_w) + " itemsToDisplay=" + this.itemsToDisplay);
        }

        int width;
        if (this.hourMode) {
            width = this.totalItems * this.oneColumnSpace - ((this.itemsOffScreen + 1) * this.oneColumnSpace + this.itemsToDisplay * this.oneColumnSpace);
        } else {
            width = this.totalItems * this.oneColumnSpace;
        }

        this.setMeasuredDimension(width, spec_h);
    }

    /**
     * Recomputes every ratio and gradient from the new height, since they all depend on it.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "onSizeChanged items:" + (this.maxTemp - this.minTemp) + " w:" + w + " h:" + h);
        }

        this.initLayout(h);
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "onSizeChanged tempHourlyFactorRatio=" + this.tempHourlyFactorRatio + " tempDailyFactorRatio=" + this.tempDailyFactorRatio + " itemsToDisplay=" + this.itemsToDisplay + " size:" + w + " x " + h);
        }

    }

    /**
     * Turns a horizontal scroll offset into the first visible column index and redraws only when
     * that index changes. Offsets past half a column lose that half before dividing. Example:
     * halfColumnSpace 60, column 120 and scrollX 250 give 190/120, which truncates to column 1.
     */
    public final void refreshGraph(int scrollX) {
        int scrollPos = scrollX;
        if (scrollX > this.halfColumnSpace) {
            scrollPos = scrollX - this.halfColumnSpace;
        }

        this.newColumnScroll = (int) ((float) scrollPos / this.oneColumnSpace);
        if (this.newColumnScroll != this.curColumnScroll) {
            this.curColumnScroll = this.newColumnScroll;
            this.invalidate();
        }

    }

    /**
     * Switches what the columns plot; initGraphScrolled is called only to reset curCalendar, and
     * its x result is not used.
     */
    public final void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        this.initGraphScrolled();
        this.updateLabelsTitles();
        this.invalidate();
    }

    public final void setHourMode(boolean hourMode) {
        // Sets 234 hourly or 9 daily columns (the stored count is one less than the literal), and
        // the scroll goes back to the first column because the indexes mean something different in
        // the other mode.
        this.totalItems = hourMode ? 235 : 10;
        int total = this.totalItems;
        this.totalItems = total - 1;
        this.newColumnScroll = 0;
        this.hourMode = hourMode;
        this.initGraphScrolled();
        this.updateLabelsTitles();
        // onMeasure's width depends on the mode
        this.requestLayout();
        this.invalidate();
    }

    /**
     * Takes the four swatch and title pairs shown beside the graph; null arguments make the
     * Intrinsics checks throw. The legends are filled right away for the current mode.
     */
    public final void setLabelsViews(View labelcol1, TextView textView1, View labelcol2, TextView textView2, View labelcol3, TextView textView3, View labelcol4, TextView textView4) {
        Intrinsics.checkNotNullParameter(labelcol1, "labelcol1");
        Intrinsics.checkNotNullParameter(textView1, "textView1");
        Intrinsics.checkNotNullParameter(labelcol2, "labelcol2");
        Intrinsics.checkNotNullParameter(textView2, "textView2");
        Intrinsics.checkNotNullParameter(labelcol3, "labelcol3");
        Intrinsics.checkNotNullParameter(textView3, "textView3");
        Intrinsics.checkNotNullParameter(labelcol4, "labelcol4");
        Intrinsics.checkNotNullParameter(textView4, "textView4");
        this.labelCol1 = labelcol1;
        this.labelTextView1 = textView1;
        this.labelCol2 = labelcol2;
        this.labelTextView2 = textView2;
        this.labelCol3 = labelcol3;
        this.labelTextView3 = textView3;
        this.labelCol4 = labelcol4;
        this.labelTextView4 = textView4;
        this.updateLabelsTitles();
    }

    /**
     * Sets how many columns each frame draws. Example: 1080 px with 120 px columns gives 9, plus 3
     * off-screen columns, so 12.
     */
    public final void setScreenWidth(int widthPixels) {
        this.itemsToDisplay = this.itemsOffScreen + (int) ((float) widthPixels / this.oneColumnSpace);
    }

    public void _$_clearFindViewByIdCache() {
    }

    /**
     * Builds the icon-code table, placeholder data, paints, date formats and font metrics. It
     * decodes every weather icon and turns the cloud-cover drawable into a bitmap, so onDraw only
     * looks things up. The placeholder lists each hold one element so that min and max calls on
     * them do not fail before real data arrives.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        this.TAG = "GraphView";
        // 62 codes, a day and a night set; any code in the data outside this table gets no icon.
        Pair[] icoPairs = new Pair[62];
        icoPairs[0] = new Pair<>("d000", R.drawable.st1_d000);
        icoPairs[1] = new Pair<>("d100", R.drawable.st1_d100);
        icoPairs[2] = new Pair<>("d200", R.drawable.st1_d200);
        icoPairs[3] = new Pair<>("d210", R.drawable.st1_d210);
        icoPairs[4] = new Pair<>("d211", R.drawable.st1_d211);
        icoPairs[5] = new Pair<>("d212", R.drawable.st1_d212);
        icoPairs[6] = new Pair<>("d220", R.drawable.st1_d220);
        icoPairs[7] = new Pair<>("d221", R.drawable.st1_d221);
        icoPairs[8] = new Pair<>("d222", R.drawable.st1_d222);
        icoPairs[9] = new Pair<>("d240", R.drawable.st1_d240);
        icoPairs[10] = new Pair<>("d300", R.drawable.st1_d300);
        icoPairs[11] = new Pair<>("d310", R.drawable.st1_d310);
        icoPairs[12] = new Pair<>("d311", R.drawable.st1_d311);
        icoPairs[13] = new Pair<>("d312", R.drawable.st1_d312);
        icoPairs[14] = new Pair<>("d320", R.drawable.st1_d320);
        icoPairs[15] = new Pair<>("d321", R.drawable.st1_d321);
        icoPairs[16] = new Pair<>("d322", R.drawable.st1_d322);
        icoPairs[17] = new Pair<>("d340", R.drawable.st1_d340);
        icoPairs[18] = new Pair<>("d400", R.drawable.st1_d400);
        icoPairs[19] = new Pair<>("d410", R.drawable.st1_d410);
        icoPairs[20] = new Pair<>("d411", R.drawable.st1_d411);
        icoPairs[21] = new Pair<>("d412", R.drawable.st1_d412);
        icoPairs[22] = new Pair<>("d420", R.drawable.st1_d420);
        icoPairs[23] = new Pair<>("d421", R.drawable.st1_d421);
        icoPairs[24] = new Pair<>("d422", R.drawable.st1_d422);
        icoPairs[25] = new Pair<>("d430", R.drawable.st1_d430);
        icoPairs[26] = new Pair<>("d431", R.drawable.st1_d431);
        icoPairs[27] = new Pair<>("d432", R.drawable.st1_d432);
        icoPairs[28] = new Pair<>("d440", R.drawable.st1_d440);
        icoPairs[29] = new Pair<>("d500", R.drawable.st1_d500);
        icoPairs[30] = new Pair<>("d600", R.drawable.st1_d600);
        icoPairs[31] = new Pair<>("n000", R.drawable.st1_n000);
        icoPairs[32] = new Pair<>("n100", R.drawable.st1_n100);
        icoPairs[33] = new Pair<>("n200", R.drawable.st1_n200);
        icoPairs[34] = new Pair<>("n210", R.drawable.st1_n210);
        icoPairs[35] = new Pair<>("n211", R.drawable.st1_n211);
        icoPairs[36] = new Pair<>("n212", R.drawable.st1_n212);
        icoPairs[37] = new Pair<>("n220", R.drawable.st1_n220);
        icoPairs[38] = new Pair<>("n221", R.drawable.st1_n221);
        icoPairs[39] = new Pair<>("n222", R.drawable.st1_n222);
        icoPairs[40] = new Pair<>("n240", R.drawable.st1_n240);
        icoPairs[41] = new Pair<>("n300", R.drawable.st1_n300);
        icoPairs[42] = new Pair<>("n310", R.drawable.st1_n310);
        icoPairs[43] = new Pair<>("n311", R.drawable.st1_n311);
        icoPairs[44] = new Pair<>("n312", R.drawable.st1_n312);
        icoPairs[45] = new Pair<>("n320", R.drawable.st1_n320);
        icoPairs[46] = new Pair<>("n321", R.drawable.st1_n321);
        icoPairs[47] = new Pair<>("n322", R.drawable.st1_n322);
        icoPairs[48] = new Pair<>("n340", R.drawable.st1_n340);
        icoPairs[49] = new Pair<>("n400", R.drawable.st1_n400);
        icoPairs[50] = new Pair<>("n410", R.drawable.st1_n410);
        icoPairs[51] = new Pair<>("n411", R.drawable.st1_n411);
        icoPairs[52] = new Pair<>("n412", R.drawable.st1_n412);
        icoPairs[53] = new Pair<>("n420", R.drawable.st1_n420);
        icoPairs[54] = new Pair<>("n421", R.drawable.st1_n421);
        icoPairs[55] = new Pair<>("n422", R.drawable.st1_n422);
        icoPairs[56] = new Pair<>("n430", R.drawable.st1_n430);
        icoPairs[57] = new Pair<>("n431", R.drawable.st1_n431);
        icoPairs[58] = new Pair<>("n432", R.drawable.st1_n432);
        icoPairs[59] = new Pair<>("n440", R.drawable.st1_n440);
        icoPairs[60] = new Pair<>("n500", R.drawable.st1_n500);
        icoPairs[61] = new Pair<>("n600", R.drawable.st1_n600);
        this.allIco = MapsKt.hashMapOf(icoPairs);
        this.icoHashMap = new HashMap<>();
        // One-element lists let onSizeChanged call initLayout, which takes Collections.max of the
        // wind lists, before initFullDataSet has supplied data.
        this.windDataSet = CollectionsKt.listOf(0);
        this.windDegDataSet = CollectionsKt.listOf(0);
        this.icoDataSet = CollectionsKt.listOf("");
        this.tempDataSet = CollectionsKt.listOf(0);
        this.tempMinMaxDataSet = CollectionsKt.listOf(0);
        this.windDailyMaxDataSet = CollectionsKt.listOf(0);
        this.windDegDailyMaxDataSet = CollectionsKt.listOf(0);
        this.nebulosityDataSet = CollectionsKt.listOf(0);
        this.nebulosityDailyDataSet = CollectionsKt.listOf(0);
        this.humidityDataSet = CollectionsKt.listOf(0);
        this.humidityDailyDataSet = CollectionsKt.listOf(0);
        this.rainDataSet = CollectionsKt.listOf(0.0F);
        this.rainDailyDataSet = CollectionsKt.listOf(0.0F);
        this.rainPopDataSet = CollectionsKt.listOf(0);
        this.rainDailyPopDataSet = CollectionsKt.listOf(0);
        this.pressureDataSet = CollectionsKt.listOf(0.0D);
        this.pressureDailyDataSet = CollectionsKt.listOf(0.0D);
        this.dailyIcoDataSet = CollectionsKt.listOf("");
        this.useMetric = true;
        this.pathLine = new Path();
        this.pathRect = new Path();
        this.minPadding = DisplayUtils.DIPtoPX(4);
        this.graphPadding = DisplayUtils.DIPtoPX(60);
        this.halfGraphPadding = this.graphPadding / 2;
        this.windForceIcoSize = DisplayUtils.DIPtoPX(35);
        this.windForceIcoPadding = (float) DisplayUtils.DIPtoPX(5);
        this.beaufortCol = -1;
        // Starting values used until setHourMode and setScreenWidth replace them.
        this.totalItems = 9;
        this.itemsToDisplay = 5;
        // Extra columns drawn past the screen width so partly scrolled edge columns are filled.
        this.itemsOffScreen = 3;
        this.bigFontTextBounds = new Rect();
        this.mediumFontTextBounds = new Rect();
        this.smallFontTextBounds = new Rect();
        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "getInstance()");
        this.curCalendar = calendar;
        calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "getInstance()");
        this.receivedCalendar = calendar;
        this.receivedTimeZone = "";
        this.bigFonTextBounds = new Rect();
        this.cloudCoverSrcRect = new Rect();
        this.cloudCoverDstRect = new Rect();
        // "#.#" gives at most one fractional digit and drops a trailing zero, so 5.0 formats as
        // "5".
        this.decimalFormatOneDigit = new DecimalFormat("#.#");
        this.hourMode = true;
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "graph init start");
        }

        SimpleDateFormat hourFormatTmp;
        if (DateFormat.is24HourFormat(this.getContext())) {
            hourFormatTmp = new SimpleDateFormat("H:mm", Locale.getDefault());
        } else {
            hourFormatTmp = new SimpleDateFormat("h a", Locale.getDefault());
        }

        this.hourFormat = hourFormatTmp;
        this.icoXSize = DisplayUtils.DIPtoPX(48);
        this.halfColumnSpace = DisplayUtils.DIPtoPX(30);
        this.oneColumnSpace = this.halfColumnSpace * 2;
        this.icoYSize = this.icoXSize;
        this.labelsArea = DisplayUtils.DIPtoPX(40);
        // The header band is the icon height plus the label area; wind badges sit just below it.
        this.headerGraphHeight = (float) this.icoYSize + (float) this.labelsArea;
        Paint paint = new Paint();
        paint.setColor(-1358954496);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        this.backPaint = paint;
        paint = new Paint();
        paint.setTypeface(Typeface.create("sans-serif-condensed", 0));
        paint.setColor(-1);
        paint.setAntiAlias(true);
        paint.setTextSize((float) DisplayUtils.DIPtoPX(18));
        paint.setTextAlign(Paint.Align.CENTER);
        this.bigFontPaint = paint;
        paint = new Paint();
        paint.setTypeface(Typeface.create("sans-serif-condensed", 0));
        paint.setColor(-1);
        paint.setAntiAlias(true);
        paint.setAlpha(180);
        paint.setTextSize((float) DisplayUtils.DIPtoPX(16));
        paint.setTextAlign(Paint.Align.CENTER);
        this.bigFontDayPaint = paint;
        paint = new Paint();
        paint.setColor(-3092272);
        paint.setTypeface(Typeface.create("sans-serif-condensed", 0));
        paint.setAntiAlias(true);
        paint.setTextSize((float) DisplayUtils.DIPtoPX(12));
        this.smallFontPaint = paint;
        paint = new Paint();
        paint.setColor(-1);
        paint.setTypeface(Typeface.create("sans-serif-condensed", 0));
        paint.setAntiAlias(true);
        paint.setTextSize((float) DisplayUtils.DIPtoPX(16));
        paint.setTextAlign(Paint.Align.CENTER);
        this.mediumFontPaint = paint;
        paint = new Paint();
        paint.setColor(-8988190);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.windBoxPaint = paint;
        paint = new Paint();
        paint.setColor(-4001033);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.rainBoxPaint = paint;
        paint = new Paint();
        paint.setColor(-1347720980);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pressureBoxPaint = paint;
        paint = new Paint();
        paint.setColor(-256);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.humidityBoxPaint = paint;
        paint = new Paint();
        paint.setColor(-16736798);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(4));
        this.popPathPaint = paint;
        paint = new Paint();
        paint.setColor(-1342177281);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(2));
        this.tempPathPaint = paint;
        paint = new Paint();
        paint.setColor(-5596690);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(1));
        this.pressurePathPaint = paint;
        paint = new Paint();
        paint.setColor(-1883193152);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Dash of DisplayUtils.DIPtoPX(4) on and DisplayUtils.DIPtoPX(8) off for the cloud-cover
        // line.
        float[] dashIntervals = new float[]{(float) DisplayUtils.DIPtoPX(4), (float) DisplayUtils.DIPtoPX(8)};
        paint.setPathEffect(new DashPathEffect(dashIntervals, 0.0F));
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(1));
        this.nebulosityPathPaint = paint;
        paint = new Paint();
        paint.setColor(-1342177536);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(2));
        this.humidityPathPaint = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(2));
        this.fillTempPathPaint = paint;
        paint = new Paint();
        paint.setColor(-2786951);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        this.tempDotsPaint = paint;
        paint = new Paint();
        paint.setColor(-16736798);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        this.popDotsPaint = paint;
        paint = new Paint();
        paint.setColor(-24416);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(6));
        this.tempLinePaint = paint;
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.graph_vertical_line_divider));
        paint.setAntiAlias(true);
        this.sepLinePaint = paint;
        paint = new Paint();
        paint.setColor(-1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) DisplayUtils.DIPtoPX(1));
        this.sepLinePaintDot = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        this.windIcoPaint = paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(220);
        this.smallCloudCoverPaint = paint;
        StringBuilder sbDays = new StringBuilder();
        String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        Intrinsics.checkNotNullExpressionValue(shortWeekdays, "getInstance().shortWeekdays");
        // Joining every short weekday name lets one measurement cover the tallest glyphs any
        // weekday header can use.
        for (String days : shortWeekdays) {
            sbDays.append(days);
        }

        String daysStr = sbDays.toString();
        Intrinsics.checkNotNullExpressionValue(daysStr, "sbDays.toString()");
        this.listDays = daysStr;
        // The end index is listDays.length(), so only the weekday characters are measured, not the
        // digits appended after them.
        this.bigFontPaint.getTextBounds(this.listDays + "0123456789", 0, this.listDays.length(), this.bigFonTextBounds);
        this.dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        // Digit bounds for each font size give the line heights used to offset numeric labels.
        this.bigFontPaint.getTextBounds("0123456789", 0, 10, this.bigFontTextBounds);
        this.mediumFontPaint.getTextBounds("0123456789", 0, 10, this.mediumFontTextBounds);
        this.smallFontPaint.getTextBounds("0123456789", 0, 10, this.smallFontTextBounds);

        // Decoding every icon up front keeps bitmap decoding out of onDraw.
        for (String s : this.allIco.keySet()) {
            Resources resources = context.getResources();
            Integer resId = this.allIco.get(s);
            Intrinsics.checkNotNull(resId);
            this.icoHashMap.put(s, BitmapFactory.decodeResource(resources, resId.intValue()));
        }

        // the first decoded icon gives the source size of all weather icons
        HashMap<String, Bitmap> icoMap = this.icoHashMap;
        Iterable<String> icoKeys = icoMap.keySet();
        Intrinsics.checkNotNullExpressionValue(icoKeys, "icoHashMap.keys");
        Object firstKey;
        // A HashMap key set is not a List, so the iterator branch runs; the empty checks cannot
        // trigger with the 62 fixed entries.
        if (icoKeys instanceof List) {
            List<String> keyList = (List<String>) icoKeys;
            if (keyList.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            firstKey = keyList.get(0);
        } else {
            Iterator<String> keyIterator = icoKeys.iterator();
            if (!keyIterator.hasNext()) {
                throw new NoSuchElementException("Collection is empty.");
            }
            firstKey = keyIterator.next();
        }

        Bitmap firstImg = icoMap.get(firstKey);
        Intrinsics.checkNotNull(firstImg);
        // The first icon's size is used as the source rectangle for every icon, so all icon
        // bitmaps are expected to share that size.
        this.icoRect = new Rect(0, 0, firstImg.getWidth(), firstImg.getHeight());
        this.icoRectDst = new Rect(0, 0, this.icoXSize, this.icoYSize);
        Drawable drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_wico_cloudcover);
        Intrinsics.checkNotNull(drawable);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        Bitmap cloudBitmap;
        // A bitmap drawable gives its bitmap directly, or a copy scaled to its intrinsic size; any
        // other drawable is drawn into a new bitmap at its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (intrinsicWidth == bitmapDrawable.getIntrinsicWidth() && intrinsicHeight == bitmapDrawable.getIntrinsicHeight()) {
                cloudBitmap = bitmapDrawable.getBitmap();
                Intrinsics.checkNotNullExpressionValue(cloudBitmap, "bitmap");
            } else {
                cloudBitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), intrinsicWidth, intrinsicHeight, true);
                Intrinsics.checkNotNullExpressionValue(cloudBitmap, "Bitmap.createScaledBitma\u2026map, width, height, true)");
            }
        } else {
            Rect bounds = drawable.getBounds();
            int left = bounds.left;
            int curTop = bounds.top;
            int right = bounds.right;
            int bottom = bounds.bottom;
            cloudBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
            drawable.draw(new Canvas(cloudBitmap));
            // Restores the drawable's previous bounds after drawing it into the bitmap.
            drawable.setBounds(left, curTop, right, bottom);
            Intrinsics.checkNotNullExpressionValue(cloudBitmap, "bitmap");
        }

        this.cloudCoverBitmap = cloudBitmap;
        // The source rectangle covers the whole cloud-cover bitmap, which printRainGraph scales
        // into a small square.
        this.cloudCoverSrcRect.set(0, 0, this.cloudCoverBitmap.getWidth(), this.cloudCoverBitmap.getHeight());
        if (Logger.Companion.getLOG()) {
            Logger.Companion.debug(this.TAG, "graph init end");
        }

    }

    public static final class CompanionClass {
        private CompanionClass() {
        }

        public CompanionClass(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
