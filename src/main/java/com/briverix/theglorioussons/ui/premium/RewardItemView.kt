/*
 * Shows one purchase reward as a row by inflating the reward layout into this view and writing the
 * reward's name into its description text.
 */
package com.briverix.theglorioussons.ui.premium

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.PurchaseRewardModel

class RewardItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * With this view passed as the root, the layout is attached here and the root itself is
     * returned, so binding is this view and its lookups search the inflated children.
     */
    private val binding = inflate(context, R.layout.item_purchase_reward, this)

    fun setRewardItem(item: PurchaseRewardModel) {
        binding.findViewById<TextView>(R.id.rewardDescription).text = item.name
    }
}
