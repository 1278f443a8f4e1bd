/*
 * Keeps a stored flag saying whether a region notification is due, and posts that notification on
 * a high-importance channel. The flag lives in a private SharedPreferences file and is set,
 * cleared and read by the three public flag functions. showRegionNotification never touches the
 * flag, so callers decide when to check and clear it.
 */
package com.norletor.smartregion.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norletor.smartregion.R

object Notifications {
    private const val NOTIFICATION_PREFS = "notifications_prefs"
    private const val REGION_KEY = "com.norletor.smartregion.notification.region"

    private const val REGION_NOTIFICATION_CHANNEL_ID = "com.norletor.smartregion.notification.channel"
    private const val REGION_NOTIFICATION_ID = 1000
    private const val REGION_NOTIFICATION_CHANNEL_NAME = "Region service"
    private const val REGION_NOTIFICATION_CHANNEL_DESCRIPTION = "Region service notifications"

    /**
     * commit() writes synchronously and returns whether the write succeeded, so both setters
     * return that Boolean.
     */
    private fun saveRegionNotificationFlag(context: Context, value: Boolean) =
        context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(REGION_KEY, value)
            .commit()

    fun setRegionNotificationFlag(context: Context) = saveRegionNotificationFlag(context, true)

    fun clearRegionNotificationFlag(context: Context) = saveRegionNotificationFlag(context, false)

    /**
     * Returns false when the flag has never been written.
     */
    fun isRegionNotificationRequired(context: Context) =
        context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE).getBoolean(REGION_KEY, false)

    fun showRegionNotification(context: Context, regionName: String) {
        val mNotificationManager = NotificationManagerCompat.from(context)

        // Channels exist only from Android O; the channel is created on every call, and creating
        // an existing channel ID again leaves its importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(REGION_NOTIFICATION_CHANNEL_ID, REGION_NOTIFICATION_CHANNEL_NAME, importance)
            mChannel.description = REGION_NOTIFICATION_CHANNEL_DESCRIPTION

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(mChannel)
        }

        val notification = NotificationCompat.Builder(context, REGION_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory(Notification.CATEGORY_SYSTEM)
            .setContentTitle(context.getString(R.string.region_notification_title))
            .setContentText(context.getString(R.string.region_notification_text, regionName))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // A fixed ID means a newer region notification replaces the one already shown instead of
        // stacking.
        mNotificationManager.notify(REGION_NOTIFICATION_ID, notification)
    }
}
