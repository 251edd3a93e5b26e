/*
 * Binds a fixed list of 24 hourly rows, each showing a time, a temperature and an icon taken by
 * position from two parallel arrays. onCreateViewHolder builds the hour formatter, using the
 * device's 24-hour setting and the base calendar's time zone, and onBindViewHolder uses it. Each
 * row's time comes from a clone of the base calendar moved forward by the row position. The static
 * selection and display fields are shared by every instance and exposed through the
 * HourlyCompanion object, and the constructor resets the selection to row 0. Any exception raised
 * while binding is caught and only logged.
 */
package app.forecast.ui;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrelio.weatherxs.R;
import com.zalrelio.weatherxs.ui.ToolbarArcBackground;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.weather.Logger;

import kotlin.collections.MapsKt;

/**
 * The row count does not depend on the array lengths, so both arrays must hold at least 24 entries
 * for every row to bind.
 */
public final class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {
    /**
     * Looks up the three child views once per inflated row, so binding a recycled row only reads
     * the cached references.
     */
    public final class HourViewHolder extends RecyclerView.ViewHolder {


        private TextView tvTime;
        private TextView tvTemp;
        private ImageView ivIco;

        public HourViewHolder(View v) {
            super(v);
            this.tvTime = (TextView) v.findViewById(R.id.tv_ds_time);
            this.tvTemp = (TextView) v.findViewById(R.id.tv_ds_temp);
            this.ivIco = (ImageView) v.findViewById(R.id.iv_ds_ico);
        }

        public final ImageView getIvIco() {
            return this.ivIco;
        }


        public final TextView getTvTemp() {
            return this.tvTemp;
        }

        public final TextView getTvTime() {
            return this.tvTime;
        }

        public final void setIvIco(ImageView img) {
            this.ivIco = img;
        }

        public final void setTvTemp(TextView textView) {
            this.tvTemp = textView;
        }

        public final void setTvTime(TextView textView) {
            this.tvTime = textView;
        }
    }

