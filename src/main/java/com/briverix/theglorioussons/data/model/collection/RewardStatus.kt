package com.briverix.theglorioussons.data.model.collection

/**
 * Only two states exist, so every reward is either unlockable or not.
 */
enum class RewardStatus {
    /**
     * Reward can not be unlocked
     */
    UNAVAILABLE,

    /*
     * Reward could be unlocked
     */
    AVAILABLE
}
