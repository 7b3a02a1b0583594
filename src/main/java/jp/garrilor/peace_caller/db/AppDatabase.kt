package jp.garrilor.peace_caller.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import jp.garrilor.peace_caller.db.dao.CallActionDao
import jp.garrilor.peace_caller.db.dao.WhitelistDao
import jp.garrilor.peace_caller.db.entity.CallAction
import jp.garrilor.peace_caller.db.entity.Whitelist

// データベースのバージョン、含めるエンティティ、DAOを定義
@Database(entities = [CallAction::class, Whitelist::class], version = 5, exportSchema = false)
// Dateなどの型をDBで扱える形式に変換するためのコンバーター
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    // CallActionに関する操作を行うためのDAO
    abstract fun callActionDao(): CallActionDao
    // Whitelistに関する操作を行うためのDAO
    abstract fun whitelistDao(): WhitelistDao
}
