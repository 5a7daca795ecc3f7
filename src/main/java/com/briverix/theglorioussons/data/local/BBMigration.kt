/*
 * Upgrades a stored Realm schema one version at a time until it reaches version 8. migrate copies
 * the stored version into a shared counter and then calls every step in ascending order. Each step
 * acts only when the counter equals the version it starts from, and then increments it. So one
 * call runs every pending step in turn and skips the ones already applied. Steps add fields to
 * existing classes, create new classes and link classes through list fields. Each step reads the
 * counter the previous one left, so the calls must stay in ascending order.
 */
package com.briverix.theglorioussons.data.local

import com.briverix.theglorioussons.data.local.model.AlbumRealm
import com.briverix.theglorioussons.data.local.model.ConcertRealm
import com.briverix.theglorioussons.data.local.model.MediaRealm
import com.briverix.theglorioussons.data.local.model.MerchMapRealm
import com.briverix.theglorioussons.data.local.model.MerchRealm
import com.briverix.theglorioussons.data.local.model.PlaylistItemRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.local.model.RewardRealm

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmSchema

class BBMigration : RealmMigration {

    // Schema version reached so far; each step advances it by one.
    private var oldVersionLocal: Long = 0

    override fun migrate(
        realm: DynamicRealm,
        oldVersion: Long,
        newVersion: Long
    ) {

        val schema: RealmSchema = realm.schema
        // Example: a file stored at version 5 makes steps 2 to 5 do nothing. Step 6 then raises
        // the counter to 6, step 7 to 7 and step 8 to 8. A stored version below 1 or above 7
        // matches no step and leaves the schema unchanged.
        oldVersionLocal = oldVersion

        migrateToVersion2(schema)
        migrateToVersion3(schema)
        migrateToVersion4(schema)
        migrateToVersion5(schema)
        migrateToVersion6(schema)
        migrateToVersion7(schema)
        migrateToVersion8(schema)
    }

    /**
     * Class names come from each model class's simple name, so renaming a model class changes the
     * name looked up here. Several classes share the same field strings, such as id, title and
     * order.
     */
    companion object {

        // MARK: - Table Names
        private val PROFILE_REALM: String = ProfileRealm::class.java.simpleName
        private val REWARDS_REALM: String = RewardRealm::class.java.simpleName
        private val CONCERTS_REALM: String = ConcertRealm::class.java.simpleName
        private val ALBUMS_REALM: String = AlbumRealm::class.java.simpleName
        private val MERCH_REALM: String = MerchRealm::class.java.simpleName
        private val MERCH_MAP_REALM: String = MerchMapRealm::class.java.simpleName
        private val MEDIA_REALM: String = MediaRealm::class.java.simpleName
        private val PLAYLIST_ITEM_REALM: String = PlaylistItemRealm::class.java.simpleName

        // MARK: - Profile
        private const val CITY = "city"
        private const val COUNTRY = "country"

        private const val NR_OF_ALBUMS = "nrOfAlbums"
        private const val NR_OF_CONCERTS = "nrOfConcerts"
        private const val NR_OF_MERCHS = "nrOfMerchs"
        private const val NR_OF_REWARDS = "nrOfRewards"
        private const val NR_OF_STAMPS = "nrOfStamps"

        private const val IS_PUBLIC_PROFILE = "isPublicProfile"

        private const val MERCH = "merchIds"

        private const val CONCERTS = "concertIds"
        private const val ALBUMS = "albumIds"

        private const val VERIFIED = "verified"
        private const val USERNAME = "username"
        private const val POSTAL_CODE = "postalCode"

        // MARK: - Rewards
        private const val CONTENT = "content"
        private const val TYPE = "type"
        private const val UNLOCKED = "unlocked"

        // MARK: - Merch
        private const val IMAGE = "image"
        private const val ID = "id"
        private const val TITLE = "title"
        private const val COUNT = "count"

        // MARK: - Concerts
        private const val DATE = "date"
        private const val VENUE = "venue"
        private const val NOTES = "notes"
        private const val ACTIVE = "isActive"

        // MARK - Albums
        private const val SUBTITLE = "subtitle"
        private const val ORDER = "order"

        // MARK: - PlaylistItem
        private const val PLAYLIST = "playlist"
        private const val PLAYLIST_ITEM_TITLE = "title"
        private const val PLAYLIST_ITEM_SUBTITLE = "subtitle"
        private const val PLAYLIST_ITEM_ID = "id"
        private const val PLAYLIST_ITEM_URL = "url"
        private const val PLAYLIST_ITEM_IS_VIDEO = "isVideo"
    }

    /**
     * If the profile class is missing, the safe calls skip the new fields, but the counter still
     * advances.
     */
    private fun migrateToVersion2(schema: RealmSchema?) {
        schema?.let {
            if (oldVersionLocal == 1L) {
                schema[PROFILE_REALM]?.addField(CITY, String::class.java)
                schema[PROFILE_REALM]?.addField(COUNTRY, String::class.java)
                oldVersionLocal++
            }
        }
    }