    /**
     * Icon codes by row position, used as keys into allIco; a null or unknown code leaves the row
     * without an icon.
     */
    private final String[] icoArray;
    /**
     * Temperatures by row position; a null entry is allowed and shows as empty text.
     */
    private final Integer[] tempArray;
    /**
     * Maps icon codes from icoArray to drawables. A code missing from this map gives null, and
     * onBindViewHolder then clears the icon.
     */
    private final HashMap<String, Integer> allIco = MapsKt.hashMapOf(
            new kotlin.Pair<String, Integer>("d000", R.drawable.st1_d000),
            new kotlin.Pair<String, Integer>("d100", Integer.valueOf(R.drawable.st1_d100)),
            new kotlin.Pair<String, Integer>("d200", Integer.valueOf(R.drawable.st1_d200)),
            new kotlin.Pair<String, Integer>("d210", Integer.valueOf(R.drawable.st1_d210)),
            new kotlin.Pair<String, Integer>("d211", Integer.valueOf(R.drawable.st1_d211)),
            new kotlin.Pair<String, Integer>("d212", Integer.valueOf(R.drawable.st1_d212)),
            new kotlin.Pair<String, Integer>("d220", Integer.valueOf(R.drawable.st1_d220)),
            new kotlin.Pair<String, Integer>("d221", Integer.valueOf(R.drawable.st1_d221)),
            new kotlin.Pair<String, Integer>("d222", Integer.valueOf(R.drawable.st1_d222)),

            new kotlin.Pair<String, Integer>("d240", Integer.valueOf(R.drawable.st1_d240)),

            new kotlin.Pair<String, Integer>("d300", Integer.valueOf(R.drawable.st1_d300)),
            new kotlin.Pair<String, Integer>("d310", Integer.valueOf(R.drawable.st1_d310)),
            new kotlin.Pair<String, Integer>("d311", Integer.valueOf(R.drawable.st1_d311)),
            new kotlin.Pair<String, Integer>("d312", Integer.valueOf(R.drawable.st1_d312)),

            new kotlin.Pair<String, Integer>("d320", Integer.valueOf(R.drawable.st1_d320)),
            new kotlin.Pair<String, Integer>("d321", Integer.valueOf(R.drawable.st1_d321)),
            new kotlin.Pair<String, Integer>("d322", Integer.valueOf(R.drawable.st1_d322)),

            new kotlin.Pair<String, Integer>("d340", Integer.valueOf(R.drawable.st1_d340)),

            new kotlin.Pair<String, Integer>("d400", Integer.valueOf(R.drawable.st1_d400)),
            new kotlin.Pair<String, Integer>("d410", Integer.valueOf(R.drawable.st1_d410)),
            new kotlin.Pair<String, Integer>("d411", Integer.valueOf(R.drawable.st1_d411)),
            new kotlin.Pair<String, Integer>("d412", Integer.valueOf(R.drawable.st1_d412)),

            new kotlin.Pair<String, Integer>("d420", Integer.valueOf(R.drawable.st1_d420)),
            new kotlin.Pair<String, Integer>("d421", Integer.valueOf(R.drawable.st1_d421)),
            new kotlin.Pair<String, Integer>("d422", Integer.valueOf(R.drawable.st1_d422)),

            new kotlin.Pair<String, Integer>("d430", Integer.valueOf(R.drawable.st1_d430)),
            new kotlin.Pair<String, Integer>("d431", Integer.valueOf(R.drawable.st1_d431)),
            new kotlin.Pair<String, Integer>("d432", Integer.valueOf(R.drawable.st1_d432)),

            new kotlin.Pair<String, Integer>("d440", Integer.valueOf(R.drawable.st1_d440)),

            new kotlin.Pair<String, Integer>("d500", Integer.valueOf(R.drawable.st1_d500)),

            new kotlin.Pair<String, Integer>("d600", Integer.valueOf(R.drawable.st1_d600)),

            new kotlin.Pair<String, Integer>("n000", Integer.valueOf(R.drawable.st1_n000)),
            new kotlin.Pair<String, Integer>("n100", Integer.valueOf(R.drawable.st1_n100)),
            new kotlin.Pair<String, Integer>("n200", Integer.valueOf(R.drawable.st1_n200)),
            new kotlin.Pair<String, Integer>("n210", Integer.valueOf(R.drawable.st1_n210)),
            new kotlin.Pair<String, Integer>("n211", Integer.valueOf(R.drawable.st1_n211)),
            new kotlin.Pair<String, Integer>("n212", Integer.valueOf(R.drawable.st1_n212)),
            new kotlin.Pair<String, Integer>("n220", Integer.valueOf(R.drawable.st1_n220)),
            new kotlin.Pair<String, Integer>("n221", Integer.valueOf(R.drawable.st1_n221)),
            new kotlin.Pair<String, Integer>("n222", Integer.valueOf(R.drawable.st1_n222)),

            new kotlin.Pair<String, Integer>("n240", Integer.valueOf(R.drawable.st1_n240)),

            new kotlin.Pair<String, Integer>("n300", Integer.valueOf(R.drawable.st1_n300)),
            new kotlin.Pair<String, Integer>("n310", Integer.valueOf(R.drawable.st1_n310)),
            new kotlin.Pair<String, Integer>("n311", Integer.valueOf(R.drawable.st1_n311)),
            new kotlin.Pair<String, Integer>("n312", Integer.valueOf(R.drawable.st1_n312)),

            new kotlin.Pair<String, Integer>("n320", Integer.valueOf(R.drawable.st1_n320)),
            new kotlin.Pair<String, Integer>("n321", Integer.valueOf(R.drawable.st1_n321)),
            new kotlin.Pair<String, Integer>("n322", Integer.valueOf(R.drawable.st1_n322)),

            new kotlin.Pair<String, Integer>("n340", Integer.valueOf(R.drawable.st1_n340)),

            new kotlin.Pair<String, Integer>("n400", Integer.valueOf(R.drawable.st1_n400)),
            new kotlin.Pair<String, Integer>("n410", Integer.valueOf(R.drawable.st1_n410)),
            new kotlin.Pair<String, Integer>("n411", Integer.valueOf(R.drawable.st1_n411)),
            new kotlin.Pair<String, Integer>("n412", Integer.valueOf(R.drawable.st1_n412)),

            new kotlin.Pair<String, Integer>("n420", Integer.valueOf(R.drawable.st1_n420)),
            new kotlin.Pair<String, Integer>("n421", Integer.valueOf(R.drawable.st1_n421)),
            new kotlin.Pair<String, Integer>("n422", Integer.valueOf(R.drawable.st1_n422)),

            new kotlin.Pair<String, Integer>("n430", Integer.valueOf(R.drawable.st1_n430)),
            new kotlin.Pair<String, Integer>("n431", Integer.valueOf(R.drawable.st1_n431)),
            new kotlin.Pair<String, Integer>("n432", Integer.valueOf(R.drawable.st1_n432)),

            new kotlin.Pair<String, Integer>("n440", Integer.valueOf(R.drawable.st1_n440)),

            new kotlin.Pair<String, Integer>("n500", Integer.valueOf(R.drawable.st1_n500)),

            new kotlin.Pair<String, Integer>("n600", Integer.valueOf(R.drawable.st1_n600))
    );
    /**
     * Stays null until the first onCreateViewHolder call and is replaced on each later call, so
     * the most recently created holder's context decides the pattern for all rows.
     */
    private SimpleDateFormat hourFormat;
    /**
     * Base time for row 0. Binding works only on clones, so this object is never changed here, but
     * a caller's later change to it shows up on the next bind.
     */
    private final Calendar calendar;

