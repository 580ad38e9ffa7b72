/*
 * Collects typed feedback, hands the trimmed text to the view model for submission, and closes
 * when back is tapped or an event with code 1 arrives.
 */
package com.example.tapcamera.ui.set

import android.os.Bundle

import androidx.databinding.ViewDataBinding

import com.aleyn.mvvm.base.BaseActivity
import com.aleyn.mvvm.event.Message
import com.example.tapcamera.R
import com.example.tapcamera.utils.clickNoDouble
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : BaseActivity<FeedbackViewModel, ViewDataBinding>() {
    override fun layoutId(): Int = R.layout.activity_feedback

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun initData() {
        back.clickNoDouble{finish()}
        activity_feedback_commit.clickNoDouble{
            // Text that is blank after trimming still gets submitted.
            if(activity_feedback_edi.text != null){
            viewModel.commitFeedBack(activity_feedback_edi.text.toString().trim())
            }
        }
    }

    override fun handleEvent(msg: Message) {
        super.handleEvent(msg)
        // Other codes get only the base class handling and leave the screen open.
        if(msg.code == 1){
            finish()
        }
    }

}
