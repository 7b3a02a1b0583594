/*
 * Holds a phone number and its row count, filled by aliased query columns.
 */
package jp.garrilor.peace_caller.db.data

data class CallActionSummary(
    val phoneNumber: String,
    val totalCount: Int
)
