package app.repertoire.android

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.json.JSONObject

/**
 * A reminder time row: picks a time of day and asks for POST_NOTIFICATIONS when notifications
 * are not allowed yet. The caller stores the value as minutes since midnight.
 */
@Composable
fun ReminderTime(label: String, minutes: Int?, save: (Int) -> Unit, off: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Holds the picked minutes while the permission request is open.
    val pending = remember { mutableStateOf<Int?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pending.value?.let(save)
        // Cleared whether granted or denied, so a denied pick is dropped rather than saved later.
        pending.value = null
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Notifications, null)
        // With no stored time the picker opens at 18 * 60 = 1080, i.e. 18:00.
        TextButton(onClick = {
            val value = minutes ?: (18 * 60)
            TimePickerDialog(context, { _, hour, minute ->
                val total = hour * 60 + minute
                if (PracticeReminders.canNotify(context)) save(total) else {
                    // Saved once the permission is granted
                    pending.value = total
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }, value / 60, value % 60, DateFormat.is24HourFormat(context)).show()
        }) { Text(minutes?.let {
            // LocalTime.of throws unless minutes is in 0..1439; 1110 shows as 18:30 in the
            // locale's short style.
            label + " · " + LocalTime.of(it / 60, it % 60).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
        } ?: label) }
        // Shown only when a time is set and the caller can turn it off.
        if (off != null && minutes != null) TextButton(off) { Text("x") }
    }
}

/**
 * Schedules, for each planned day of the coming week, one alarm at the account's reminder time.
 * Planned days come from weekly plans (every day when a plan names none) and from the dated
 * sessions of approved practice assistant plans.
 */
class PracticeReminders(private val context: Context) {
    private val prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
    private val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Minutes after midnight; 18:00 until the musician picks a time. */
    fun time(account: String): Int = prefs.getInt("time-$account", 18 * 60)

    fun setTime(account: String, minutes: Int) { prefs.edit().putInt("time-$account", minutes).apply() }

    fun clear(account: String) { (1..7).forEach { alarms.cancel(intent(account, it)) } }

    fun synchronize(account: String, plans: List<WeeklyPlan>, assistant: List<JSONObject>) {
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)
        val at = LocalTime.of(time(account) / 60, time(account) % 60)
        // As in targetFor, only the approved generation of a plan counts.
        val dates = assistant.mapNotNull { item -> item.optJSONObject("plan")?.takeIf { item.number("approved_generation") == it.number("generated_at") } }
            .flatMap { plan -> plan.optJSONArray("parts")?.objects { it } ?: listOf(plan) }
            .flatMap { part -> part.optJSONArray("sessions")?.objects { it.optString("date") } ?: emptyList() }.toSet()
        // The next reminder time of each weekday (1 = Sunday): the seven from the first still ahead.
        (0L..7L).map { now.toLocalDate().plusDays(it).atTime(at).atZone(zone) }.filter { it.isAfter(now) }.take(7).forEach { next ->
            val day = next.dayOfWeek.value % 7 + 1
            if (next.toLocalDate().toString() in dates || plans.any { it.days.isEmpty() || day in it.days })
                alarms.set(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), intent(account, day))
            else alarms.cancel(intent(account, day))
        }
    }

    private fun intent(account: String, day: Int) = PendingIntent.getBroadcast(context, "$account-$day".hashCode(),
        Intent(context, Alarm::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Posts the reminder; opening it starts the app. */
    class Alarm : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!canNotify(context)) return
            val manager = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            manager.createNotificationChannel(NotificationChannel("practice", "Practice reminders", NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            manager.notify(1, Notification.Builder(context, "practice").setSmallIcon(R.drawable.repertoire_icon)
                .setContentTitle("Time to practice").setContentText("Your practice plan has a session today.")
                .setContentIntent(open).setAutoCancel(true).build())
        }
    }

    companion object {
        fun canNotify(context: Context): Boolean = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }
}
