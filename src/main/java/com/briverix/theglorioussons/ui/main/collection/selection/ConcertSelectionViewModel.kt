/*
 * Backs a screen where the user picks which concerts belong to their profile. getConcerts loads
 * every concert, marks those listed in the profile as active, and keeps a newest-first copy in
 * localList, which getFilteredConcerts searches without touching the repository. activeConcerts
 * holds the selected ids and is shared by loading, toggling in getConcertById and saving in
 * updateProfile. It starts empty, so getConcerts must run before updateProfile or the saved
 * selection holds only ids toggled since. All repository calls use the realm from BaseViewModel.
 */
package com.briverix.theglorioussons.ui.main.collection.selection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.briverix.theglorioussons.data.ConcertsRepository
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.model.collection.ConcertModel
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import java.util.Locale

class ConcertSelectionViewModel(private val concertsRepository: ConcertsRepository,
                                private val profileRepository: ProfileRepository) : BaseViewModel() {
    private val mutableConcertsLiveData: MutableLiveData<SingleEvent<Outcome<List<ConcertModel>>>> = MutableLiveData()
    private val mutableConcertLiveData: MutableLiveData<ConcertModel> = MutableLiveData()
    private var localList: List<ConcertModel> = listOf()
    private val activeConcerts = mutableSetOf<String>()
    private val mutableUpdateProfileLiveData = MutableLiveData<Boolean>()

    override fun onCleared() {
        super.onCleared()

        // The realm shared by every repository call here is closed only once the ViewModel is
        // cleared.
        realm.close()
    }

    fun getConcerts() {
        mutableConcertsLiveData.postValue(SingleEvent(Outcome.loading(true)))

        // An empty list from the repository ends loading with an empty success.
        concertsRepository.getConcerts(realm) { list ->
            list?.let {
                if (list.isEmpty()) mutableConcertsLiveData.postValue(SingleEvent(Outcome.success(listOf())))
                else {
                    profileRepository.getProfile(realm, false) { profile ->
                        if (profile == null) {
                            mutableConcertsLiveData.postValue(SingleEvent(Outcome.success(listOf())))
                            return@getProfile
                        }

                        val concertsList = mutableListOf<ConcertModel>()

                        // Profile ids with no matching concert are skipped, and a repeated id is
                        // stored once in the set.
                        profile.concertIds.forEach { id ->
                            list.forEach { concert ->
                                if (concert.id == id) {
                                    concert.isActive = true
                                    activeConcerts.add(concert.id!!)
                                }
                            }
                        }

                        concertsList.addAll(list)
                        // The date is a string, so order is lexical: "2019-05-01" sorts before
                        // "2018-12-31", and concerts with a null date go last.
                        localList = concertsList.sortedByDescending { it.date }

                        mutableConcertsLiveData.postValue(SingleEvent(Outcome.success(localList)))
                    }
                }
            }
        }
    }

    fun getFilteredConcerts(searchInput: String) {
        // An empty query matches every concert that has at least one non-null searched field.
        val query = searchInput.toLowerCase(Locale.getDefault())
        // A set keeps a concert that matches several fields from appearing twice, such as one
        // whose city and venue both contain the query.
        val items = mutableSetOf<ConcertModel>()

        items.addAll(localList.filter { it.venue?.toLowerCase(Locale.getDefault())?.contains(query) == true })
        items.addAll(localList.filter { it.country?.toLowerCase(Locale.getDefault())?.contains(query) == true })
        items.addAll(localList.filter { it.city?.toLowerCase(Locale.getDefault())?.contains(query) == true })
        items.addAll(localList.filter { it.date?.toLowerCase(Locale.getDefault())?.contains(query) == true })

        mutableConcertsLiveData.postValue(SingleEvent(Outcome.success(items.toList())))
    }

    fun updateProfile() {
        // True while saving; it turns false only after the update callback, so it stays true if no
        // profile is returned.
        mutableUpdateProfileLiveData.postValue(true)

        profileRepository.getProfile(realm, false) { profile ->
            profile?.let {
                // Replaces the stored ids with the current selection, in the order the ids were
                // first added.
                profile.concertIds = activeConcerts.toList()

                profileRepository.updateUserAccount(realm, profile) {
                    mutableUpdateProfileLiveData.postValue(false)
                }
            }
        }
    }

    fun getConcertById(id: String?) {
        concertsRepository.getConcertById(realm, id) { concert ->
            // Toggles the concert's selection state
            if (activeConcerts.contains(id)) {
                activeConcerts.remove(id)
                concert.isActive = false
            } else {
                activeConcerts.add(id!!)
                concert.isActive = true
            }

            // Posts the single changed concert so one row can be refreshed.
            mutableConcertLiveData.postValue(concert)
        }
    }

    fun getAreConcertsSynchronizedLiveData(): LiveData<Boolean> = concertsRepository.getAreConcertsSynchronizedLiveData()

    fun getConcertsLiveData(): LiveData<SingleEvent<Outcome<List<ConcertModel>>>> = mutableConcertsLiveData

    fun getConcertLiveData(): LiveData<ConcertModel> = mutableConcertLiveData

    fun getUpdateProfileLiveData(): LiveData<Boolean> = mutableUpdateProfileLiveData
}
