/*
 * Lists the upcoming reminders and lets each one be cancelled. The list comes from the reminders
 * store flow, collected with the lifecycle, and starts empty, so the empty message can show before
 * the first emission. Each row shows the programme, the channel and the scheduled time. Its button
 * first calls Reminders.cancel with the context and the id, then removes the stored entry on the
 * screen's coroutine scope. The row leaves the screen only once the flow emits a list without that
 * entry.
 */
package live.xproject.xplay.ui.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import live.xproject.xplay.core.Reminders
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XMuted
import live.xproject.xplay.ui.theme.XSurface

/** The reminders still to come; cancelling one drops its alarm and its entry. */
@Composable
fun RemindersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reminders by ServiceLocator.reminders.reminders.collectAsStateWithLifecycle(initialValue = emptyList())
    // Remembered so one formatter serves every row. It prints the abbreviated weekday, the day, a
    // short month name and 24-hour time in the default locale.
    val timeFmt = remember { SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()) }

    Column(Modifier.fillMaxSize().background(XBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon content is the single shared lambda from RemindersIcons, not one built for
            // this call.
            IconButton(onClick = onBack, content = RemindersIcons.back)
            // The title and the empty message are literal strings rather than string resources.
            Text("Reminders", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (reminders.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No reminders", color = XMuted, fontSize = 14.sp)
            }
        } else LazyColumn(
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reminder ids are the item keys, so each must be unique in the list.
            items(reminders, key = { it.id }) { r ->
                Row(
                    Modifier.fillMaxWidth().background(XSurface, RoundedCornerShape(12.dp))
                        .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(r.programme, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // atMillis is passed to Date, so it is read as milliseconds since the
                        // epoch.
                        Text(r.channel + " · " + timeFmt.format(Date(r.atMillis)), color = XMuted, fontSize = 12.sp)
                    }
                    // The cancel call runs at once on the click, while the store removal runs
                    // later in a coroutine. The two steps complete at different times.
                    IconButton(
                        onClick = {
                            Reminders.cancel(context, r.id)
                            scope.launch { ServiceLocator.reminders.remove(r.id) }
                        },
                        modifier = Modifier.tvFocusBorder(20),
                        content = RemindersIcons.cancel,
                    )
                }
            }
        }
    }
}
