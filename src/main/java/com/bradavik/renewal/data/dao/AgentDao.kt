/*
 * Room queries over the agents table. The lookups by email, mobile and id return at most one row,
 * or null when nothing matches; the rest count agents, insert or upsert them, and toggle their
 * enabled flag.
 */
package com.bradavik.renewal.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bradavik.renewal.data.model.Agent

@Dao
interface AgentDao {

    @Query("SELECT COUNT(*) FROM agents")
    suspend fun count(): Int

    @Query("SELECT * FROM agents WHERE email = :email LIMIT 1")
    suspend fun getByEmail(email: String): Agent?

    @Query("SELECT * FROM agents WHERE mobile = :mobile LIMIT 1")
    suspend fun getByMobile(mobile: String): Agent?

    @Query("SELECT * FROM agents WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): Agent?

    @Insert
    suspend fun insert(agent: Agent)

    /**
     * The plain insert uses the default ABORT strategy and throws on a key conflict. REPLACE
     * instead deletes the conflicting row and writes this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(agent: Agent)

    /**
     * An unknown id updates no rows and raises no error.
     */
    @Query("UPDATE agents SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: String, enabled: Boolean)
}
