package app.repertoire.android

import android.Manifest
import android.app.TimePickerDialog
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
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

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
