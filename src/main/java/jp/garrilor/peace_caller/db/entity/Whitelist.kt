package jp.garrilor.peace_caller.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

// ユーザーの登録情報（電話番号、名前、メモ、登録日時）を保持するエンティティ
@Entity(tableName = "whitelist")
data class Whitelist(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val phoneNumber: String,
    val name: String,
    val note: String,
    val timestamp: Date
)
