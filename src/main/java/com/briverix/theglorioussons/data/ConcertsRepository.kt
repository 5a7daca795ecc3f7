/*
 * Bridges a remote concert source and a local Realm store: reads come from Realm and are converted
 * to ConcertModel, while syncConcertData pulls the remote list and writes only the entries missing
 * locally. Every call needs a Realm from the caller, results arrive through callbacks, and a
 * LiveData flag reports completed writes.
 */
package com.briverix.theglorioussons.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.data.local.model.ConcertRealm
import com.briverix.theglorioussons.data.local.service.ConcertRealmService
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.data.remote.FirebaseConcertsManager

import io.realm.Realm

class ConcertsRepository(
    private val firebaseManager: FirebaseConcertsManager,
    private val concertRealmService: ConcertRealmService
) {

    /**
     * Set to true only after a sync has written new concerts, and exposed read-only through
     * getAreConcertsSynchronizedLiveData.
     */
    private val areConcertsSynchronized = MutableLiveData<Boolean>()

    /**
     * When the Realm query yields null, onResult is not called at all, so callers get no
     * empty-list signal.
     */
    fun getConcerts(realm: Realm, onResult:(List<ConcertModel>) -> Unit) =
        concertRealmService.getConcerts(realm)?.let{ realmConcerts ->
            onResult(realmConcerts.map { concertRealmToUiModel(it) })
        }

    fun syncConcertData(realm: Realm) {
        firebaseManager.fetchConcerts { firebaseConcertsList ->
            firebaseConcertsList?.let { concertsList ->
                concertRealmService.getConcerts(realm)?.let { realmConcerts ->
                    val localUniqueConcerts = realmConcerts.map { concertRealmToUiModel(it) }
                    // Keeps remote concerts with no equal local entry, so remote A, B, C checked
                    // against local A leaves B and C.
                    val uniqueConcerts = concertsList.filter { !localUniqueConcerts.contains(it) }
                    // With nothing new, no write happens and the flag keeps its previous value.
                    if (uniqueConcerts.isNotEmpty()) {
                        concertRealmService.addOrUpdateConcerts(realm, uniqueConcerts.map {
                            concertModelToRealmModel(it)
                        }) {
                            areConcertsSynchronized.value = true
                        }
                    }
                }
            }
        }
    }

    /**
     * A null id or a missing record leaves onResult uncalled.
     */
    fun getConcertById(realm: Realm, id: String?, onResult: (ConcertModel) -> Unit) {
        id?.let { concertId ->
            concertRealmService.getConcertById(realm, concertId)?.let { realmConcert ->
                onResult(concertRealmToUiModel(realmConcert))
            }
        }
    }

    fun getAreConcertsSynchronizedLiveData(): LiveData<Boolean> = areConcertsSynchronized

    private fun concertRealmToUiModel(concertRealm: ConcertRealm): ConcertModel {
        return ConcertModel(
            id = concertRealm.id,
            venue = concertRealm.venue,
            date = concertRealm.date,
            city = concertRealm.city,
            country = concertRealm.country,
            notes = concertRealm.notes,
            isActive = concertRealm.isActive
        )
    }

    /**
     * Requires a non-null id, because a null id throws NullPointerException.
     */
    private fun concertModelToRealmModel(concertModel: ConcertModel): ConcertRealm {
        return ConcertRealm(
            id = concertModel.id!!,
            date = concertModel.date,
            venue = concertModel.venue,
            city = concertModel.city,
            country = concertModel.country,
            notes = concertModel.notes,
            isActive = concertModel.isActive
        )
    }
}
