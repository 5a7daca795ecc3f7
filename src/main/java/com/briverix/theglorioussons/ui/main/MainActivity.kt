package com.briverix.theglorioussons.ui.main

import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.LiveVideoType
import com.briverix.theglorioussons.ui.main.live.LiveEventChatController
import com.briverix.theglorioussons.ui.main.live.LiveEventChatFragment
import com.briverix.theglorioussons.util.animateTranslationY
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@Suppress("UNUSED")
class MainActivity : ThemeColoredActivity() {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    private val mainViewModel: MainViewModel by viewModel()

    private lateinit var billingClientOneTimePurchase: BillingClient

    private var liveChatFragment: LiveEventChatFragment? = null
    private var liveChatController: LiveEventChatController? = null


    private class ChatUnconsumedMessagesPrefProvider(
            private val callbacks: ComponentCallbacks,
            private val qualifier: Qualifier?,
            private val parameters: ParametersDefinition?
    ) : () -> ChatUnconsumedMessagesPref {

        override fun invoke(): ChatUnconsumedMessagesPref {

            // Resolves from the Koin root scope on every call; this class keeps no instance of its
            // own.
            return callbacks.getKoin().rootScope.get(ChatUnconsumedMessagesPref::class, qualifier, parameters)

        }

    }


    private class TikiUserPrefProvider(
            private val callbacks: ComponentCallbacks,
            private val qualifier: Qualifier?,
            private val parameters: ParametersDefinition?
    ) : () -> TikiUserPref {

        override fun invoke(): TikiUserPref {

            // Resolves from the Koin root scope on every call; this class keeps no instance of its
            // own.
            return callbacks.getKoin().rootScope.get(TikiUserPref::class, qualifier, parameters)

        }

    }


    private class ShareFcmTokenClickListener(private val activity: MainActivity) : View.OnClickListener {

        override fun onClick(view: View) {

            val intent = Intent(Intent.ACTION_SEND)

            // The token is read from the private preferences file named after the package.
            val preferences = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)

            intent.type = "text/plain"

            intent.putExtra(Intent.EXTRA_TEXT, preferences.getString("FCM_TOKEN_PREF", ""))

