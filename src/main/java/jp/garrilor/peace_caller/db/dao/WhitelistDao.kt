/*
 * Manages whitelist entries with suspend writes, a newest-first LiveData list, and duplicate
 * checks on phone number.
 */
package jp.garrilor.peace_caller.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import jp.garrilor.peace_caller.db.entity.Whitelist

@Dao
interface WhitelistDao {

    @Insert
    suspend fun insertAll(vararg whitelists: Whitelist)

    @Query("SELECT * FROM whitelist ORDER BY timestamp DESC")
    fun getAllLiveData(): LiveData<List<Whitelist>>

    /**
     * Not suspend, so it runs synchronously and must be called off the main thread.
     */
    @Query("SELECT * FROM whitelist")
    fun getAll(): List<Whitelist>

    @Update
    suspend fun update(whitelist: Whitelist): Int

    @Delete
    suspend fun delete(whitelist: Whitelist): Int

    @Query("DELETE FROM whitelist WHERE id = :whitelistId")
    suspend fun deleteById(whitelistId: Int): Int

    @Query("SELECT EXISTS(SELECT 1 FROM whitelist WHERE phoneNumber = :phoneNumber)")
    suspend fun isPhoneNumberExists(phoneNumber: String): Boolean

    /**
     * Lets an edit keep its own number: the row with this id is skipped, so the result is true
     * only if another entry has the number.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM whitelist WHERE phoneNumber = :phoneNumber AND id != :id)")
    suspend fun isPhoneNumberExistsExcludingId(phoneNumber: String, id: Int): Boolean
}
