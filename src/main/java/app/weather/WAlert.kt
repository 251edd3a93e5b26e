/*
 * Immutable record of one weather alert: text, severity, awareness type, sender, area and time
 * strings.
 */
package app.weather

data class WAlert(
    val language: String,
    val source: String,
    val severity: Int,
    val awareness_type: Int,
    val date_effective: String,
    val date_onset: String,
    val date_expires: String,
    val areaDesc: String,
    val headline: String,
    val description: String,
    val instruction: String,
    val senderName: String
)
