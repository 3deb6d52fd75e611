/*
 * Draws a channel list panel over the player, with a button at the bottom that opens the player
 * options, and a tap outside the panel dismisses it. ChannelBar removes duplicate channels,
 * scrolls to the selected channel and, on TV, moves focus onto that row, while ChannelRow draws
 * each entry and reports focus back up. The focused stream id is shared state that a collector
 * watches: it fetches that channel's current programme title from ServiceLocator.xtream and caches
 * it in a state map, and the rows read that map for their subtitle. Locked channels are never
 * fetched and show a lock label instead.
 */
package live.xproject.xplay.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import live.xproject.xplay.R
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.ui.components.LockMark
import live.xproject.xplay.ui.components.PosterImage
import live.xproject.xplay.ui.components.isTv
import live.xproject.xplay.ui.components.tvFocusBorder
import live.xproject.xplay.ui.theme.XBlue

// Боковая панель списка каналов поверх плеера; внизу — кнопка меню плеера.
@Composable
fun ChannelBar(
    channels: List<ZapChannel>,
    selectedStreamId: Int,
    onPick: (ZapChannel) -> Unit,
    onOptions: () -> Unit,
    onDismiss: () -> Unit,
    isLocked: (ZapChannel) -> Boolean = { false },
    isPinned: (ZapChannel) -> Boolean = { false },
) {
    // Decides both the panel width and whether focus is pulled onto a row when the panel opens.
    val isTv = isTv()
    // Only the title collector below uses this.
    val xt = ServiceLocator.xtream
    val listState = rememberLazyListState()
    // streamId -> название текущей программы
    val now = remember { mutableStateMapOf<Int, String>() }
    // streamId строки, на которой сейчас фокус
    var focused by remember { mutableStateOf(selectedStreamId) }
    // Attached only to the row at initialIndex, so requesting focus targets the selected channel.
    val firstFocus = remember { FocusRequester() }
    // Уникализируем по streamId, иначе LazyColumn с key=streamId упадёт на дублях.
    val list = remember(channels) { channels.distinctBy { it.streamId } }
    // Falls back to 0 when the selected stream is not in the list. For example, if the selected
    // stream sits at index 5, the effect below scrolls to item 3, which leaves two rows visible
    // above it.
    val initialIndex = remember(list, selectedStreamId) {
        list.indexOfFirst { it.streamId == selectedStreamId }.let { if (it < 0) 0 else it }
    }
    // Keyed on Unit, so it runs once while the panel stays composed; a later change to
    // selectedStreamId neither scrolls nor moves focus again.
    LaunchedEffect(Unit) {
        // Прокрутить к текущему каналу, оставив пару строк сверху.
        if (initialIndex > 0) listState.scrollToItem((initialIndex - 2).coerceAtLeast(0))
        // На ТВ забрать фокус на текущую строку. Строка может быть ещё не размещена и FocusRequester
        // не прицеплен — тогда requestFocus бросает, поэтому повторяем несколько раз с паузой.
        if (isTv) repeat(12) {
            // After 12 failed attempts 60 ms apart, about 720 ms in all, it stops without an error
            // and the panel stays unfocused.
            if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            delay(60)
        }
    }
    // Lets the long-lived collector see the latest lambda without restarting.
    val lockedNow by rememberUpdatedState(isLocked)
    // Same for the deduplicated list, so a new channels list is searched without restarting the
    // collector.
    val rowsNow by rememberUpdatedState(list)
    // Название текущей программы подгружаем для строки, на которую пришёл фокус (закрытые каналы пропускаем).
    LaunchedEffect(Unit) {
        // snapshotFlow emits the starting value, so the selected channel's title is requested
        // right away. collectLatest cancels a fetch that is still running when focus moves to
        // another row.
        snapshotFlow { focused }.collectLatest { id ->
            val ch = rowsNow.firstOrNull { it.streamId == id } ?: return@collectLatest
            // A cached title is not fetched again. A fetch that failed left no entry, so coming
            // back to that row tries again.
            if (lockedNow(ch) || now.containsKey(id)) return@collectLatest
            // Any error becomes null and nothing is stored.
            val title = runCatching { xt.nowPlayingTitle(ch.streamId) }.getOrNull()
            if (title != null) now[id] = title
        }
    }
    // Тап вне полоски закрывает панель; сама полоска касания поглощает.
    Box(Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)) {
        // The no-op clickable on this strip absorbs taps so they never reach the outer onDismiss.
        // The gradient runs from nearly opaque at the left edge to fully transparent at the right.
        Box(
            Modifier.fillMaxHeight().width(if (isTv) 420.dp else 330.dp)
                .background(Brush.horizontalGradient(
                    listOf(Color(0xF00A0E17), Color(0xD00A0E17), Color(0x000A0E17))))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
        ) {
            // Vertical padding keeps the title and the options button off the screen edges.
            Column(Modifier.fillMaxHeight().padding(vertical = 14.dp)) {
                Text(stringResource(R.string.channels_title),
                    Modifier.padding(start = 18.dp, bottom = 8.dp), color = Color(0xFF8A96B2), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // weight(1f) gives the list all the height left over, which pins the options
                // button to the bottom.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Keys must be unique, which is why the list was deduplicated by streamId.
                    itemsIndexed(list, key = { _, it -> it.streamId }) { index, it ->
                        val sel = it.streamId == selectedStreamId
                        // The subtitle is an empty string until a title loads, and ChannelRow
                        // hides blank subtitles. Focusing a row sets focused, which starts the
                        // title fetch above.
                        ChannelRow(it, sel, now[it.streamId] ?: "", locked = isLocked(it), pinned = isPinned(it), modifier = Modifier.then(if (index == initialIndex) Modifier.focusRequester(firstFocus) else Modifier), onFocus = { focused = it.streamId },
                            onClick = { onPick(it) })
                    }
                }
                // Кнопка меню плеера; фокусируема с пульта.
                Row(Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp)).tvFocusBorder(10).clickable(onClick = onOptions)
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description; the text next to it names the button.
                    Icon(Icons.Rounded.Tune, null, Modifier.size(18.dp), tint = Color(0xFFB9C4DC))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.player_options), color = Color(0xFFB9C4DC), fontSize = 13.sp)
                }
            }
        }
    }
}

