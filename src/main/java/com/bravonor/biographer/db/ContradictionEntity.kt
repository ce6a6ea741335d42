/*
 * Room row recording a contradiction between the events eventIdA and eventIdB, with a resolved
 * flag that starts false.
 */
package com.bravonor.biographer.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contradictions")
data class ContradictionEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val eventIdA: String,
    val eventIdB: String,
    val contradictionType: String,
    val description: String,
    val resolved: Boolean = false,
    val createdAt: String,
    val updatedAt: String,
)
