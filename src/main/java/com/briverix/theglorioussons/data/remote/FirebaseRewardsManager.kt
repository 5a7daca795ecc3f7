/*
 * Loads every document of the rewards collection from Firestore and passes the callback a
 * RewardModel for each one that passes two field checks. Documents that fail a check are dropped
 * silently, so the list can be shorter than the collection or empty; a failed query gives null
 * instead. The list keeps the order in which Firestore returns the documents, and the order field
 * is only copied into the model.
 */
package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.collection.RewardModel
import com.briverix.theglorioussons.util.checkIfFieldsExist
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseRewardsManager {

    fun fetchRewards(onResult: (List<RewardModel>?) -> Unit) {
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection(REWARDS_COLLECTION)
            .get()
            .addOnSuccessListener { result ->
                if (result != null) {
                    val rewardList = mutableListOf<RewardModel>()
                    for (document in result) {
                        // Text fields are checked as String and numeric fields as Long, since
                        // Firestore returns whole numbers as Long. Both checks must pass before
                        // the unchecked casts below run, because those casts would throw on a
                        // missing or differently typed field.
                        if (
                            document != null &&
                                document.data.checkIfFieldsExist(
                                    mapOf(
                                        DESCRIPTION to String::class,
                                        IMAGE to String::class,
                                        TITLE to String::class
                                    )
                                ) &&
                                document.data.checkIfFieldsExist(
                                    mapOf(
                                        ORDER to Long::class,
                                        REQUIRED_STAMPS to Long::class
                                    )
                                )
                        ) {

                            // content, type and unlocked are optional: a missing or non-String
                            // value becomes null and does not exclude the document.
                            rewardList.add(
                                RewardModel(
                                    id = document.id,
                                    description = document.get(DESCRIPTION) as String,
                                    image = document.get(IMAGE) as String,
                                    order = document.get(ORDER) as Long,
                                    requiredStamps = document.get(REQUIRED_STAMPS) as Long,
                                    title = document.get(TITLE) as String,
                                    content = document.get(CONTENT) as? String,
                                    type = document.get(TYPE) as? String,
                                    unlocked = document.get(UNLOCKED) as? String
                                )
                            )
                        }
                    }
                    onResult.invoke(rewardList)
                } else {
                    onResult.invoke(null)
                }
            }
            .addOnFailureListener {
                onResult.invoke(null)
            }
    }

    companion object {
        const val REWARDS_COLLECTION = "rewards"

        // Rewards Collection
        private const val TYPE = "type"
        const val ORDER = "order"
        private const val DESCRIPTION = "description"
        private const val IMAGE = "image"
        private const val CONTENT = "content"
        private const val REQUIRED_STAMPS = "requiredStamps"
        private const val TITLE = "title"
        private const val UNLOCKED = "unlocked"
    }

}