    /**
     * Single accessor instance for the static fields below.
     */
    public static final HourlyForecastAdapter.HourlyCompanion Companion = new HourlyForecastAdapter.HourlyCompanion();
    /**
     * Index of the row drawn at full opacity. Because it is static, it is shared by every adapter
     * instance.
     */
    public static int curSelected;
    /**
     * Only read and written through the companion in this class.
     */
    public static boolean disabledForUpdate;
    public static float nextItemFactor;
    private static final String TAG = HourlyForecastAdapter.class.getSimpleName();
    /**
     * Exposes the static fields through getters and setters. Its constructor is private, so the
     * shared Companion field is the only instance this class creates.
     */
    public static final class HourlyCompanion {
        private HourlyCompanion() {
        }

        public final int getCurSelected() {
            return HourlyForecastAdapter.curSelected;
        }

        public final boolean getDisabledForUpdate() {
            return disabledForUpdate;
        }

        public final float getNextItemFactor() {
            return HourlyForecastAdapter.nextItemFactor;
        }

        public final void setCurSelected(int value) {
            HourlyForecastAdapter.curSelected = value;
        }

        public final void setDisabledForUpdate(boolean value) {
         HourlyForecastAdapter.disabledForUpdate = value;
       }

        public final void setNextItemFactor(float value) {
            HourlyForecastAdapter.nextItemFactor = value;
        }
    }

    /**
     * The arrays and calendar are stored as given, not copied. Setting curSelected here also
     * resets the selection seen by any other live adapter, because the field is static.
     */
    public HourlyForecastAdapter(Calendar calendar, String[] icoArray, Integer[] tempArray) {
        super();

        this.calendar = calendar;
        this.icoArray = icoArray;
        this.tempArray = tempArray;
        curSelected = 0;
    }

    @Override
    public void onBindViewHolder(HourlyForecastAdapter.HourViewHolder holder, int pos) {
        try {

            // Each row shows the hour pos hours after the base calendar, on the hour.
            Calendar clonnedCalendar = (Calendar) this.calendar.clone();
            // The work happens on a clone so the shared base calendar never drifts between rows. Adding hours rolls over the day: a
            // base of 22:40 with pos 3 gives 01:00 the next day.
            clonnedCalendar.add(Calendar.HOUR, pos);
            // Seconds and milliseconds are not cleared, but neither formatter pattern prints them.
            clonnedCalendar.set(Calendar.MINUTE, 0);
            // If no holder has been created yet, the formatter is null and the time text is
            // cleared instead.
            holder.getTvTime().setText(hourFormat == null ? null : hourFormat.format(clonnedCalendar.getTime()));
            // A null temperature entry shows an empty temperature and an unknown icon code clears
            // the icon, so a recycled view never keeps what it showed before.
            holder.getTvTemp().setText(tempArray[pos] == null ? "" : tempArray[pos].intValue() + "°");
            // HashMap.get returns null for a null code as well as for a missing one, so both cases
            // reach the branch that clears the icon.
            Integer iconRes = allIco.get(icoArray[pos]);
            if (iconRes == null) {
                holder.getIvIco().setImageDrawable(null);
            } else {
                holder.getIvIco().setImageResource(iconRes);
            }
            // Every branch sets all three alphas, because a recycled row may still carry half
            // opacity from an earlier bind. For example, with curSelected 2 and next hours
            // displayed, row 2 is drawn at 1.0 and row 5 at 0.5; when next hours are not
            // displayed, every row is drawn at 1.0.
            if (pos == HourlyForecastAdapter.curSelected) {
                holder.getTvTime().setAlpha(1.0F);
                holder.getTvTemp().setAlpha(1.0F);
                holder.getIvIco().setAlpha(1.0F);
            } else if (!ToolbarArcBackground.Companion.getDisplayNextHours()) {
                holder.getTvTime().setAlpha(1.0F);
                holder.getTvTemp().setAlpha(1.0F);
                holder.getIvIco().setAlpha(1.0F);
            } else {
                holder.getTvTime().setAlpha(0.5F);
                holder.getTvTemp().setAlpha(0.5F);
                holder.getIvIco().setAlpha(0.5F);
            }
        } catch (Exception e) {
            // The message is written only when the logger's flag is on; otherwise the failure is
            // silent. A row that fails partway keeps whatever was set before the exception.
            Logger.LogFunctions log = Logger.Companion;
            if (log.getLOG()) {
                log.e(TAG, "onBindViewHolder error :" + e.getMessage());
            }
        }

    }

    @Override
    public HourlyForecastAdapter.HourViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // "H:mm" prints an hour such as 13:00, and "h a" prints the same hour as 1 followed by the
        // locale's PM marker.
        String pattern = DateFormat.is24HourFormat(viewGroup.getContext()) ? "H:mm" : "h a";
        Locale locale = Locale.getDefault();
        this.hourFormat = new SimpleDateFormat(pattern, locale);
        SimpleDateFormat format = this.hourFormat;
        // Formatting in the calendar's own time zone makes the printed hour match the hour fields
        // set on the cloned calendar during binding.
        format.setTimeZone(this.calendar.getTimeZone());
        // The layout is inflated with attachToRoot false because RecyclerView attaches row views
        // itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.home_day_selector_item, viewGroup, false);
        return new HourlyForecastAdapter.HourViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return 24;
    }
}
