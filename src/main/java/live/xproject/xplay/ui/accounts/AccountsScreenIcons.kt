/*
 * Holds the three icons the accounts screen draws (back, add and remove) as composable lambdas.
 * Each is an internal var, so code in the same module can assign a different composable, and that
 * replaces the default for any later reader of the property.
 */
package live.xproject.xplay.ui.accounts

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XMuted

object AccountsScreenIcons {

    internal var backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ArrowBack,
            contentDescription = "Back",
            tint = Color.White,
        )
    }

    internal var addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = "Add account",
            tint = XBlue,
        )
    }

    /**
     * Unlike the other two, this icon fixes its size at 20 dp and uses the muted tint.
     */
    internal var removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = "Remove",
            modifier = Modifier.size(20.dp),
            tint = XMuted,
        )
    }
}
