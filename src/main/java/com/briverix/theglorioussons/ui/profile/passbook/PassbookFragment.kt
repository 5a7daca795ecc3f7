/*
 * Shows the user's QR code. Once the view exists, it sizes the image from the screen width, shows
 * the spinner and asks the view model for a QR bitmap of that size. The fragment then observes two
 * view model streams: a bitmap, which fills the image and hides the spinner, and a missing-login
 * flag, which sends the user to LoginActivity.
 */
package com.briverix.theglorioussons.ui.profile.passbook

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.ui.base.BaseFragment
import com.briverix.theglorioussons.ui.login.LoginActivity
import com.briverix.theglorioussons.util.getScreenWidth
import com.briverix.theglorioussons.util.observeNonNull
import kotlinx.android.synthetic.main.fragment_passbook.*

class PassbookFragment : BaseFragment<PassbookViewModel>(PassbookViewModel::class) {

    companion object {
        /**
         * The screen width is divided by this value, so on a 1080 px screen the QR becomes 1080 /
         * 1.5 = 720 px.
         */
        private const val QR_WIDTH_PERCENT = 1.5
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_passbook, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initQrLayout()
        observeLiveData()
    }

    private fun initQrLayout() {
        (activity as? AppCompatActivity)?.let {
            val screenWidth = it.getScreenWidth()
            val layoutParams = qrImageView.layoutParams
            // Only the height is set here; the width comes from the layout.
            layoutParams.height = (screenWidth / QR_WIDTH_PERCENT).toInt()
            qrImageView.layoutParams = layoutParams
            qrImageView.invalidate()
            loading(true)
            // The same derived size is requested so the bitmap matches the height given to the
            // image view.
            viewModel.generateQR((screenWidth / QR_WIDTH_PERCENT).toInt())
        }
    }

    private fun observeLiveData() {
        observeQrGenerationLiveData()
        observeNoLoginDataAvailableLiveData()
    }

    private fun observeQrGenerationLiveData() {
        viewModel.qrGenerationLiveData.observeNonNull(this) {
            qrImageView.setImageBitmap(it)
            loading(false)
        }
    }

    private fun observeNoLoginDataAvailableLiveData() {
        viewModel.loginDataNotAvailableLiveData.observeNonNull(this) {
            // Only true acts; it opens the login screen and closes the hosting activity so the
            // user cannot go back to the passbook.
            if (it) {
                startActivity(Intent(activity, LoginActivity::class.java))
                activity?.finish()
            }
        }
    }

    private fun loading(isLoading: Boolean) {
        qrProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

}
