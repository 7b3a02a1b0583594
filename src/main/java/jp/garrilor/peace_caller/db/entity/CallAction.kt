/*
 * Each row records one call action; id 0 lets Room generate the key on insert, and a null
 * actionReason is stored as NULL.
 */
package jp.garrilor.peace_caller.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import jp.garrilor.peace_caller.common.CallActionReason
import jp.garrilor.peace_caller.common.CallActionType

@Entity(tableName = "call_actions")
data class CallAction(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val phoneNumber: String,
    val action: CallActionType,
    val actionReason: CallActionReason?,
    val actionTimestamp: Date
)
