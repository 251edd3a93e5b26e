// Placeholder for the app's own com.zalrelio.weatherxs.MainActivity (src/main/java/com/zalrelio/weatherxs/MainActivity.kt),
// which is not in the build yet: only the two members MapFragment calls. Delete this file when MainActivity.kt joins.
package com.zalrelio.weatherxs;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public void setNewTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    public void notifyNeedConnec() {
    }
}