// Строка канала: pinned — маркер PIN-защиты у названия; locked — вместо подзаголовка замок с подписью.
@Composable
internal fun ChannelRow(ch: ZapChannel, selected: Boolean, subtitle: String,
               locked: Boolean = false, pinned: Boolean = false, modifier: Modifier = Modifier,
               onFocus: () -> Unit, onClick: () -> Unit) {
    // clip comes before background so the selection highlight has rounded corners, and padding
    // comes last so the whole row, padding included, responds to clicks.
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
        .background(if (selected) Color(0x332B6FF0) else Color.Transparent)
        .onFocusChanged { if (it.isFocused) onFocus() } // фокус на строке — только сообщаем наверх, канал не выбираем
        .tvFocusBorder(10).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // номер канала, если задан
        if (ch.num > 0) Text("${ch.num}", Modifier.width(34.dp), color = if (selected) XBlue else Color(0xFF8A96B2), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The logo has a fixed size, so rows line up whether or not a number is shown.
        PosterImage(ch.logo, Modifier.size(34.dp), 6, ContentScale.Fit, true)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // маркер PIN-защиты
                if (pinned) { LockMark(true, Color(0xFF8A96B2), 12.dp); Spacer(Modifier.width(4.dp)) }
                // Long names are cut to one line with an ellipsis so every row keeps the same
                // height.
                Text(ch.name, color = Color.White, fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // закрытый канал — замок с подписью; иначе подзаголовок, если он есть.
            if (locked) Row(verticalAlignment = Alignment.CenterVertically) {
                // A locked row shows this label even when a title is cached, because the lock
                // branch is checked first.
                Icon(Icons.Rounded.Lock, null, Modifier.size(12.dp), tint = Color(0xFF8A96B2))
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.chmenu_locked), color = Color(0xFF8A96B2), fontSize = 11.sp, maxLines = 1)
            } else if (subtitle.isNotBlank())
                // Shown only when the channel is not locked and a title has been loaded into the
                // map.
                Text(subtitle, color = Color(0xFF8A96B2), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
