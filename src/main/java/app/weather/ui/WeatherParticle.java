/*
 * Simulates and draws one falling rain drop, snowflake or sleet pellet on an Android Canvas.
 * initDrop sets the size ceiling and first position, fall advances the particle by one step, and
 * draw paints it; fall calls randomize to respawn above the view once the particle leaves the
 * bottom. Rain uses the flat x, y and z fields and a growing vertical speed, while snow and sleet
 * use the sPos, sVel and sAcc vectors plus a sine-based sideways wobble.
 */
package app.weather.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import kotlin.ranges.RangesKt;

import app.weather.DisplayUtils;

import kotlin.random.Random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WeatherParticle {

    public static final Constants Companion = new Constants(null);
    public static final int TYPE_RAIN = 1;
    public static final int TYPE_SNOW = 2;
    public static final int TYPE_SLEET = 3;
    /**
     * Pull of 0.03 on y, which points down on a canvas; in this class it is read only through
     * Constants.getGravity.
     */
    public static final Vector3 gravity = new Vector3(0.0F, 0.03F, 0.0F);
    /**
     * One Paint reused for every draw call; draw rewrites its stroke width and its alpha or color
     * each time.
     */
    private final Paint dropPaint;
    private final String TAG;
    private float rainLen;
    private float rainYSpeed;
    private float x;
    private float y;
    /**
     * Depth of a rain drop, set by randomize in the 0 to 20 range; it drives drop thickness,
     * opacity, length and acceleration.
     */
    private float z;
    private int height;
    private int width;
    private float windSpeed;
    private int type;
    private float sDir;
    private float sAngle;
    private float sRAngle;
    private float sRadius;
    /**
     * Ceiling on a flake's radius; randomize clamps sRadius into [2, snowSize] and throws if this
     * is below 2.
     */
    private double snowSize;
    private Vector3 sPos;
    private Vector3 sVel;
    private Vector3 sAcc;
    /**
     * Sideways wobble added only at draw time, so sPos.x itself does not oscillate.
     */
    private float sinOffset;
    /**
     * When set, sRAngle is advanced each step and feeds the z acceleration that fall gives to
     * large flakes.
     */
    private boolean useZBounce;

    public WeatherParticle(int width, int height, int type, float windSpeed) {
        this.sPos = new Vector3(0.0F, 0.0F, 0.0F);
        this.sVel = new Vector3(0.0F, 0.0F, 0.0F);
        this.sAcc = new Vector3(0.0F, 0.0F, 0.0F);
        this.width = width;
        this.height = height;
        this.type = type;
        this.windSpeed = windSpeed;
        this.snowSize = (double) 12.0F;
        this.TAG = WeatherParticle.class.getSimpleName();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // draw sets only the alpha for rain and replaces the whole color for snow, so rain drops
        // keep only the RGB part of this value.
        paint.setColor(16777215);
        this.dropPaint = paint;
        // nextInt can be negative, but any even value leaves remainder 0, so roughly half the
        // particles get z bounce.
        this.useZBounce = Random.Default.nextInt() % 2 == 0;
        if (this.useZBounce) {
            this.sRAngle = Random.Default.nextFloat();
        }

    }

    public final float getX() {
        return this.x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return this.y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final float getZ() {
        return this.z;
    }

    public final void setZ(float z) {
        this.z = z;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final float getWindSpeed() {
        return this.windSpeed;
    }

    public final void setWindSpeed(float windSpeed) {
        this.windSpeed = windSpeed;
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final float getRainLen() {
        return this.rainLen;
    }

    public final void setRainLen(float rainLen) {
        this.rainLen = rainLen;
    }

    public final float getRainYSpeed() {
        return this.rainYSpeed;
    }

    public final void setRainYSpeed(float rainYSpeed) {
        this.rainYSpeed = rainYSpeed;
    }

    public final float getSDir() {
        return this.sDir;
    }

    public final void setSDir(float sDir) {
        this.sDir = sDir;
    }

    public final float getSAngle() {
        return this.sAngle;
    }

    public final void setSAngle(float sAngle) {
        this.sAngle = sAngle;
    }

    public final float getSRAngle() {
        return this.sRAngle;
    }

    public final void setSRAngle(float sRAngle) {
        this.sRAngle = sRAngle;
    }

    public final float getSRadius() {
        return this.sRadius;
    }

    public final void setSRadius(float sRadius) {
        this.sRadius = sRadius;
    }

    public final double getSnowSize() {
        return this.snowSize;
    }

    public final void setSnowSize(double snowSize) {
        this.snowSize = snowSize;
    }

    public final Vector3 getSPos() {
        return this.sPos;
    }

    public final void setSPos(Vector3 sPos) {
        Intrinsics.checkNotNullParameter(sPos, "<set-?>");
        this.sPos = sPos;
    }

    public final Vector3 getSVel() {
        return this.sVel;
    }

    public final void setSVel(Vector3 sVel) {
        Intrinsics.checkNotNullParameter(sVel, "<set-?>");
        this.sVel = sVel;
    }

    public final Vector3 getSAcc() {
        return this.sAcc;
    }

    public final void setSAcc(Vector3 sAcc) {
        Intrinsics.checkNotNullParameter(sAcc, "<set-?>");
        this.sAcc = sAcc;
    }

    public final float getSinOffset() {
        return this.sinOffset;
    }

    public final void setSinOffset(float sinOffset) {
        this.sinOffset = sinOffset;
    }

    public final boolean getUseZBounce() {
        return this.useZBounce;
    }

    public final void setUseZBounce(boolean useZBounce) {
        this.useZBounce = useZBounce;
    }

    /**
     * Radius scaled by depth: with height 800 and sPos.z 100 the factor is 1 + 100 / 400, so
     * radius 4 gives 5. The integer division height / 2 needs a height of at least 2 to stay
     * finite.
     */
    public final float getZIndex() {
        return this.sRadius + this.sPos.z / ((float) (this.height / 2)) * this.sRadius;
    }

    /**
     * The force is scaled by half the radius, so larger flakes respond more; gravity on a radius 4
     * flake adds 4 * 0.03 * 0.5 = 0.06 to y acceleration, which stays until fall clears sAcc.
     */
    public final void applyForce(Vector3 force) {
        Intrinsics.checkNotNullParameter(force, "force");
        this.sAcc = new Vector3(this.sAcc.x + this.sRadius * force.x * 0.5F, this.sAcc.y + this.sRadius * force.y * 0.5F, this.sAcc.z + this.sRadius * force.z * 0.5F);
    }

    public final void draw(Canvas canvas, int yOffset, int alpha) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Rain is drawn as a line whose thickness and opacity grow with size, which is derived
        // from depth z.
        if (type == TYPE_RAIN) {
            float size = DisplayUtils.remap(z, 0.0F, 20.0F, 1.0F, 3.0F);
            dropPaint.setStrokeWidth(size);
            // Opacity is 60 * size scaled by alpha / 255; with size 2 and alpha 255 it is 120.
            dropPaint.setAlpha((int) ((float) 60 * size / 255.0F * alpha));
            // The end point is shifted by windSpeed * rainYSpeed, the same x step that fall
            // applies, so the streak leans along the drop's path.
            canvas.drawLine(x, (float) yOffset + y, x + windSpeed * rainYSpeed, (float) yOffset + y + rainLen, dropPaint);
        } else {
            // Grey level runs from 155 up to 255 as sRadius grows to snowSize; with snowSize 12
            // and sRadius 6 it is 100 / 12 * 6 + 155 = 205.
            int color = (int) (100.0F / snowSize * sRadius + 155.0F);
            // Puts alpha in the top byte and the grey level in each of red, green and blue, so
            // alpha is expected within 0 to 255.
            dropPaint.setColor(color << 8 | alpha << 24 | color << 16 | color);
            dropPaint.setStrokeWidth(sRadius);
            float marginZ = (float) (height / 2);
            float normalZ = sPos.z / marginZ;
            // The drawn radius grows with depth exactly as in getZIndex, and sinOffset shifts the
            // circle sideways without moving sPos.
            canvas.drawCircle(sPos.x + sinOffset, sPos.y + (float) yOffset, sRadius + normalZ * sRadius, dropPaint);
        }

    }

    public final void fall() {
        float maxDim;
        float maxSpeed;
        float speedMag;
        if (type == TYPE_RAIN) {
            // Wind slants the drop: x moves windSpeed times the current vertical speed.
            x += windSpeed * rainYSpeed;
            y += rainYSpeed;
            float direction = DisplayUtils.remap(z, 0.0F, 20.0F, 0.0F, 0.2F) + Math.abs(windSpeed * 1.2F);
            // Vertical speed grows every step by a depth term plus 1.2 times the absolute wind
            // speed, so drops keep accelerating until they leave the view.
            rainYSpeed += direction;
            // Respawn once the drop's start point passes the bottom edge.
            if (y > height) {
                randomize();
            }
        } else {
            // Sideways wobble of at most sRadius either way, following sAngle.
            sinOffset = (float) Math.sin(2 * sAngle) * sRadius;
            // Only flakes larger than half the size ceiling get the extra z acceleration.
            if (sRadius > snowSize / 2) {
                sAcc = new Vector3(sAcc.x + 0.0F, sAcc.y + 0.0F, sAcc.z + DisplayUtils.remap((float) Math.sin(sRAngle) * sRadius, -1.0F, 1.0F, -0.04F * sRadius, sRadius * 0.04F));
            }
            // Acceleration is folded into velocity before the clamps below.
            sVel = new Vector3(sVel.x + sAcc.x, sVel.y + sAcc.y, sVel.z + sAcc.z);
            float limit;
            maxDim = sRadius * 0.25F;
            // Sleet may fall as far as its radius per step, other types only a quarter of it; with
            // radius 8 that is 8 versus 2. x velocity is always capped at a quarter of the radius
            // and never goes negative, so sPos.x only drifts rightward, and z velocity stays
            // within -1 to 1.
            if (type == TYPE_SLEET) {
                limit = sRadius;
            } else {
                limit = maxDim;
            }
            maxSpeed = limit;
            sVel = new Vector3(RangesKt.coerceIn(sVel.x, 0.0F, maxDim), RangesKt.coerceIn(sVel.y, 0.0F, maxSpeed), RangesKt.coerceIn(sVel.z, -1.0F, 1.0F));
            speedMag = (float) Math.sqrt(sVel.x * sVel.x + sVel.y * sVel.y + sVel.z * sVel.z);
            // Any velocity shorter than 1 is rescaled to length 1, so a moving flake covers at
            // least one unit per step.
            if (speedMag < 1.0F) {
                sVel = new Vector3(sVel.x / speedMag, sVel.y / speedMag, sVel.z / speedMag);
            }

            sPos = new Vector3(sPos.x + sVel.x, sPos.y + sVel.y, sPos.z + sVel.z);
            // Acceleration is cleared every step, so forces added through applyForce act for one
            // step only.
            sAcc = new Vector3(sAcc.x * 0.0F, sAcc.y * 0.0F, sAcc.z * 0.0F);
            // Respawn only after the whole flake is below the bottom edge; randomize resets
            // position and vectors, so the rest of the step is skipped.
            if (sPos.y > (float) height + sRadius) {
                randomize();
                return;
            }

            // Horizontal wrap: leaving one side by more than the radius re-enters just outside the
            // other side.
            if (sPos.x < -sRadius) {
                sPos.x = (float) width + sRadius;
            }

            if (sPos.x > (float) width + sRadius) {
                sPos.x = -sRadius;
            }

            speedMag = (float) Math.sqrt(sVel.x * sVel.x + sVel.y * sVel.y + sVel.z * sVel.z);
            // Spin grows with speed and the sign in sDir; at speed 2 the angle moves 0.01 per
            // step.
            sAngle += sDir * speedMag / (float) 200;
            if (useZBounce) {
                sRAngle += DisplayUtils.remap((float) Math.sin(sRAngle), -1.0F, 1.0F, -0.1F, 0.1F);
            }
        }

    }

    public final void initDrop() {
        // The ceiling has to be set before randomize, which derives sRadius from it: 12 for snow
        // and 10 for every other type.
        this.snowSize = (double) (type == TYPE_SNOW ? 12.0F : 10.0F);
        this.randomize();
        if (type == TYPE_RAIN) {
            // Runs 0 to 49 fall steps so that new rain starts spread over different heights and
            // speeds instead of entering all at once.
            int steps = Random.Default.nextInt(50);
            for (int i = 0; i < steps; i++) {
                this.fall();
            }
        } else {
            this.x = (float) width * Random.Default.nextFloat();
            // Snow starts anywhere from 50 above the top down to the bottom edge, so the view is
            // already filled; velocity, acceleration and radius still come from randomize.
            this.y = (float) Random.Default.nextDouble(-50.0, height);
            this.sPos = new Vector3(this.x, this.y, 0.0F);
        }

    }

    public final void randomize() {
        if (type == TYPE_RAIN) {
            // x spans from -0.5 to 1.5 widths; with width 1000 that is -500 to 1500.
            x = Random.Default.nextFloat() * (width * 1.5F + width * 0.5F) - width * 0.5F;
            // Spawns 100 to 200 above the top edge, out of sight.
            y = (float) Random.Default.nextDouble(-200.0, -100.0);
            // Depth alone sets rainLen and the starting rainYSpeed below.
            z = (float) Random.Default.nextDouble(0.0, 20.0);
            rainLen = DisplayUtils.remap(z, 0.0F, 20.0F, 10.0F, 20.0F);
            rainYSpeed = DisplayUtils.remap(z, 0.0F, 20.0F, 4.0F, 10.0F);
        } else {
            x = (float) width * Random.Default.nextFloat();
            // Snow respawns 10 to 50 above the top with zero velocity and acceleration.
            y = (float) Random.Default.nextDouble(-50.0, -10.0);
            sPos = new Vector3(x, y, 0.0F);
            sVel = new Vector3(0.0F, 0.0F, 0.0F);
            sAcc = new Vector3(0.0F, 0.0F, 0.0F);
            // Random sign that sets which way the wobble spins.
            sDir = Random.Default.nextDouble(0.0, 1.0) > 0.5 ? 1.0F : -1.0F;
            double yrand = Random.Default.nextDouble(0.0, 1.0);
            // Raising a uniform value to a power above 1 favours small flakes, snow more than
            // other types; with snowSize 12 and yrand 0.5, snow gets about 0.379 * 12 = 4.55.
            double radius = Math.pow(yrand, type == TYPE_SNOW ? 1.4 : 1.2) * snowSize;
            // A ceiling below the floor of 2 leaves no valid range, so this throws
            // IllegalArgumentException instead of clamping.
            if (2.0 > snowSize) {
                throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + snowSize
                        + " is less than minimum " + 2.0 + ".");
            }
            // keep the radius within [2.0, snowSize]
            if (radius < 2.0) {
                radius = 2.0;
            } else if (radius > snowSize) {
                radius = snowSize;
            }

            this.sRadius = (float) radius;
        }

    }

    /**
     * Exposes the type codes and the gravity vector through getters on the shared Companion
     * instance; it holds no state of its own.
     */
    public static final class Constants {
        private Constants() {
        }

        /**
         * The marker argument is ignored and only routes construction to the private constructor.
         */
        public Constants(DefaultConstructorMarker marker) {
            this();
        }

        public final Vector3 getGravity() {
            return WeatherParticle.gravity;
        }

        public final int getTYPE_SNOW() {
            return WeatherParticle.TYPE_SNOW;
        }

        public final int getTYPE_RAIN() {
            return WeatherParticle.TYPE_RAIN;
        }

        public final int getTYPE_SLEET() {
            return WeatherParticle.TYPE_SLEET;
        }

    }
}
