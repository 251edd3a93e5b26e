/*
 * Offers buttons to review the app and to share it by email, through a named social app or through
 * the system chooser. Reviewing tries the Play in-app review flow first, then the store listing
 * via a market URI, then the app's web URL. Social sharing targets the first plain-text send
 * activity whose class name contains the app keyword, and otherwise opens the generic chooser.
 * Every button handler except the generic-share one catches exceptions from its launch.
 */
package com.zalrelio.weatherxs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import app.callbacks.ViewIds
import app.weather.Logger

class ShareAppFragment : Fragment() {

    private val TAG = "ShareAppFragment"

    private fun reviewPlayStore() {

        try {
            val context= requireContext()

            val manager: ReviewManager = ReviewManagerFactory.create(context)

            // The request is asynchronous; the listener runs on completion and falls back to the
            // store page if the request failed or launching the flow threw.
            val reviewInfoTask: Task<ReviewInfo> = manager.requestReviewFlow()
            reviewInfoTask.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    // We can get the ReviewInfo object
                    val reviewInfo: ReviewInfo = request.result
                    try {
                        manager.launchReviewFlow(getActivity() as Activity, reviewInfo)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        reviewPlayStoreOldWay()
                    }
                } else  // There was some problem, continue regardless of the result.
                    reviewPlayStoreOldWay()
            }

        } catch (ex: Exception) {
            // Reached when creating the manager or requesting the flow throws synchronously, for
            // example when requireContext finds the fragment detached.
            ex.printStackTrace()
            reviewPlayStoreOldWay()
        }
    }

    private fun reviewPlayStoreOldWay() {
        try {
            val rateIntent = Intent()
            rateIntent.action = Intent.ACTION_VIEW
            rateIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            rateIntent.data = Uri.parse("market://details?id=" + this.context?.packageName)
            startActivity(rateIntent)
        } catch (ex2: Exception) {
            ex2.printStackTrace()
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_web_url))))
            } catch (ex3: Exception) {
                ex3.printStackTrace()
            }
        } }

    private fun shareByEmail() {
        try {
            val i = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type narrows the chooser to apps that handle email messages.
            i.type = "message/rfc822"
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_mail_body))
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_web_url))
            startActivity(Intent.createChooser(i, getString(R.string.share_email)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun shareGeneric() {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_mail_body))
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_web_url))
        startActivity(Intent.createChooser(i, getString(R.string.share_generic)))
    }

    private fun shareToSocialAPP(social_app: String) {
        try {
            var text: String = getString(R.string.share_short_body)
            // Fills the $APP and $URL placeholders; if no matching app is found, the generic
            // chooser sends only the web URL, not this text.
            text = text.replace("\$APP", getString(R.string.weatherxs_app_name))
            text = text.replace("\$URL", getString(R.string.app_web_url))
            val shared: Boolean = startSocialAppDirect(text, social_app)
            if (!shared) shareGeneric()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startSocialAppDirect(text: String, appName: String): Boolean {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_mail_body))
        share.putExtra(Intent.EXTRA_TEXT, text)
        try {
            // Without a context this returns false, so the caller falls back to the generic
            // chooser.
            val pm: PackageManager = this.context?.packageManager ?: return false
            val resolveInfos: List<ResolveInfo>? = pm.queryIntentActivities(share, 0)
            for (ri: ResolveInfo in resolveInfos!!) {
                // Matches on the activity class name, not the package; the first activity in
                // queryIntentActivities order whose name contains appName is used.
                val packageName: String = ri.activityInfo.name
                if (packageName.contains(appName)) {
                    if (Logger.LOG)
                        Logger.d(TAG, "activity found to share:" + ri.activityInfo.name)

                    val ai = ri.activityInfo
                    // Pins the intent to that exact component, so no chooser is shown.
                    val comp = ComponentName(ai.applicationInfo.packageName, ai.name)
                    share.addCategory(Intent.CATEGORY_LAUNCHER)
                    share.setComponent(comp)

                    startActivity(share)
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.share_app, container, false)
        // The #1 placeholder in the review label is replaced with the store name.
        view.findViewById<Button>(ViewIds.bt_review)
            .setText(getString(R.string.leave_review_market).replace("#1", "Google Play"))

        view.findViewById<Button>(ViewIds.bt_review).setOnClickListener { reviewPlayStore() }

        // These keywords are matched against activity class names in startSocialAppDirect.
        view.findViewById<Button>(ViewIds.bt_share_facebook).setOnClickListener { shareToSocialAPP("facebook") }
        view.findViewById<Button>(ViewIds.bt_share_twitter).setOnClickListener { shareToSocialAPP("twitter") }
        view.findViewById<Button>(ViewIds.bt_share_mail).setOnClickListener { shareByEmail() }
        view.findViewById<Button>(ViewIds.bt_share_generic).setOnClickListener { shareGeneric() }

        return view
    }
}
