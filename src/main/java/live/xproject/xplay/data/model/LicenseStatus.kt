package live.xproject.xplay.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from the payload take their defaults, so an empty object decodes as not allowed
 * and expired.
 */
@Serializable
data class LicenseStatus(
    /** True nếu app được phép dùng. */
    val allowed: Boolean = false,

    /** Trạng thái giấy phép, mặc định "expired". */
    val status: String = "expired",

    /** Thời điểm kết thúc free trial. */
    val trialEndsAt: Long = 0L,

    /** Thời điểm gói thuê hết hạn. */
    val paidUntil: Long = 0L,

    /** Giá gia hạn (EUR). */
    val priceEur: Int = 5,

    /** True nếu gọi API thành công. */
    val ok: Boolean = true,

    /** Thông báo lỗi (nếu có). */
    val message: String = "",
)
