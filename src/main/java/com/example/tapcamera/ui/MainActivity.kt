/*
 * Runs the home screen: it records each tap through viewModel.save, opens a single-item gallery
 * picker whose result goes to MeituActivity, and routes other taps to the camera, settings and VIP
 * screens. On launch it either shows the protocol dialog or goes straight to the permission check,
 * and the protocol dialog's buttons lead back into that check. Once all four permissions are held
 * or granted, it asks the view model for app info. Replies come back through handleEvent: code 1
 * stores Appinfo, requests member info and may open InformActivity, while code 0 stores the member
 * flag that onResume uses for the VIP banner.
 */
package com.example.tapcamera.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.databinding.ViewDataBinding
import com.aleyn.mvvm.base.BaseActivity
import com.aleyn.mvvm.event.Message
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.example.tapcamera.R
import com.example.tapcamera.ui.meipai.CamerAtivity
import com.example.tapcamera.ui.meitu.MeituActivity
import com.example.tapcamera.ui.set.SetActivity
import com.example.tapcamera.utils.GlideEngine
import com.example.tapcamera.utils.Preference
import com.example.tapcamera.utils.StatusBarUtil
import com.example.tapcamera.utils.clickNoDouble
import com.example.tapcamera.widget.PermissionDialog
import com.example.tapcamera.widget.ProtocolDialog
import com.jime.stu.bean.Appinfo
import com.jime.stu.bean.MyListBean
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : BaseActivity<MainViewModel, ViewDataBinding>(), EasyPermissions.PermissionCallbacks {
    private var appinfo: Appinfo? = null
    /**
     * Written by handleEvent code 0 and read only in onResume, so the VIP banner does not change
     * until the next resume after a reply arrives.
     */
    var memberstatus by Preference("memberStatus", false)
    /**
     * Set only by the protocol dialog's yes button; once true, initArgee skips the dialog and goes
     * straight to requestPermisson.
     */
    var isShowAgreement by Preference("isShowAgreement", false)
    override fun layoutId(): Int = R.layout.activity_main

    override fun initView(savedInstanceState: Bundle?) {
        // Uses the same save call as every tap handler, with labels for entering the page.
        viewModel.save("",1,"进入主页","进入主页")
    }

    override fun onResume() {
        super.onResume()
        if (memberstatus){
            main_to_vip_layout.visibility= View.GONE
        }else{
            main_to_vip_layout.visibility= View.VISIBLE
        }
    }
    override fun initData() {
        initArgee()
        StatusBarUtil.setStatusBarColor(this, R.color.white)
        BarUtils.setStatusBarLightMode(this, true)
        main_meitu_bt.clickNoDouble {
            viewModel.save("",1,"美图按钮","主页美图")
            PictureSelector.create(this@MainActivity)
                .openGallery(PictureMimeType.ofAll())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .imageEngine(GlideEngine.createGlideEngine())//外部传入图片加载引擎
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(true)
                .isCamera(false)
                .isEnableCrop(false)
                .isAndroidQTransform(true)//androidQToPath is filled only with this
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: MutableList<LocalMedia>?) {
                        // Single selection with direct return means only the first entry is read.
                        val localMedia = result?.get(0)
                        // SDK_INT above P means Android Q or later, for example 29 > 28, which
                        // takes androidQToPath; isAndroidQTransform(true) above is what fills that
                        // field. Older versions use the plain path.
                        val uri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                            Uri.fromFile(File(localMedia?.androidQToPath)).also {
                                LogUtils.e("MainActivity", "fromFile=====$it")
                            }
                        }else{
                            Uri.fromFile(File(localMedia?.path)).also {
                                LogUtils.e("MainActivity", "fromFile=====$it")
                            }
                        }
                        if (uri != null) {
                            val intent = Intent(baseContext, MeituActivity::class.java)
                            // The Uri travels as its string form under the "uri" extra, so the
                            // receiver has to parse it back.
                            intent.putExtra("uri", uri.toString())
                            startActivity(intent)
                        }
                    }
                    override fun onCancel() {}

                })
        }
        main_meipai_bt.clickNoDouble {
            viewModel.save("",1,"美拍按钮","主页美拍")
            startActivity(Intent(baseContext, CamerAtivity::class.java))
            // Zero animation resources turn off the activity transition; every navigation below
            // does the same.
            overridePendingTransition(0,0)
        }
        main_set.clickNoDouble{
            viewModel.save("",1,"设置按钮","主页进入设置")
            startActivity(Intent(baseContext, SetActivity::class.java))
            overridePendingTransition(0,0)
        }
        main_to_vip_layout.clickNoDouble{
            startActivity(Intent(baseContext, VipActivity::class.java))
            overridePendingTransition(0,0)
        }
        main_to_vip_img.clickNoDouble{
            startActivity(Intent(baseContext, VipActivity::class.java))
            overridePendingTransition(0,0)
        }
        initImgToPhoto()
    }

    /**
     * All five list images open the same camera screen; only the save labels differ.
     */
    private fun initImgToPhoto() {
        main_list_img_1.clickNoDouble{
            viewModel.save("",1,"进入美拍","主页点击艺术化")
            startActivity(Intent(baseContext, CamerAtivity::class.java))
            overridePendingTransition(0,0)
        }
        main_list_img_2.clickNoDouble{
            viewModel.save("",1,"进入美拍","主页点击染发")
            startActivity(Intent(baseContext, CamerAtivity::class.java))
            overridePendingTransition(0,0)
        }
        main_list_img_3.clickNoDouble{
            viewModel.save("",1,"进入美拍","主页点击修图")
            startActivity(Intent(baseContext, CamerAtivity::class.java))
            overridePendingTransition(0,0)
        }
        main_list_img_4.clickNoDouble{
            viewModel.save("",1,"进入美拍","主页点击封面")
            startActivity(Intent(baseContext, CamerAtivity::class.java))
            overridePendingTransition(0,0)
        }
        main_list_img_5.clickNoDouble{
            viewModel.save("",1,"进入美拍","主页点击滤镜")
            startActivity(Intent(baseContext, CamerAtivity::class.java))
            overridePendingTransition(0,0)
        }
    }

    /**
     * The click listener is attached whether or not the dialog is shown. The yes button stores the
     * flag; either button then dismisses the dialog and starts the permission check.
     */
    private fun initArgee() {
        var protocolDialog = ProtocolDialog(this)
        if (!isShowAgreement) {
            protocolDialog.show()
        } else {
            requestPermisson()
        }
        protocolDialog.setToWeb()
        protocolDialog.setOnclickListener { v: View ->
            if (v.id == com.jimetec.qpai.R.id.yes) {
                isShowAgreement = true
            }
            if (v.id == com.jimetec.qpai.R.id.no) {
                // System.exit ends the process, so the dismiss and permission request below never
                // run after the no button.
                System.exit(0)
            }
            protocolDialog.dismiss()
            requestPermisson()
        }
    }

    /**
     * Checked together at the end of requestPermisson and passed as a whole to the runtime
     * request, so any one missing permission shows the dialog.
     */
    var perms = arrayOf(
        Manifest.permission.CAMERA
        , Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val permissionDialog: PermissionDialog by lazy { PermissionDialog(this) }

    /**
     * Marks each missing permission in the dialog by index before showing it: camera sets 0 and 1,
     * phone state sets 2, and both storage permissions share 3.
     */
    fun requestPermisson() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            permissionDialog.setNoPermission(0)
            permissionDialog.setNoPermission(1)
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            permissionDialog.setNoPermission(2)
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionDialog.setNoPermission(3)
        }
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionDialog.setNoPermission(3)
        }
        // App info is fetched here only when all four permissions are already held; otherwise it
        // waits for the permission callbacks.
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            permissionDialog.show()
            permissionDialog.setOnclickListener { v: View ->
                if (v.id == com.jimetec.qpai.R.id.permissin_finish) {
                    AppSettingsDialog.Builder(this)
                        .setTitle("权限申请")
                        .setRationale("轻拍相机需要获取相机,文件读写等相关权限，是否前往设置开启")
                        .build()
                        .show()
                }
                if (v.id == com.jimetec.qpai.R.id.permissin_to_set) {
                    EasyPermissions.requestPermissions(this, "为了正常使用，需要获取相关权限！", 1, *perms)
                }
            }
        } else {
            viewModel.getAppInfo()
        }
    }


    /**
     * Permanently denied permissions can only be enabled in system settings, so that dialog is
     * shown. Otherwise app info is still requested and the activity then finishes.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle("权限申请")
                .setRationale("轻拍相机需要获取相机,文件读写等相关权限，是否前往设置开启")
                .build()
                .show()
        } else {
            viewModel.getAppInfo()
            finish()
        }
    }


    /**
     * EasyPermissions can call both this callback and onPermissionsDenied for one request when
     * only some permissions are granted, so getAppInfo may run twice.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        permissionDialog.dismiss()
        viewModel.getAppInfo()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which splits it into granted and denied lists and
        // calls the two callbacks above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Codes are set by the view model: 0 carries a MyListBean and 1 carries an Appinfo; any other
     * code is ignored.
     */
    override fun handleEvent(msg: Message) {
        when (msg.code) {
            0 -> {
                memberstatus=(msg.obj as MyListBean).memberStatus
            }
            1 -> {
                appinfo = (msg.obj as Appinfo)
                // Member info is requested only after app info arrives, so the code 0 reply
                // follows this one.
                viewModel.getMyinfo()
                // popPage alone decides whether InformActivity opens on each app-info reply.
                if (appinfo!!.popPage){
                    viewModel.save("",1,"启动付款页","主页启动付款页")
                    var intent = Intent(this, InformActivity::class.java)
                    // Appinfo goes as a Serializable; InformActivity reads it under the "msg" extra.
                    intent.putExtra("msg", appinfo)
                    startActivity(intent)
                }
            }
        }

    }
}
