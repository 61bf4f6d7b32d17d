/*
 * Room access to the policies table, mostly scoped by agent_id. The Flow queries re-emit whenever
 * the table changes, while the suspend ones read once. Rows whose sync_state is PENDING_DELETE
 * stay in the table. The count and active-tracking queries skip them, but the observe and list
 * queries still return them.
 */
package com.bradavik.renewal.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.bradavik.renewal.data.model.Policy
import kotlinx.coroutines.flow.Flow

@Dao
interface PolicyDao {
    @Query("SELECT * FROM policies WHERE agent_id = :agentId ORDER BY expiry_date ASC")
    fun observeByAgent(agentId: String): Flow<List<Policy>>

    @Query("SELECT * FROM policies WHERE id = :id")
    fun observeById(id: String): Flow<Policy?>

    @Query("SELECT * FROM policies WHERE id = :id")
    suspend fun getById(id: String): Policy?

    @Query("SELECT * FROM policies WHERE agent_id = :agentId ORDER BY expiry_date ASC")
    suspend fun listByAgent(agentId: String): List<Policy>

    /**
     * Only ACTIVE policies that are not waiting to be deleted are returned.
     */
    @Query("SELECT * FROM policies WHERE agent_id = :agentId AND status = 'ACTIVE' AND sync_state != 'PENDING_DELETE'")
    suspend fun listActiveTracking(agentId: String): List<Policy>

    @Query("SELECT COUNT(*) FROM policies WHERE agent_id = :agentId AND sync_state != 'PENDING_DELETE'")
    suspend fun countByAgent(agentId: String): Int

    /**
     * A policy with an existing id replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(policy: Policy)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(policies: List<Policy>)

    /**
     * Matches the row by primary key. If no row matches, nothing changes.
     */
    @Update
    suspend fun update(policy: Policy)

    /**
     * Including agent_id means a policy owned by another agent is left untouched. deleteById has
     * no such check.
     */
    @Query("DELETE FROM policies WHERE id = :id AND agent_id = :agentId")
    suspend fun delete(id: String, agentId: String)

    @Query("DELETE FROM policies WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * The update always marks the row SYNCED. renewed_at is kept when renewedAt is null. For
     * example, passing null leaves an earlier renewal time in place, while passing 1000 overwrites
     * it with 1000.
     */
    @Query(
        """
        UPDATE policies
        SET status = :status, updated_at = :updatedAt, sync_state = 'SYNCED',
            renewed_at = CASE WHEN :renewedAt IS NULL THEN renewed_at ELSE :renewedAt END
        WHERE id = :id AND agent_id = :agentId
        """,
    )
    suspend fun updateStatus(
        id: String,
        agentId: String,
        status: String,
        updatedAt: Long,
        renewedAt: Long?,
    )
}
