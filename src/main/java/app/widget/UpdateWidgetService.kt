package app.widget

import android.content.Context
import android.content.SharedPreferences
import android.widget.RemoteViews

class UpdateWidgetService {
	private val TAG: String = this::class.java.simpleName
	
	/**
	 * HH runs 0 to 23, while hh runs 1 to 12 and needs the a marker. For example, 14:05 prints as
	 * "14:05" here and as "02:05 PM" below.
	 */
	private val FORMAT_24_HOURS = "HH:mm"
	private val FORMAT_12_HOURS = "hh:mm a"
	
	/**
	 * Codes follow declaration order: SETUP 0, START 1, SET_ALARM 2, RELOAD 3, SHOW_REFRESH_INFO
	 * 4, HIDE_REFRESH_INFO 5, START_DAY0 to START_DAY4 6 to 10. Each code is built from the one
	 * before, so inserting a code renumbers every later one.
	 */
	private val WIDGET_ACTION_SETUP = 0
	private val WIDGET_ACTION_START = 1
	private val WIDGET_ACTION_SET_ALARM = WIDGET_ACTION_START + 1
	private val WIDGET_ACTION_RELOAD = WIDGET_ACTION_SET_ALARM + 1
	private val WIDGET_ACTION_SHOW_REFRESH_INFO = WIDGET_ACTION_RELOAD + 1
	private val WIDGET_ACTION_HIDE_REFRESH_INFO = WIDGET_ACTION_SHOW_REFRESH_INFO + 1
	/**
	 * The five day codes are consecutive, so START_DAY0 + n gives day n for n in 0..4.
	 */
	private val WIDGET_ACTION_START_DAY0 = WIDGET_ACTION_HIDE_REFRESH_INFO + 1
	private val WIDGET_ACTION_START_DAY1 = WIDGET_ACTION_START_DAY0 + 1
	private val WIDGET_ACTION_START_DAY2 = WIDGET_ACTION_START_DAY1 + 1
	private val WIDGET_ACTION_START_DAY3 = WIDGET_ACTION_START_DAY2 + 1
	private val WIDGET_ACTION_START_DAY4 = WIDGET_ACTION_START_DAY3 + 1
	
	private val mRemoteViewsMap = HashMap<Int, RemoteViews>()
	private val mRemoteViewsType = HashMap<Int, Int>()
	
	private var mWidgetIcoDefSize = 32
	
	/**
	 * Twelve entries, the same length as widgetTypeArray, with index 7 marked in both lists. Keep
	 * the two lists the same length and order so one index reads both.
	 */
	private val widgetIDClassArray = arrayOf(
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,  //7
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	                                         WeatherxAppWidget::class.java,
	)
	
	private val widgetTypeArray = intArrayOf(
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H1_1_01.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H4_1_01.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H4_1_02.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H4_2_01.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H4_1_03.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H4_1_04.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H3_1_01.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H3_1_02.code,  //7
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H5_1_01.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H5_1_02.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H4_1_05.code,
	                                         WeatherLayout.MAIN_WIDGET_STYLE_H4_1_06.code
	)
	
	/**
	 * Reading either property before it is assigned throws UninitializedPropertyAccessException.
	 */
	private lateinit var mContext: Context
	private lateinit var mPrefs: SharedPreferences
	
	private var mIDWidgetExpanded = -1
	
	companion object {
		/**
		 * These strings are compared by value and inlined at compile time, so changing one breaks
		 * any sender or receiver still using the old text.
		 */
		const val SERVICE_ACTION_ADD_WIDGET = "com.zalrelio.weatherxs.widget.service.ADD_WIDGET"
		const val SERVICE_ACTION_UPDATE = "com.zalrelio.weatherxs.widget.service.UPDATE"
		const val SERVICE_ACTION_REFRESH = "com.zalrelio.weatherxs.widget.service.REFRESH"
		const val SERVICE_ACTION_SHOW_REFRESH_INFO = "com.zalrelio.weatherxs.widget.service.SHOW_REFRESH_INFO"
		const val SERVICE_ACTION_HIDE_REFRESH_INFO = "com.zalrelio.weatherxs.widget.service.HIDE_REFRESH_INFO"
		const val SERVICE_WIDGET_ID = "com.zalrelio.weatherxs.app.WidgetId"
		
		// sequence order must be unchanged
		private val moonListSrc = arrayListOf("moon_0", "moon_10", "moon_c1", "moon_c2", "moon_c3", "moon_c4", "moon_c5", "moon_c6", "moon_c7", "moon_c8", "moon_c9",
		                                      "moon_d1", "moon_d2", "moon_d3", "moon_d4", "moon_d5", "moon_d6", "moon_d7", "moon_d8", "moon_d9")
		
		// sequence order must be unchanged
		private val moonListDst = arrayListOf("moon_0", "moon_10", "moon_c1", "moon_c1", "moon_c1",
		                                      "moon_c2", "moon_c2", "moon_c2", "moon_c3", "moon_c3", "moon_c3",
		                                      "moon_d1", "moon_d1", "moon_d1",
		                                      "moon_d2", "moon_d2", "moon_d2", "moon_d3", "moon_d3", "moon_d3")
		
		// sequence order must be unchanged
		private val listIcoWithMoon = arrayListOf("n000",
		                                          "n100", "n200", "n210", "n211", "n212", "n220", "n221", "n222", "n240", "n300", "n310", "n311", "n312", "n320", "n321", "n322", "n340",
		                                          "n500")
		
		private val moonRealPosMap = HashMap<String, IntArray>()
		private val moonRealSizeMap = HashMap<String, IntArray>()
		
		private val moonNormalPosMap = HashMap<String, IntArray>()
		private val moonNormalSizeMap = HashMap<String, IntArray>()
	}

}