            activity.startActivity(Intent.createChooser(intent, "Share FCM"))

        }

    }


    private class HasAccessLiveVideoObserver(private val activity: MainActivity) : (Boolean) -> Unit {

        override fun invoke(hasAccess: Boolean) {

            if (activity.mainViewModel.liveButtonClickedState) {

                if (hasAccess) {

                    activity.mainViewModel.openLiveEvent()

                }
                else {

                    // The purchase flow starts only when the value is exactly false; a null value
                    // (nothing posted yet) shows the wait message instead.
                    if (activity.mainViewModel.showWaitingMessageLiveData.value == false) {

                        val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->

                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                                // A successful result may still carry a null purchase list, which
                                // is skipped.
                                purchases?.let { purchasesNonNullable ->

                                    for (purchase in purchasesNonNullable) {

                                        activity.handlePurchase(purchase)

                                    }

                                }

                            }

                        }

                        // Each attempt builds a fresh client and stores it in the lateinit field;
                        // queryOneTimeProducts uses this field, so it must not run before this
                        // assignment.
                        activity.billingClientOneTimePurchase = BillingClient.newBuilder(activity)

                                .setListener(purchasesUpdatedListener)

                                .enablePendingPurchases()

                                .build()

                        // Shared by the two callbacks below: the observer writes it and the
                        // billing setup callback reads it.
                        var wantedPriceTier: String? = null

                        activity.mainViewModel.priceTierLiveData.observeNonNull(activity) {

                            // This when is an expression, so it must cover every LiveVideoType; a
                            // new type needs its own SKU branch before this compiles.
                            wantedPriceTier = when (it) {

                                LiveVideoType.LIVE_1 -> "live_video"

                                LiveVideoType.LIVE_2 -> "live_video_2"

                                LiveVideoType.LIVE_3 -> "live_video_3"

                            }

                        }

                        activity.billingClientOneTimePurchase.startConnection(object : BillingClientStateListener {

                            override fun onBillingSetupFinished(billingResult: BillingResult) {

                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                                    // wantedPriceTier is read only when setup finishes, so the
                                    // query uses whatever tier the observer has stored by then;
                                    // later tier changes do not start a new query.
                                    MainScope().launch { activity.queryOneTimeProducts(wantedPriceTier ?: "") }

                                }

                            }

                            // A dropped connection is not retried here; the next attempt builds a
                            // new client.
                            override fun onBillingServiceDisconnected() {}

                        })

                    }
                    else {

                        activity.toast("Your purchase may take a while.Please wait.")

                    }

                }

                // Reset after each handled emission, so an access update only acts when it follows
                // a live button click.
                activity.mainViewModel.liveButtonClickedState = false

            }

        }

    }


    /**
     * Reads and writes liveChatFragment directly on the receiver; the name and signature describe
     * that property.
     */
    private class LiveChatFragmentReference(activity: MainActivity) : MutablePropertyReference0(activity) {

        override fun get() = (receiver as MainActivity).liveChatFragment

        override fun set(value: Any?) {

            (receiver as MainActivity).liveChatFragment = value as LiveEventChatFragment?

        }

        override val name: String
            get() = "liveChatFragment"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature(): String =
                "getLiveChatFragment()Lcom/briverix/theglorioussons/ui/main/live/LiveEventChatFragment;"

    }


    /**
     * Reads and writes liveChatController directly on the receiver.
     */
    private class LiveChatControllerReference(activity: MainActivity) : MutablePropertyReference0(activity) {

        override fun get() = (receiver as MainActivity).liveChatController

        override fun set(value: Any?) {

            (receiver as MainActivity).liveChatController = value as LiveEventChatController?

        }

        override val name: String
            get() = "liveChatController"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature(): String =
                "getLiveChatController()Lcom/briverix/theglorioussons/ui/main/live/LiveEventChatController;"

    }


    /**
     * Targets the same liveChatFragment field as LiveChatFragmentReference.
     */
    private class LiveEventInfoChatFragmentReference(activity: MainActivity) : MutablePropertyReference0(activity) {

        override fun get() = (receiver as MainActivity).liveChatFragment

        override fun set(value: Any?) {

            (receiver as MainActivity).liveChatFragment = value as LiveEventChatFragment?

        }

        override val name: String
            get() = "liveChatFragment"

        override fun getOwner(): KDeclarationContainer = MainActivity::class

        override fun getSignature(): String =
                "getLiveChatFragment()Lcom/briverix/theglorioussons/ui/main/live/LiveEventChatFragment;"

    }


    private class RewardsTranslationRunnable(private val layout: ConstraintLayout) : Runnable {

        override fun run() {

            // Animates the layout back to a Y translation of 0.
            layout.animateTranslationY(true, 0f)

        }

    }


    suspend fun queryOneTimeProducts(sku: String) {

        var skuDetailsBuilder = SkuDetailsParams.newBuilder()

        // INAPP marks the SKU as a one-time product, and the list always holds exactly the one
        // requested SKU.
        skuDetailsBuilder.setSkusList(listOf(sku)).setType(BillingClient.SkuType.INAPP)

        // Only exceptions thrown while the request is built or submitted reach this catch.
        withContext(Dispatchers.IO) {

            try {

                // The billing result is ignored; only a non-null detail list is used, and each
                // entry starts its own billing flow.
                billingClientOneTimePurchase.querySkuDetailsAsync(skuDetailsBuilder.build()) { _, skuDetails ->

                    skuDetails?.let { skuDetailsNonNullable ->

                        for (skuDetailsValue in skuDetailsNonNullable) {

                            val billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsValue).build()

                            /**
                             *  The result of BillingClient.launchBillingFlow(Activity, BillingFlowParams)
                             *  is delivered to the PurchasesUpdatedListener set on the billing client
                             */

                            billingClientOneTimePurchase.launchBillingFlow(this@MainActivity, billingParams)

                        }

                    }

                }

            }
            catch (iae: IllegalArgumentException) {

                Log.e(TAG, "queryOneTimeProducts: ${iae.message}")

            }

        }

    }

}
