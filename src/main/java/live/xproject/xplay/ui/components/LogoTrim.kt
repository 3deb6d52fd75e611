package live.xproject.xplay.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest

/* Logo satırının varsayılan genişliği (px); istek boyutu genişlik * 8 / 5. */
const val LOGO_ROW_PX = 160

/** Logo için Coil modelini döndürür: kenarları kırpan ImageRequest; boş ya da null URL ise olduğu gibi. */
@Composable
fun rememberLogoModel(url: String?, widthPx: Int = LOGO_ROW_PX): Any? {
    val ctx = LocalContext.current
    // The request is rebuilt only when url or widthPx changes. The requested size is widthPx * 8 /
    // 5, e.g. 160 gives 256 px.
    return remember(url, widthPx) {
        if (url.isNullOrBlank()) url
        else ImageRequest.Builder(ctx)
            .data(url)
            .size(widthPx * 8 / 5)
            .transformations(TrimMargins(widthPx))
            .build()
    }
}
