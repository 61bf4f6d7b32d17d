/*
 * Stores the record of sent reminders and queries it. Each listing orders rows by sent_at, newest
 * first, and is either filtered to one policy or limited per agent.
 */
package com.bradavik.renewal.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bradavik.renewal.data.model.ReminderLog
import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderLogDao {
    @Query(
        "SELECT * FROM reminder_logs WHERE policy_id = :policyId ORDER BY sent_at DESC",
    )
    fun observeByPolicy(policyId: String): Flow<List<ReminderLog>>

    @Query(
        "SELECT COUNT(*) FROM reminder_logs WHERE policy_id = :policyId AND channel = :channel AND sent_at > :sinceMillis",
    )
    /**
     * The bound is strict, so a log sent exactly at sinceMillis is not counted.
     */
    suspend fun countRecent(policyId: String, channel: String, sinceMillis: Long): Int

    /**
     * Callers that omit limit get at most 500 rows, compared with 100 for observeByAgent.
     */
    @Query("SELECT * FROM reminder_logs WHERE agent_id = :agentId ORDER BY sent_at DESC LIMIT :limit")
    suspend fun listByAgent(agentId: String, limit: Int = 500): List<ReminderLog>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: ReminderLog)

    /**
     * Removes every log for the policy, whatever its channel or agent.
     */
    @Query("DELETE FROM reminder_logs WHERE policy_id = :policyId")
    suspend fun deleteByPolicy(policyId: String)

    @Query("SELECT * FROM reminder_logs WHERE agent_id = :agentId ORDER BY sent_at DESC LIMIT :limit",
    )
    fun observeByAgent(agentId: String, limit: Int = 100): Flow<List<ReminderLog>>
}