    /**
     * All three reward fields are added as strings.
     */
    private fun migrateToVersion3(schema: RealmSchema?) {
        schema?.let {
            if (oldVersionLocal == 2L) {
                schema[REWARDS_REALM]?.addField(CONTENT, String::class.java)
                schema[REWARDS_REALM]?.addField(TYPE, String::class.java)
                schema[REWARDS_REALM]?.addField(UNLOCKED, String::class.java)
                oldVersionLocal++
            }
        }
    }

    private fun migrateToVersion4(schema: RealmSchema?) {
        schema?.let {
            if (oldVersionLocal == 3L) {
                // Long::class.java is the primitive long, so order is made nullable explicitly
                // while count stays required. id is the string primary key, so each merch id can
                // appear only once.
                schema.create(MERCH_REALM)
                    .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField(IMAGE, String::class.java)
                    .addField(ORDER, Long::class.java).setNullable(ORDER, true)
                    .addField(TITLE, String::class.java)
                    .addField(COUNT, Long::class.java)

                schema.create(MERCH_MAP_REALM)
                    .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField(COUNT, Long::class.java)

                // This must come after the merch map class is created just above, because the !!
                // lookup throws if that class does not exist. Each profile gets merchIds as a list
                // of links to merch map objects.
                schema[PROFILE_REALM]?.addRealmListField(MERCH, schema[MERCH_MAP_REALM]!!)

                oldVersionLocal++
            }
        }
    }

    private fun migrateToVersion5(schema: RealmSchema?) {
        schema?.let {
            if (oldVersionLocal == 4L) {
                schema[PROFILE_REALM]?.addField(NR_OF_ALBUMS, Long::class.java)
                schema[PROFILE_REALM]?.addField(NR_OF_CONCERTS, Long::class.java)
                schema[PROFILE_REALM]?.addField(NR_OF_MERCHS, Long::class.java)
                schema[PROFILE_REALM]?.addField(NR_OF_REWARDS, Long::class.java)
                schema[PROFILE_REALM]?.addField(NR_OF_STAMPS, Long::class.java)
                // Boolean::class.java is the primitive boolean, so the public profile flag is made
                // nullable explicitly. The five counters above stay required longs.
                schema[PROFILE_REALM]?.addField( IS_PUBLIC_PROFILE, Boolean::class.java)?.setNullable(IS_PUBLIC_PROFILE, true)

                // Concerts and albums are keyed by string id. Their isActive flags are primitive
                // booleans and therefore required.
                schema.create(CONCERTS_REALM)
                    .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField(DATE, String::class.java)
                    .addField(VENUE, String::class.java)
                    .addField(CITY, String::class.java)
                    .addField(COUNTRY, String::class.java)
                    .addField(NOTES, String::class.java)
                    .addField(ACTIVE, Boolean::class.java)

                schema.create(ALBUMS_REALM)
                    .addField(ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField(TITLE, String::class.java)
                    .addField(SUBTITLE, String::class.java)
                    .addField(ORDER, Long::class.java).setNullable(ORDER, true)
                    .addField(IMAGE, String::class.java)
                    .addField(ACTIVE, Boolean::class.java)

                // Concert and album ids are kept on the profile as lists of plain strings, not as
                // links to the classes created above.
                schema[PROFILE_REALM]?.addRealmListField(CONCERTS, String::class.java)
                schema[PROFILE_REALM]?.addRealmListField(ALBUMS, String::class.java)

                oldVersionLocal++
            }
        }
    }

    private fun migrateToVersion6(schema: RealmSchema?) {
        schema?.let {
            if (oldVersionLocal == 5L) {
                // Playlist items are keyed by their string id, and isVideo is a required boolean.
                schema.create(PLAYLIST_ITEM_REALM)
                    .addField(PLAYLIST_ITEM_ID, String::class.java, FieldAttribute.PRIMARY_KEY)
                    .addField(PLAYLIST_ITEM_TITLE, String::class.java)
                    .addField(PLAYLIST_ITEM_SUBTITLE, String::class.java)
                    .addField(PLAYLIST_ITEM_URL, String::class.java)
                    .addField(PLAYLIST_ITEM_IS_VIDEO, Boolean::class.java)

                // Like the merch map link in step 4, this !! lookup depends on the class created
                // just above. Media gains a playlist list that links to playlist items.
                schema[MEDIA_REALM]?.addRealmListField(PLAYLIST, schema[PLAYLIST_ITEM_REALM]!!)
                oldVersionLocal++
            }
        }
    }

    private fun migrateToVersion7(schema: RealmSchema?) {
        schema?.let {
            if (oldVersionLocal == 6L) {
                // The verified flag is a primitive boolean, so it is added as a required field.
                schema[PROFILE_REALM]?.addField(VERIFIED, Boolean::class.java)
                oldVersionLocal++
            }
        }
    }

    private fun migrateToVersion8(schema: RealmSchema?) {
        schema?.let {
            // Last step. A new step needs its own call in migrate and a matching bump of
            // SCHEMA_VERSION.
            if (oldVersionLocal == 7L) {
                schema[PROFILE_REALM]?.addField(USERNAME, String::class.java)
                schema[PROFILE_REALM]?.addField(POSTAL_CODE, String::class.java)
                oldVersionLocal++
            }
        }
    }
}
