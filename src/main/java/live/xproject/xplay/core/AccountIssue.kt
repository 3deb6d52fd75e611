package live.xproject.xplay.core

/** Reasons the server account is NOT usable. */
enum class AccountIssue { EXPIRED, DISABLED, BANNED, UNREACHABLE }
