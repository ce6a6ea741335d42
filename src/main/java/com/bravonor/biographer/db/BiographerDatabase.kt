/*
 * Defines the Room database over the app's entity tables and hands out one shared instance, built
 * lazily on first request and reused afterward.
 */
package com.bravonor.biographer.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [NoteEntity::class, TranscriptEntity::class, NoteImageEntity::class, FollowupEntity::class, EventEntity::class, EventLinkEntity::class, ContradictionEntity::class, StoryEntity::class, ManuscriptVersionEntity::class, PublishingOrderEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class BiographerDatabase : RoomDatabase() {
    abstract fun dao(): BiographerDao

    companion object {
        @Volatile private var instance: BiographerDatabase? = null

        /**
         * Double-checked locking: the second check inside synchronized stops two threads that both
         * saw null from building separate databases. Destructive fallback means a version change
         * without a migration wipes every table.
         */
        fun get(context: Context): BiographerDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    BiographerDatabase::class.java,
                    "lifestory.db",
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
