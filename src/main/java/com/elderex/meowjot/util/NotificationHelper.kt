/*
 * Creates the app's two notification channels when constructed and builds the notifications posted
 * to them. The low-importance channel carries the ongoing foreground-service notice. The
 * high-importance channel carries per-slip results, which open the main activity or the given
 * server address. Because the channels are created in init, any instance can post right away.
 * Creating a channel that already exists keeps the settings the user changed.
 */
package com.elderex.meowjot.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.elderex.meowjot.MainActivity

class NotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_FOREGROUND_ID = "meowjot_foreground_channel"
        const val CHANNEL_SLIPS_ID = "meowjot_slips_channel"
        
        /**
         * A fixed id, so posting the foreground notice again replaces the earlier one instead of
         * adding another.
         */
        const val FOREGROUND_NOTIF_ID = 8850
    }

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        createChannels()
    }

    private fun createChannels() {
        // Foreground Service persistent channel (Low Importance)
        val fgChannel = NotificationChannel(
            CHANNEL_FOREGROUND_ID,
            "MeowJot Service Status",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "แสดงสถานะการทำงานของระบบตรวจจับสลิปพื้นหลัง"
            setShowBadge(false)
        }

        // Slip detection success notification channel (High Importance)
        val slipChannel = NotificationChannel(
            CHANNEL_SLIPS_ID,
            "แจ้งเตือนการจดสลิป",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "แจ้งเตือนเมื่อ AI อ่านและจดสลิปธุรกรรมใหม่สำเร็จ"
            enableVibration(true)
            setShowBadge(true)
        }

        notificationManager.createNotificationChannel(fgChannel)
        notificationManager.createNotificationChannel(slipChannel)
    }

    /**
     * Tapping opens the main activity. Android 12 and later require a mutability flag such as
     * FLAG_IMMUTABLE, and FLAG_UPDATE_CURRENT updates an existing PendingIntent with request code
     * 0 in place.
     */
    fun buildForegroundNotification(): Notification {
        val appIntent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(context, CHANNEL_FOREGROUND_ID)
            .setContentTitle("🐔 ไก่เขี่ย (KaiKhia AI) กำลังทำงาน")
            .setContentText("กำลังเฝ้าดูอัลบั้มภาพสลิปธนาคารเพื่อจดบัญชีอัตโนมัติ")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    fun showSlipRecordedNotification(receiverName: String, amount: Double, category: String, bank: String, isDuplicate: Boolean, serverUrl: String) {
        // The current time, cut to Int, serves as both the notification id and the request code
        // for this post.
        val notifId = System.currentTimeMillis().toInt()
        
        val appIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Convey that we should refresh the dashboard when opened
            putExtra("action", "refresh_dashboard")
        }
        // Both PendingIntents share notifId as their request code. Their intents differ in
        // component, action and data, so the system keeps them as two separate PendingIntents.
        val pendingIntent = PendingIntent.getActivity(
            context, notifId, appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The action button opens serverUrl with an app that handles ACTION_VIEW for that URI.
        // NEW_TASK is set because this intent has a task of its own.
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val webPendingIntent = PendingIntent.getActivity(
            context, notifId, webIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A duplicate slip gets a different title, and its text leaves out the category.
        val title = if (isDuplicate) "🔁 ไก่เขี่ย: สลิปนี้มีในระบบแล้ว" else "🐔 ไก่เขี่ย: จดบันทึกแล้ว!"
        // Formats with the default locale. For example, 1234.5 becomes ฿1,234.50 where the
        // grouping separator is a comma.
        val amountStr = String.format("฿%,.2f", amount)
        val contentText = if (isDuplicate) {
            "$receiverName $amountStr ($bank) บันทึกไว้แล้ว ไม่จดซ้ำ"
        } else {
            "$receiverName $amountStr [$category] จาก $bank"
        }

        // BigTextStyle shows the full text when the notification is expanded. Auto-cancel removes
        // the notification once it is tapped.
        val notif = NotificationCompat.Builder(context, CHANNEL_SLIPS_ID)
            .setContentTitle(title)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setSmallIcon(android.R.drawable.ic_input_add)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_view, "เปิดดูในเว็บ", webPendingIntent)
            .build()

        notificationManager.notify(notifId, notif)
    }
}
