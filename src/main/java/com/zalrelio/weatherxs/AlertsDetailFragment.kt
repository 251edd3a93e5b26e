/*
 * Shows the current weather alerts as a scrolling list of cards, and a disclaimer dialog opened
 * from the toolbar menu. When the view is created, the fragment copies AlertsViewModel.alertsList
 * into an array and passes it to AlertAdapter, whose view holders fill one card per alert. Each
 * card maps the alert's severity to a label and an icon background colour, and its awareness type
 * to an icon. Empty headline and instruction sections are hidden, and onset and expiry times are
 * formatted in the device's time zone. Later changes to alertsList do not reach an adapter already
 * built, since the adapter holds its own array.
 */
package com.zalrelio.weatherxs

import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrelio.weatherxs.common.AlertsViewModel
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import app.weather.Logger
import app.weather.WAlert as WeatherAlert

class AlertsDetailFragment : Fragment() {

    private val TAG = "AlertsDetailFragment"

    /**
     * Assigned in onCreateView, so reading it before the view is created throws for an
     * uninitialized lateinit property.
     */
    private lateinit var mPrefs: SharedPreferences

    /**
     * The dialog has a single OK button whose empty listener only lets the dialog close on click.
     */
    private fun showDisclaimerDialog() {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.alrets_term_service_title))
            .setMessage(getString(R.string.alerts_disclaimer).replace("\n ", "\n"))  // Remove space after line breaks
            .setPositiveButton(getString(R.string.ok)) { _, _ -> }
        val alert:AlertDialog = dialog.create()
        alert.show()
    }

    /**
     * Holds a fixed array snapshot; the item count is its length, so an empty array shows no
     * cards.
     */
    class AlertAdapter(val alerts: Array<WeatherAlert>) : RecyclerView.Adapter<AlertAdapter.AlertViewHolder>() {

        override fun getItemCount(): Int {
            return alerts.size
        }

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            // The whole array is passed, and the holder picks its own entry by adapterPosition
            // rather than by this position argument.
            holder.bindView(alerts)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
            // Passing false for attachToRoot lets RecyclerView add the view itself, while the
            // parent still supplies the layout params.
            val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_alert_item, parent, false)
            return AlertViewHolder(inflatedView)
        }

        class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val view: View = itemView

            fun bindView(alerts: Array<WeatherAlert>) {
                val alert: WeatherAlert = alerts[adapterPosition]
                // Any severity outside the four known constants falls back to the minor label, so
                // the severity text is never left unset.
                var severity = when (alert.severity) {
                    AlertsViewModel.SEVERITY_MINOR -> view.context.getString(R.string.alert_severity_minor)
                    AlertsViewModel.SEVERITY_MODERATE -> view.context.getString(R.string.alert_severity_moderate)
                    AlertsViewModel.SEVERITY_SEVERE -> view.context.getString(R.string.alert_severity_severe)
                    AlertsViewModel.SEVERITY_EXTREME -> view.context.getString(R.string.alert_severity_extreme)
                    else -> view.context.getString(R.string.alert_severity_minor)
                }

                // Codes not listed here, such as 11, 14 and 20, and any unknown value get the
                // generic alert icon.
                val ico = when (alert.awareness_type) {
                    1 -> R.drawable.ic_alert_wind
                    2 -> R.drawable.ic_alert_snowice
                    3 -> R.drawable.ic_alert_thunder
                    4 -> R.drawable.ic_alert_fog
                    5 -> R.drawable.ic_alert_extremehigh
                    6 -> R.drawable.ic_alert_extremelow
                    7 -> R.drawable.ic_alert_coastalevent
                    8 -> R.drawable.ic_alert_forestfire
                    9 -> R.drawable.ic_alert_avalanches
                    10 -> R.drawable.ic_alert_rain
                    12 -> R.drawable.ic_alert_flood
                    13 -> R.drawable.ic_alert_rainflood
                    15 -> R.drawable.ic_alert_storm
                    16 -> R.drawable.ic_alert_freeze
                    17 -> R.drawable.ic_alert_freez_rain
                    18 -> R.drawable.ic_alert_mudflow
                    19 -> R.drawable.ic_alert_duststorm
                    21 -> R.drawable.ic_alert_tornado
                    else -> R.drawable.ic_alert
                }
                val iv_ico = itemView.findViewById<ImageView>(R.id.iv_alert_ico)
                iv_ico.setImageResource(ico)

                // For the background colour, severe gives orange and extreme gives red, while
                // minor, moderate and any unknown severity share yellow.
                when (alert.severity) {
                    AlertsViewModel.SEVERITY_SEVERE -> {
                        val iv_ico_back = itemView.findViewById<ImageView>(R.id.iv_alert_ico_back)
                        iv_ico_back.setImageResource(R.drawable.ic_alert_orange)
                    }
                    AlertsViewModel.SEVERITY_EXTREME -> {
                        val iv_ico_back = itemView.findViewById<ImageView>(R.id.iv_alert_ico_back)
                        iv_ico_back.setImageResource(R.drawable.ic_alert_red)
                    }
                    else -> {
                        val iv_ico_back = itemView.findViewById<ImageView>(R.id.iv_alert_ico_back)
                        iv_ico_back.setImageResource(R.drawable.ic_alert_yellow)
                    }
                }
                val tv_severity = itemView.findViewById<TextView>(R.id.tv_severity)
                tv_severity.text = severity

                val tv_headline = itemView.findViewById<TextView>(R.id.tv_headline)
                tv_headline.text = alert.headline

                val tv_action = itemView.findViewById<TextView>(R.id.tv_action)
                tv_action.text = alert.instruction

                val tv_description = itemView.findViewById<TextView>(R.id.tv_description)
                tv_description.text = alert.description

                val tv_area = itemView.findViewById<TextView>(R.id.tv_area)
                tv_area.text = alert.areaDesc

                val issued_by = view.context.getString(R.string.alert_issued_by)

                // Both the sender and source lines use the same text_dot_value format, which
                // combines a label with a value.
                val sender_name = view.context.getString(R.string.text_dot_value, issued_by, alert.senderName)

                val source = view.context.getString(R.string.alert_source)

                val source_str = view.context.getString(R.string.text_dot_value, source, alert.source)

                val tv_sender = itemView.findViewById<TextView>(R.id.tv_sender_name)
                // Sender and source share one TextView, separated by a newline.
                tv_sender.text = sender_name + '\n' + source_str

                val visibility: Int
                // Only an exactly empty instruction hides the action label and the action text
                // together; a string of spaces stays visible.
                if (alert.instruction == "") {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                }
                val tv_action_lbl = itemView.findViewById<TextView>(R.id.tv_action_label)
                tv_action_lbl.visibility = visibility
                tv_action.visibility = visibility

                val headline_visibility: Int
                // The same rule applies to the headline: only an empty string hides it.
                if (alert.headline != "") {
                    headline_visibility = View.VISIBLE
                } else {
                    headline_visibility = View.GONE
                }
                tv_headline.visibility = headline_visibility

                // Both date fields are cleared first; if either date fails to parse, the exception
                // is only printed. When the onset fails, the expiry line further down is never reached.
                itemView.findViewById<TextView>(R.id.tv_date_onset).text = ""
                itemView.findViewById<TextView>(R.id.tv_date_expires).text = ""
                try {

                    // isAfter compares instants, so the zone conversion only affects the formatted
                    // text and the day boundaries computed below.
                    val now = OffsetDateTime.now().atZoneSameInstant(ZoneId.systemDefault())
                    // OffsetDateTime.parse expects ISO-8601 date-time text that includes an
                    // offset; text without one throws and lands in the catch.
                    val potenciallyOnset = OffsetDateTime.parse(alert.date_onset) // date Onset In the future

                    val zoned_onset = potenciallyOnset.atZoneSameInstant(ZoneId.systemDefault())

                    // The SHORT style output depends on the device locale, so the same onset reads
                    // differently across locales.
                    val date = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).format(zoned_onset)

                    // Check if date is in the future
                    if(zoned_onset.isAfter(now)) {

                        // Create today start date
                        val nowTime = LocalDate.now(ZoneId.systemDefault())
                        // Create tomorrow start date
                        val tmrwStartTime = nowTime.plusDays(1).atStartOfDay(ZoneId.systemDefault())
                        // Worked example: with now at Monday 10:00, tmrwStartTime is Tuesday 00:00
                        // and aftmrwStartTime is Wednesday 00:00. An onset at Tuesday 09:00 gets
                        // the tomorrow tag, and one at Wednesday 00:00 or later gets the
                        // future-event tag. An onset at Monday 18:00 is in the future but gets no
                        // tag.
                        val aftmrwStartTime = nowTime.plusDays(2).atStartOfDay(ZoneId.systemDefault())

                        val ssb = SpannableStringBuilder()
                        ssb.append(date)
                        // Onsets later today fail this check and show only the date.
                        if(zoned_onset.isAfter(tmrwStartTime) || zoned_onset.isEqual(tmrwStartTime)){
                            // The space is appended before the span start is read, so it stays
                            // unbolded.
                            ssb.append(" ")
                            // The setSpan arguments are evaluated left to right. The start is the
                            // length before appending, and the append call returns the builder,
                            // whose new length becomes the end. So exactly the parenthesised text
                            // is bold.
                            if(zoned_onset.isBefore(aftmrwStartTime)) { // Future event starts tomorrow
                                // Bold start
                                ssb.setSpan(
                                    StyleSpan(Typeface.BOLD),
                                    ssb.length,
                                    ssb.append(
                                        view.context.getString(
                                            R.string.text_value_parenthesis,
                                            view.context.getString(R.string.tomorrow)
                                        )
                                    )
                                        .length,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                                // Bold end
                            } else { // Future event starts in a future date
                                // The same pattern applies with the future-event text, for onsets
                                // from the day after tomorrow onward.
                                ssb.setSpan(
                                    StyleSpan(Typeface.BOLD),
                                    ssb.length,
                                    ssb.append(
                                        view.context.getString(
                                            R.string.text_value_parenthesis,
                                            view.context.getString(R.string.alert_future_event)
                                        )
                                    ).length,
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                            }
                        }

                        // Set Spannable string to display it
                        val tv_date_onset = itemView.findViewById<TextView>(R.id.tv_date_onset)
                        tv_date_onset.text = ssb
                    }
                    else {
                        // Potential onset is the real onset date
                        val tv_date_onset = itemView.findViewById<TextView>(R.id.tv_date_onset)
                        // Past or current onsets show the plain formatted date with no tag.
                        tv_date_onset.text = date
                    }


                    // Expiry is parsed only after the onset succeeded, and it is shown without any
                    // tag whether it is past or future.
                    val expires = OffsetDateTime.parse(alert.date_expires)
                    val zoned_expires = expires.atZoneSameInstant(ZoneId.systemDefault())
                    val tv_date_expires = itemView.findViewById<TextView>(R.id.tv_date_expires)
                    tv_date_expires.text = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).format(zoned_expires)

                    // These lines log only when Logger.LOG is set, and they read back the text
                    // already placed in the views.
                    if (Logger.LOG) Logger.d("RecyclerViewAdapter","onset: ${alert.date_onset} formatted: ${itemView.findViewById<TextView>(R.id.tv_date_onset).text}")
                    if (Logger.LOG) Logger.d("RecyclerViewAdapter","expires: ${alert.date_expires} formatted: ${itemView.findViewById<TextView>(R.id.tv_date_expires).text}")

                } catch (exception: Exception){
                    // After a failure the card keeps whatever was set before it, for example an
                    // onset text with an empty expiry.
                    exception.printStackTrace()
                }

            }
        }
    }

    /**
     * Every selected item, whatever its id, opens the disclaimer and is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        showDisclaimerDialog()
        return true
    }

    /**
     * Inflates alerts_menu, which appears only because onCreateView calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.alerts_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.alerts_details, container, false)

        // Without this call, onCreateOptionsMenu is not called for this fragment and the
        // disclaimer menu never shows.
        setHasOptionsMenu(true)

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        val rv = root.findViewById<RecyclerView>(R.id.recyclerView)
        // toTypedArray copies the list at this moment, so alerts added or removed later are not
        // shown until the view is recreated.
        rv.adapter = AlertAdapter(AlertsViewModel.alertsList.toTypedArray())

        return root

    }


}
