// Stand-in for the vendor push SDK's agent (com.umeng.message.PushAgent): a no-op, no push service here.
package com.umeng.message

import android.content.Context

class PushAgent private constructor() {
    fun onAppStart() {}

    companion object {
        private val agent = PushAgent()

        @JvmStatic
        fun getInstance(context: Context) = agent
    }
}
