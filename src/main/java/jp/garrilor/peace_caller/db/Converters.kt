/*
 * Lets Room store the enum types as their constant names and dates as epoch milliseconds, each
 * conversion paired with its inverse so a value read back equals the value written.
 */
package jp.garrilor.peace_caller.db

import androidx.room.TypeConverter
import java.util.Date
import jp.garrilor.peace_caller.common.CallActionReason
import jp.garrilor.peace_caller.common.CallActionType

// 列挙型とString型、Date型とLong型を相互に変換するためのコンバータークラス
class Converters {

    @TypeConverter
    fun fromCallActionType(value: CallActionType): String {
        return value.name
    }

    @TypeConverter
    fun toCallActionType(value: String): CallActionType {
        // valueOf throws IllegalArgumentException when a stored name matches no constant.
        return CallActionType.valueOf(value)
    }

    @TypeConverter
    fun fromCallActionReason(value: CallActionReason?): String? {
        return value?.name
    }

    @TypeConverter
    fun toCallActionReason(value: String?): CallActionReason? {
        // Null passes through both ways, so a missing reason stays SQL NULL.
        return value?.let { CallActionReason.valueOf(it) }
    }

    /**
     * タイムスタンプ（Long）をDate型に変換します。
     */
    @TypeConverter
    fun fromTimestamp(timestamp: Long?): Date? {
        return timestamp?.let { Date(it) }
    }

    /**
     * Date型をタイムスタンプ（Long）に変換します。
     */
    @TypeConverter
    fun toTimestamp(date: Date?): Long? {
        return date?.time
    }
}
