package com.briverix.theglorioussons.data.remote

import com.briverix.theglorioussons.data.model.PremiumModel
import com.briverix.theglorioussons.data.model.PurchaseRewardModel
import com.briverix.theglorioussons.data.model.SectionModel
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Each premium document becomes one PremiumModel whose id is the Firestore document id.
 */
class FirebasePremiumManager {

    fun fetchPremium(onResult: (List<PremiumModel>?) -> Unit) {
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection(PREMIUM_COLLECTION)
            .get()
            .addOnSuccessListener { result ->
                if (result != null) {
                    val premiumList = mutableListOf<PremiumModel>()
                    for (document in result) {
                        if (document != null) {

                            val id = document.id

                            // A document without a sections or rewards list is left out.
                            val sections = document.get(SECTIONS) as? List<String> ?: continue
                            // Section ids are list positions, so ["Intro", "Extra"] gives ids "0"
                            // and "1"; reordering the stored array changes every id.
                            val sectionsMap = sections.mapIndexed { index, s ->
                                SectionModel(index.toString(), s)
                            }

                            // Firestore returns whole numbers as Long, so each reward's section is
                            // read as Long and turned into the same string form as the section
                            // ids. A reward without a Long section and a String text is left out.
                            val rewards = document.get(REWARDS) as? List<HashMap<String, Any>> ?: continue
                            val rewardsMap = rewards.filter { it[SECTION] is Long && it[TEXT] is String }.mapIndexed { index, map ->
                                PurchaseRewardModel(
                                    index.toString(),
                                    (map.getValue(SECTION) as Long).toString(),
                                    map.getValue(TEXT) as String
                                )
                            }

                            premiumList.add(PremiumModel(id, sectionsMap, rewardsMap))
                        }
                    }
                    // An empty collection gives an empty list; null is sent only when there is no
                    // result or the read fails.
                    onResult.invoke(premiumList)
                } else {
                    onResult.invoke(null)
                }
            }
            .addOnFailureListener {
                onResult.invoke(null)
            }
    }

    companion object {
        const val PREMIUM_COLLECTION = "premium"

        // Premium
        private const val SECTIONS = "sections"
        private const val REWARDS = "rewards"
        private const val SECTION = "section"
        private const val TEXT = "text"
    }

}
