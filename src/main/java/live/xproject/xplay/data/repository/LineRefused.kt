package live.xproject.xplay.data.repository

import live.xproject.xplay.core.AccountIssue

/** Thrown when the account is refused; carries the issue. */
class LineRefused(val issue: AccountIssue) : Exception(issue.name)
