package live.xproject.xplay.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * App remote config. Every field is optional and falls back to its default when absent.
 */
@Serializable
data class RemoteConfig(
    @SerialName("app_name") val appName: String = "XPlay",
    val portals: List<Portal> = emptyList(),
    @SerialName("primary_portal") val primaryPortal: String? = null,
    @SerialName("support_url") val supportUrl: String? = null,
    val accent: String? = null,
    val accent2: String? = null,
    val theme: String? = null,
    @SerialName("c_bg") val cBg: String? = null,
    @SerialName("c_surface") val cSurface: String? = null,
    @SerialName("c_surface2") val cSurface2: String? = null,
    @SerialName("c_text") val cText: String? = null,
    @SerialName("c_muted") val cMuted: String? = null,
    val tagline: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("login_bg_url") val loginBgUrl: String? = null,
    @SerialName("banner_url") val bannerUrl: String? = null,
    @SerialName("rss_on") val rssOn: Boolean = false,
    @SerialName("rss_url") val rssUrl: String? = null,
    @SerialName("rss_text") val rssText: String? = null,
    @SerialName("sports_on") val sportsOn: Boolean = false,
    @SerialName("dx_on") val dxOn: Boolean = false,
    val restore: Boolean = false,
    /** Decoded through [TolerantLong]. */
    @SerialName("notice_id") @Serializable(with = TolerantLong::class) val noticeId: Long = 0L,
    @SerialName("notice_title") val noticeTitle: String? = null,
    @SerialName("notice_text") val noticeText: String? = null,
)
