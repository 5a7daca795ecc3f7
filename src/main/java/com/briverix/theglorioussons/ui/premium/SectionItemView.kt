/*
 * Renders a titled section of purchase rewards. The header model supplies the subtitle, and each
 * reward model becomes a RewardItemView stacked in a linear container, in list order.
 */
package com.briverix.theglorioussons.ui.premium

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.model.PurchaseRewardModel
import com.briverix.theglorioussons.data.model.SectionModel

class SectionItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val binding = inflate(context, R.layout.view_section_item, this)

    fun setSectionItem(header: SectionModel, items: List<PurchaseRewardModel>) {
        with(binding) {
            findViewById<TextView>(R.id.subtitle).text = header.name
            // Clears earlier rows first, so calling this again on the same view replaces the list
            // instead of appending to it; an empty list leaves the container empty.
            findViewById<LinearLayout>(R.id.rewardContainer).removeAllViews()
            items.forEach {
                findViewById<LinearLayout>(R.id.rewardContainer).addView(
                    RewardItemView(context).apply {
                        setRewardItem(it)
                    }
                )
            }
        }
    }
}
