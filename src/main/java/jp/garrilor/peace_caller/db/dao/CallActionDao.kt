/*
 * Reads and writes call action rows, and returns LiveData so observers get new results after each
 * table change.
 */
package jp.garrilor.peace_caller.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import java.util.Date
import jp.garrilor.peace_caller.db.data.CallActionSummary
import jp.garrilor.peace_caller.db.entity.CallAction

@Dao
interface CallActionDao {

    @Insert
    fun insertAll(vararg callActions: CallAction)

    @Query("SELECT * FROM call_actions")
    fun getAllLiveData(): LiveData<List<CallAction>>

    @Query("SELECT * FROM call_actions ORDER BY actionTimestamp DESC LIMIT 1")
    fun getRecentryBlockLiveData(): LiveData<CallAction?>

    /**
     * SUM(1) counts rows but gives NULL rather than 0 on an empty table, hence Int?.
     */
    @Query("SELECT SUM(1) FROM call_actions")
    fun getTotalBlockCountLiveData(): LiveData<Int?>

    /**
     * Counts only rows at or after sinceDate, compared as milliseconds through Converters.
     */
    @Query("SELECT SUM(1) FROM call_actions WHERE actionTimestamp >= :sinceDate")
    fun getTotalBlockCountSinceDateLiveData(sinceDate: Date): LiveData<Int?>

    // 最も頻繁にブロックされた電話番号と、その合計回数を取得します。
    @Query(
        "SELECT sub.phoneNumber AS phoneNumber, COUNT(*) AS totalCount " +
                "FROM call_actions sub " +
                "WHERE sub.phoneNumber IN ( " +
                "    SELECT phoneNumber FROM call_actions GROUP BY phoneNumber ORDER BY COUNT(*) DESC LIMIT 1 " +
                ") GROUP BY sub.phoneNumber ORDER BY MAX(sub.actionTimestamp) DESC LIMIT 1"
    )
    /**
     * The subquery keeps one number with the top row count, and the outer query returns it with
     * that count; with no rows the result is null.
     */
    fun getMostFrequencyBlockedLiveData(): LiveData<CallActionSummary?>
}
