/*
 * Loads the stored concerts, keeps only those whose ids appear in the requested profile, flags
 * them active and publishes them newest first as single-use events. Each getConcerts call posts a
 * loading outcome first and then a success outcome. The three sync flags are passed straight
 * through from the repositories.
 */
package com.briverix.theglorioussons.ui.main.collection.concert

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent

class ConcertsViewModel(
    private val concertsRepository: ConcertsRepository,
    internal val profileRepository: ProfileRepository,
) : BaseViewModel() {

    /**
     * Wrapped in SingleEvent so that an observer handles each loading or result outcome once.
     */
    private val mutableConcertsLiveData =
        MutableLiveData<SingleEvent<Outcome<List<ConcertModel>>>>()
    val concertsLiveData: LiveData<SingleEvent<Outcome<List<ConcertModel>>>>
        get() = mutableConcertsLiveData

    /**
     * These getters delegate on every read, so each access asks the repository again instead of
     * holding a LiveData here.
     */
    val areConcertsSynchronizedLiveData: LiveData<Boolean>
        get() = concertsRepository.getAreConcertsSynchronizedLiveData()
    val isProfileSynchronizedLiveData: LiveData<Boolean>
        get() = profileRepository.isProfileSynchronizedLiveData
    val isPublicProfileSynchronizedLiveData: LiveData<Boolean>
        get() = profileRepository.isPublicProfileSynchronizedLiveData

    override fun onCleared() {
        super.onCleared()
        // This closes the realm that getConcerts passes to both repository callbacks.
        realm.close()
    }

    fun getConcerts(isPublicProfile: Boolean) {
        mutableConcertsLiveData.postValue(SingleEvent(Outcome.loading(true)))

        concertsRepository.getConcerts(realm) { realmConcerts ->
            if (!realmConcerts.isNullOrEmpty())
                // The profile is only looked up once concerts exist. A missing profile also ends
                // with an empty success list.
                profileRepository.getProfile(realm, isPublicProfile) { realmProfile ->
                    if (realmProfile == null) {
                        mutableConcertsLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
                    } else {
                        val activeConcerts = arrayListOf<ConcertModel>()
                        // Every concert is scanned for each profile id. For example, ids [a, c]
                        // with concerts a, b and c yield a and c. An id listed twice adds its
                        // concert twice.
                        realmProfile.concertIds.forEach { concertId ->
                            realmConcerts.forEach { realmConcert ->
                                if (realmConcert.id == concertId) {
                                    // Concerts that are not in the profile keep whatever isActive
                                    // value they already had.
                                    realmConcert.isActive = true
                                    activeConcerts.add(realmConcert)
                                }
                            }
                        }

                        // The list is sorted by date, newest first, whatever order the profile
                        // lists its ids in.
                        mutableConcertsLiveData.postValue(
                            SingleEvent(Outcome.success(activeConcerts.sortedByDescending { concert ->
                                concert.date
                            }))
                        )
                    }
                }
            // No concerts stored yet ends loading with an empty list.
            else mutableConcertsLiveData.postValue(SingleEvent(Outcome.success(emptyList())))
        }
    }
}
