package jp.garrilor.peace_caller.db

import android.content.Context
import androidx.room.Room

object DatabaseClient {
    @Volatile
    private var instance: AppDatabase? = null

    // シングルトンインスタンスを返します。初期化されていなければ作成します。
    fun getInstance(context: Context): AppDatabase {
        if (instance == null) {
            synchronized(AppDatabase::class) {
                // The application context is used so the singleton never keeps an Activity alive.
                val appContext = context.applicationContext
                // Checked again under the lock, so a thread that waited here keeps the first build.
                if (instance == null) instance = Room.databaseBuilder(
                    appContext,
                    AppDatabase::class.java,
                    "MyDatabase.db" // データベースファイル名
                ).build()
            }
        }
        // Every later call returns the same database built on the first call.
        return instance!!
    }
}
