// Stand-in for the MVVM base library's activity (com.aleyn.mvvm.base.BaseActivity).
package com.aleyn.mvvm.base

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import com.aleyn.mvvm.event.Message
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<VM : BaseViewModel, DB : ViewDataBinding> : AppCompatActivity() {
    private lateinit var vm: VM
    private var loading: Dialog? = null

    val viewModel: VM get() = vm

    abstract fun layoutId(): Int
    open fun initView(savedInstanceState: Bundle?) {}
    open fun initData() {}
    open fun handleEvent(msg: Message) {}

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        val cls = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        vm = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[cls]
        vm.defUI.msgEvent.observe(this) { handleEvent(it) }
        vm.defUI.showDialog.observe(this) {
            if (it) (loading ?: Dialog(this).apply { setContentView(ProgressBar(context)); setCancelable(false) })
                .also { d -> loading = d }.show()
            else loading?.dismiss()
        }
        initView(savedInstanceState)
        initData()
    }
}
