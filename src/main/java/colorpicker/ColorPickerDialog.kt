/*
 * Shows an AlertDialog with a colour preview above three SeekBars that all edit one shared HSV
 * array. Each move of a bar updates the array and repaints the preview, and OK passes a copy of
 * the array to the listener.
 */
package colorpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

/**
 * A small HSV colour picker: three bars for hue, saturation and value, starting at initialColor.
 * OK hands the chosen HSV triple to the listener together with the selector id it was opened for.
 */
class ColorPickerDialog(context: Context, initialColor: Int, private val listener: OnColorSelectedListener, private val selectorId: Int) {

    interface OnColorSelectedListener {
        fun colorSelected(selectorId: Int, hsv: FloatArray?)
    }

    private val hsv = FloatArray(3)
    private val preview = View(context)
    private val dialog: AlertDialog

    init {
        Color.colorToHSV(initialColor, hsv)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 96)
        for (i in 0..2) {
            val bar = SeekBar(context)
            // Hue moves in whole degrees from 0 to 360; saturation and value move in hundredths
            // from 0 to 100.
            bar.max = if (i == 0) 360 else 100
            // The progress is set before the listener is attached, so the truncated start value
            // does not overwrite hsv. A saturation of 0.257 shows as 25 but stays 0.257 until the
            // bar is moved.
            bar.progress = if (i == 0) hsv[0].toInt() else (hsv[i] * 100).toInt()
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    hsv[i] = if (i == 0) progress.toFloat() else progress / 100f
                    preview.setBackgroundColor(Color.HSVToColor(hsv))
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            layout.addView(bar)
        }
        preview.setBackgroundColor(Color.HSVToColor(hsv))
        dialog = AlertDialog.Builder(context)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.colorSelected(selectorId, hsv.copyOf()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    fun show() {
        dialog.show()
    }
}
