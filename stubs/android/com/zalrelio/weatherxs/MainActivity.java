// Stands in for the app's own com.zalrelio.weatherxs.MainActivity (src/main/java/com/zalrelio/weatherxs/MainActivity.kt)
// until that class joins the build: the widgets, the worker and the notification only name it in an Intent.
// Delete this file when MainActivity.kt is listed in build/sources.txt.
package com.zalrelio.weatherxs;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
