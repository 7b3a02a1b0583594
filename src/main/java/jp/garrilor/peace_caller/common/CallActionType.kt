/*
 * Names two call action outcomes: blocked or passed.
 */
package jp.garrilor.peace_caller.common

enum class CallActionType {
    BLOCKED,
    PASSED,
}
