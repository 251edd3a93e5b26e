/*
 * Static factories for the home screen's three navigation actions, to the alerts, settings and
 * about activities. Each returns an ActionOnlyNavDirections that carries only the action id and no
 * arguments.
 */
package main;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.zalrelio.weatherxs.R;

/** The actions of the navigation graph (res/xml/nav_graph.xml) that start from the home screen. */
public final class HomeNavDirections {

    /**
     * The class has only static methods and cannot be instantiated.
     */
    private HomeNavDirections() {
    }

    public static NavDirections actionHomeNavFragmentToAlertsDetailActivity() {
        return new ActionOnlyNavDirections(R.id.action_homeNavFragment_to_alertsDetailActivity);
    }

    public static NavDirections actionHomeToSettingsActivity() {
        return new ActionOnlyNavDirections(R.id.action_home_to_settingsActivity);
    }

    public static NavDirections actionHomeToAboutActivity() {
        return new ActionOnlyNavDirections(R.id.action_home_to_aboutActivity);
    }
}
