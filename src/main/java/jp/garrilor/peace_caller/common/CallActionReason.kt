/*
 * Names two reasons for a call action: contacts or whitelist.
 */
package jp.garrilor.peace_caller.common

enum class CallActionReason {
    PASSED_CONTACTS,
    PASSED_WHITELIST,
}
