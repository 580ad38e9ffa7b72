/*
 * Runs a photo-editing screen: it shows the picture named by the "uri" intent extra and offers
 * four effect categories, whose tabs and icon lists are built from the List<CategoryInfo>
 * delivered to handleEvent with code 0. Picking an icon sends the photo file, the item code and
 * the id to viewModel.uploadImg and plays an image-level animation on the photo. Code 1 shows the
 * rendered image or a frame overlay, and code 2 stops the animation and, for code -3, shows the
 * blur layout with a link to VipActivity. The four tab maps, fengMianURL, imgCode and imgId are
 * set in one callback and read in a later one, so each must be filled before it is read. The save
 * button captures the composed layout into a bitmap and writes it to the gallery.
 */
package com.example.tapcamera.ui.meitu

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aleyn.mvvm.base.BaseActivity
import com.aleyn.mvvm.event.Message
import com.aleyn.mvvm.network.ResponseThrowable
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.UriUtils
import com.example.tapcamera.R
import com.example.tapcamera.adapter.IconListAdapter
import com.example.tapcamera.bean.CategoryInfo
import com.example.tapcamera.bean.Details
import com.example.tapcamera.ui.VipActivity
import com.example.tapcamera.utils.GlideEngine
import com.example.tapcamera.utils.StatusBarUtil
import com.example.tapcamera.utils.clickNoDouble
import com.example.tapcamera.widget.BackDialog
import com.example.tapcamera.widget.CloseDialog
import com.google.android.material.tabs.TabLayout

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlin.properties.Delegates

/**
 * Also acts as the photo's touch listener, so the picture can be dragged inside its layout.
 */
@SuppressLint("ClickableViewAccessibility")
class MeituActivity : BaseActivity<MeituViewModel, ViewDataBinding>(), View.OnTouchListener {
    /**
     * Read from the intent on first use; every reset path reloads this photo, and the upload turns
     * it into a File.
     */
    private val photoUri: String by lazy {
        intent.getStringExtra("uri")
    }
    /**
     * Defaults to -1; after the categories arrive, 1, 2 and 3 open the 艺术化, 滤镜 and 染发 panels, and
     * any other value leaves the main bottom bar showing.
     */
    private val choseLayout: Int by lazy {
        intent.getIntExtra("choseLayout", -1)
    }
    lateinit var iconListAdapter: IconListAdapter
    /**
     * Set only when a picked item has a non-empty frame URL; the code 1 non-String branch checks
     * isInitialized before loading it.
     */
    lateinit var fengMianURL: String
    /**
     * The four maps are created only by handleEvent code 0. Each maps a type name (or "Notab" when
     * it is blank) to that type's items, in server order, and initSetIcon turns them into tabs.
     */
    lateinit var tabForIconForFengMian: LinkedHashMap<String, MutableList<Details>>
    lateinit var tabForIconForYiShuHua: LinkedHashMap<String, MutableList<Details>>
    lateinit var tabForIconForLvJing: LinkedHashMap<String, MutableList<Details>>
    lateinit var tabForIconForRanFa: LinkedHashMap<String, MutableList<Details>>
    /**
     * Backing list handed to the adapter; initSetIcon and tab changes swap its contents through
     * replaceData.
     */
    lateinit var iconList: MutableList<Details>
    /**
     * checkPosion and checkView are cleared whenever a tab is selected, so a highlighted icon does
     * not carry over to another type's list.
     */
    var checkPosion: Int = -1
    /**
     * The notNull delegate throws IllegalStateException if this is read before an icon with an id
     * other than -1 has been picked; only the code 1 log reads it, after such a pick.
     */
    var imgId by Delegates.notNull<Int>()
    var checkView:ImageView?=null
    /**
     * Screen (raw) coordinates of the last touch event, used to turn each move into a delta.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    private var maxRight = 0
    private var maxBottom:Int = 0
    lateinit var photoImg:ImageView
    lateinit var photoImgLayout:RelativeLayout
    private lateinit var root: RelativeLayout
    lateinit var imgCode:String
    /**
     * Animates the photo's drawable level from 0 to 10000 (the full drawable level range) while a
     * render is pending; the pick callback starts it, and codes 1 and 2 stop it or pass it to the
     * image loader.
     */
    val anim by lazy {
        ObjectAnimator.ofInt(
            findViewById<ImageView>(R.id.activity_meitu_img),
            "ImageLevel", 0, 10000
        )
    }




    /**
     * Resolves the views that later handlers reuse and wires every button; photoImg and
     * photoImgLayout must be assigned here before any touch arrives.
     */
    override fun initData() {
        photoImg=findViewById(R.id.activity_meitu_img)
        photoImgLayout=findViewById(R.id.meity_main_layout)
        StatusBarUtil.setStatusBarColor(this, R.color.white)
        BarUtils.setStatusBarLightMode(this, true)
        root = findViewById(R.id.meitu_root)
        initBack()
        initMainImg(photoUri)
        initBottomRecyc()
        initDownImg()
        initSure()
        initNoCheck()
        initReSet()
    }

    /**
     * Asks the view model for the category list on every resume, so the tab maps and panel click
     * listeners are rebuilt each time.
     */
    override fun onResume() {
        super.onResume()
        viewModel.getList()
    }

    /**
     * Two reset buttons with the same effect: reload the original photo, clear the frame overlay
     * and hide the blur layout. They do not change the selected category or tab.
     */
    private fun initReSet() {
        findViewById<ImageView>(R.id.resetImg).clickNoDouble {
            GlideEngine.createGlideEngine()
                .loadShowImage(this, photoUri, findViewById(R.id.activity_meitu_img))
            findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
            if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility==View.VISIBLE){
                findViewById<RelativeLayout>(R.id.BlurLayout).visibility=View.GONE
            }
        }
        findViewById<ImageView>(R.id.resetImg_recycle).setOnClickListener {
            GlideEngine.createGlideEngine()
                .loadShowImage(this, photoUri, findViewById(R.id.activity_meitu_img))
            findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
            if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility==View.VISIBLE){
                findViewById<RelativeLayout>(R.id.BlurLayout).visibility=View.GONE
            }
        }

    }

    /**
     * Closes the icon panel and returns to the main bottom bar. Clearing the label matters because
     * the code 2 branch compares it with "艺术化".
     */
    private fun initSure() {
        findViewById<ImageView>(R.id.activity_meitu_bottom_check_sure).clickNoDouble {
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout_two).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = ""
            findViewById<RelativeLayout>(R.id.toolbar_title).visibility = View.VISIBLE

        }
    }

    /**
     * The dialog opens before the capture, and the save result is not checked, so the dialog
     * appears whether or not writing succeeds.
     */
    private fun initDownImg() {

        findViewById<ImageView>(R.id.down).clickNoDouble {
            val closeDialog = CloseDialog(this)
            closeDialog.setOnclickListener {
                if (it.id == R.id.sure) {
                    closeDialog.dismiss()
                }
            }
            closeDialog.show()
            // Captures the whole photo layout, so the dragged photo and any frame overlay are
            // saved together as they appear on screen.
            val imgByView = getViewBitmap(findViewById(R.id.meity_main_layout))
            // The file name is the current millisecond count with no extension, so two saves in
            // the same millisecond would get the same name.
            val fileName = System.currentTimeMillis().toString()
            saveBitmap(imgByView!!, fileName)
            viewModel.save("", 1, "保存", "美图保存")


        }
    }

    /**
     * Like the reset buttons, this also selects the first tab and returns to the main bar, undoing
     * the whole selection state.
     */
    private fun initNoCheck() {
        findViewById<ImageView>(R.id.activity_meitu_list_icon_no_check).clickNoDouble {
            GlideEngine.createGlideEngine()
                .loadShowImage(this, photoUri, findViewById(R.id.activity_meitu_img))
            findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
            findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).getTabAt(0)?.select()
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout_two).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.activity_meitu_bottom_check_name)
                .setText("")
            findViewById<RelativeLayout>(R.id.toolbar_title).visibility = View.VISIBLE
            if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility==View.VISIBLE){
                findViewById<RelativeLayout>(R.id.BlurLayout).visibility=View.GONE
            }
        }
    }

    /**
     * The adapter shares iconList with this activity; the callback below is where a pick turns
     * into an upload.
     */
    private fun initBottomRecyc() {
        iconList = ArrayList()
        iconListAdapter = IconListAdapter(R.layout.icon_img_items, iconList)
        findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).adapter = iconListAdapter
        findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).layoutManager =
            LinearLayoutManager(
                this,
                RecyclerView.HORIZONTAL,
                false
            )
        initScroll()
        // The callback receives a flag, a frame URL, an item id and an item code. An empty URL
        // hides the frame overlay; otherwise the URL is stored for code 1 to load after the
        // upload.
        iconListAdapter.upImgListener = { open, bianKuangURL, id, code ->
            findViewById<RelativeLayout>(R.id.BlurLayout).visibility = View.GONE
            if (bianKuangURL != "") {
                findViewById<ImageView>(R.id.fengmian_biankuang).visibility = View.VISIBLE
                fengMianURL = bianKuangURL
            } else {
                findViewById<ImageView>(R.id.fengmian_biankuang).visibility = View.GONE
            }
            if (id != -1) {
                anim.duration = 1600
                anim.repeatCount = ObjectAnimator.INFINITE
                anim.start()
                val file = UriUtils.uri2File(Uri.parse(photoUri))
                viewModel.uploadImg(file, code, id.toString())
                imgCode = code
                // imgCode and imgId are kept only so the code 1 branch can log which item was
                // rendered.
                imgId = id ?: -1
            }
        }
    }

    /**
     * A RecyclerView moves its children rather than its own scroll offset, so scrollX normally
     * stays 0 and each tap scrolls about 100 pixels further to the right.
     */
    private fun initScroll() {
        findViewById<ImageView>(R.id.to_scroll_right).setOnClickListener {
             findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).smoothScrollBy(findViewById<RecyclerView>(R.id.activity_meitu_list_icon_recyc).scrollX+100,0)
        }
    }


    /**
     * Leaving needs confirmation: the dialog's sure button finishes the activity, and its dismiss
     * button only closes the dialog.
     */
    private fun initBack() {
        findViewById<ImageView>(R.id.back).clickNoDouble {
            val dialog = BackDialog(this@MeituActivity)
            dialog.show()
            dialog.setOnclickListener {
                if (it.id == R.id.dismiss) {
                    dialog.dismiss()
                }
                if (it.id == R.id.sure) {
                    finish()
                }
            }
        }
    }


    /**
     * The touch listener goes on the photo itself, so drags that start outside the picture do not
     * move it.
     */
    private fun initMainImg(imgUrl: String) {
        val engine = GlideEngine.createGlideEngine()
        engine.loadShowImage(this, imgUrl, findViewById(R.id.activity_meitu_img))
        photoImg.setOnTouchListener(this)
    }

    override fun initView(savedInstanceState: Bundle?) {
    }

    override fun layoutId() = R.layout.activity_meitu


    /**
     * Message codes: 0 carries the category list, 1 carries the upload result, and 2 carries a
     * ResponseThrowable.
     */
    override fun handleEvent(msg: Message) {
        super.handleEvent(msg)
        when (msg.code) {
            0 -> {
                // Each recognised categoryName replaces its map with a fresh one. A category
                // missing from the list leaves its lateinit map unset, and opening that panel
                // would then throw.
                val obj = msg.obj as List<CategoryInfo>
                obj.forEach {
                    when (it.categoryName) {
                        "封面" -> {
                            tabForIconForFengMian = LinkedHashMap()
                            it.types.forEach { type ->
                                val key = if (type.typeName == "") {
                                    "Notab"
                                } else {
                                    type.typeName
                                }
                                // put on an existing key replaces that key's item list but keeps
                                // its first position, so two types with the same name produce one
                                // tab holding the later list.
                                tabForIconForFengMian.put(key, type.details)
                            }
                        }
                        "染发" -> {
                            tabForIconForRanFa = LinkedHashMap()
                            it.types.forEach { type ->
                                val key = if (type.typeName == "") {
                                    "Notab"
                                } else {
                                    type.typeName
                                }
                                tabForIconForRanFa.put(key, type.details)
                            }
                        }
                        "滤镜" -> {
                            tabForIconForLvJing = LinkedHashMap()
                            it.types.forEach { type ->
                                val key = if (type.typeName == "") {
                                    "Notab"
                                } else {
                                    type.typeName
                                }
                                tabForIconForLvJing.put(key, type.details)
                            }
                        }
                        "艺术化" -> {
                            tabForIconForYiShuHua = LinkedHashMap()
                            it.types.forEach { type ->
                                val key = if (type.typeName == "") {
                                    "Notab"
                                } else {
                                    type.typeName
                                }
                                tabForIconForYiShuHua.put(key, type.details)
                            }
                        }
                    }
                }
                // The panel click listeners are set only after the maps are filled, so no click
                // can reach an unset map. The label text set here is what the code 2 branch
                // checks.
                findViewById<LinearLayout>(R.id.activity_meitu_fengmian_layout).clickNoDouble {
                    initSetIcon(tabForIconForFengMian)
                    findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = "封面"
                }
                findViewById<RelativeLayout>(R.id.activity_meitu_yishuhua_layout).clickNoDouble {
                    initSetIcon(tabForIconForYiShuHua)
                    findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = "艺术化"
                }
                findViewById<LinearLayout>(R.id.activity_meitu_lvjing_layout).clickNoDouble {
                    initSetIcon(tabForIconForLvJing)
                    findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = "滤镜"
                }
                findViewById<RelativeLayout>(R.id.activity_meitu_hairdressing_layout).clickNoDouble {
                    initSetIcon(tabForIconForRanFa)
                    findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = "染发"
                }


                // Opens a panel automatically when the screen was started with choseLayout 1, 2 or
                // 3.
                when (choseLayout) {
                    1 -> {
                        initSetIcon(tabForIconForYiShuHua)
                        findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = "艺术化"
                    }

                    2 -> {
                        initSetIcon(tabForIconForLvJing)
                        findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = "滤镜"
                    }

                    3 -> {
                        initSetIcon(tabForIconForRanFa)
                        findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text = "染发"
                    }
                }
            }
            1 -> {
                // A String result is the rendered image URL. Each pair of backslash characters in
                // it is removed before loading, and the animation is handed to the loader together
                // with the target view.
                if (msg.obj is String) {
                    var obj = msg.obj as String
                    obj = obj.replace("\\\\", "")
                    val engine = GlideEngine.createGlideEngine()
                    engine.loadShowImageAnim(
                        this,
                        obj,
                        findViewById(R.id.activity_meitu_img),
                        anim
                    )
                    viewModel.save("", 1, "点击渲染", "渲染的code:" + imgCode + ",id：" + imgId)

                } else {
                    anim.cancel()
                    if (this::fengMianURL.isInitialized) {
                        val engine = GlideEngine.createGlideEngine()
                        engine.loadShowImage(
                            this,
                            fengMianURL,
                            findViewById(R.id.fengmian_biankuang)
                        )
                    }
                }

            }
            // Any failure stops the animation and hides the frame overlay; only code -3 shows the
            // blur layout.
            2 -> {
                anim.cancel()
                findViewById<ImageView>(R.id.fengmian_biankuang).visibility = View.GONE
                val obj = msg.obj as ResponseThrowable
                if (obj.code == -3) {

                    // The art-specific part of the blur layout shows only while the current label
                    // is "艺术化", which is why initSure and the reset paths clear the label.
                    if (findViewById<TextView>(R.id.activity_meitu_bottom_check_name).text == "艺术化"){
                        findViewById<LinearLayout>(R.id.art_vip_layout).visibility = View.VISIBLE
                    }else{
                        findViewById<LinearLayout>(R.id.art_vip_layout).visibility = View.GONE
                    }
                    findViewById<RelativeLayout>(R.id.BlurLayout).visibility=View.VISIBLE
                    // Each -3 failure replaces this click listener. Before it opens VipActivity,
                    // it resets the screen the same way initNoCheck does, so returning shows the
                    // original photo and the main bar.
                    findViewById<RelativeLayout>(R.id.tovip).clickNoDouble {
                        val engine = GlideEngine.createGlideEngine()
                        engine.loadShowImage(this, photoUri, findViewById(R.id.activity_meitu_img))
                        findViewById<ImageView>(R.id.fengmian_biankuang).setImageBitmap(null)
                        findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).getTabAt(0)?.select()
                        findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout_two).visibility =
                            View.GONE
                        findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.activity_meitu_bottom_check_name)
                            .setText("")
                        findViewById<RelativeLayout>(R.id.toolbar_title).visibility = View.VISIBLE
                        if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility==View.VISIBLE){
                            findViewById<RelativeLayout>(R.id.BlurLayout).visibility=View.GONE
                        }
                        startActivity(Intent(this@MeituActivity, VipActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * Fills the tab strip with one tab per map key, in insertion order, so a tab's position is
     * also its index in tyleNameList. The map must hold at least one key, because index 0 is read
     * without a check.
     */
    private fun initSetIcon(tabForIcon: LinkedHashMap<String, MutableList<Details>>) {
        findViewById<RelativeLayout>(R.id.toolbar_title).visibility = View.GONE
        findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout_two).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.activity_meitu_bottom_layout).visibility = View.GONE
        // Adding a tab to an empty TabLayout selects it and fires whatever listener is still
        // attached from the previous category. The replaceData call after the loop runs later, so
        // its list is the one that stays.
        findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).removeAllTabs()
        val tyleNameList = ArrayList<String>()

        for ((k, v) in tabForIcon) {
            tyleNameList.add(k)
            val tab = findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).newTab()
            val mytab = LayoutInflater.from(this).inflate(R.layout.mytab, null, true)
            val tabTv = mytab.findViewById<TextView>(R.id.mytab_tv)
            tabTv.text = k
            tab.customView = mytab
            findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).addTab(tab)
        }
        // With only one type there is nothing to choose between, so the tab strip is hidden and
        // the list's own reset button is shown in its place.
        if (tyleNameList.size == 1) {
            findViewById<ImageView>(R.id.resetImg_recycle).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_tablayout_layout).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.resetImg_recycle).visibility = View.GONE
            findViewById<LinearLayout>(R.id.activity_meitu_bottom_tablayout_layout).visibility = View.VISIBLE
        }

        iconListAdapter.replaceData(tabForIcon.getValue(tyleNameList[0]))
        // Clearing the listeners first keeps only one listener, bound to this map and its name
        // list. Otherwise tabs could index a previous category's list.
        findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout).clearOnTabSelectedListeners()
        findViewById<TabLayout>(R.id.activity_meitu_bottom_tablayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (findViewById<RelativeLayout>(R.id.BlurLayout).visibility==View.VISIBLE){
                        findViewById<RelativeLayout>(R.id.BlurLayout).visibility=View.GONE
                    }
                    // Switching tabs clears the picked-item state both here and in the adapter, so
                    // the new list starts with no item highlighted.
                    checkPosion=-1
                    checkView?.setBackgroundResource(0)
                    checkView?.setPadding(0, 0, 0, 0)
                    val details = tabForIcon.getValue(tyleNameList[tab!!.position])
                    iconListAdapter.cPosion = -1
                    iconListAdapter.replaceData(details)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }
            })

    }

    /**
     * Raw coordinates are used because event.x and event.y are relative to the photo, which moves
     * during the drag. For example, a down at (100,200) then a move to (130,190) gives dx=30 and
     * dy=-10, so the photo shifts 30 right and 10 up.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val rawX = event.rawX.toInt()
        val rawY = event.rawY.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // maxRight and maxBottom take the layout's right and bottom edges on the first
                // touch only, while they are still 0.
                if (maxRight == 0) {
                    maxRight = photoImgLayout.right
                    maxBottom = photoImgLayout.bottom
                }

                lastX = rawX
                lastY = rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = rawX - lastX
                val dy = rawY - lastY

                val left = photoImg.left+dx
                val top = photoImg.top+dy
                val right = photoImg.right+dx
                val bottom = photoImg.bottom +dy
                // layout() moves the view directly without changing its layout params. Returning
                // true consumes the whole gesture, so the later MOVE events keep arriving here.
                photoImg.layout(left, top, right, bottom)
                lastX = rawX
                lastY = rawY

            }
        }
        return true
    }

    /**
     * Returns null only for a null view. Otherwise it re-measures the view at its current size,
     * lays it out at its current x and y, and copies the drawing cache area into a Bitmap before
     * the cache is released.
     */
    fun getViewBitmap(v: View?): Bitmap? {
        if (v == null) {
            return null
        }
        v.isDrawingCacheEnabled = true
        v.buildDrawingCache()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // EXACTLY with the view's current width and height keeps the snapshot the same size as
            // on screen.
            v.measure(
                View.MeasureSpec.makeMeasureSpec(v.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.height, View.MeasureSpec.EXACTLY)
            )
            v.layout(
                v.x.toInt(), v.y.toInt(), v.x.toInt() + v.measuredWidth,
                v.y.toInt() + v.measuredHeight
            )
        } else {
            v.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        }
        // The bitmap is created before the cache is disabled and destroyed, because drawingCache
        // is no longer usable after that.
        val bitmap = Bitmap.createBitmap(
            v.drawingCache, 0, 0, v.measuredWidth,
            v.measuredHeight
        )
        v.isDrawingCacheEnabled = false
        v.destroyDrawingCache()
        return bitmap
    }

  /**
   * On Android Q and later the image goes under RELATIVE_PATH "DCIM/". Earlier versions put the
   * Pictures directory in DATA. Returns false when nothing was written: any exception, or a null
   * uri or stream.
   */
  fun saveSignImage(
        fileName: String?,
        bitmap: Bitmap
    ): Boolean {
        // The image gets only a display name, a location column and a MIME type. The insert
        // returns the content Uri that the JPEG is then streamed into.
        try {
            //1.construct data,设置文件参数到ContentValues中
            val values = ContentValues()
            //设置文件名
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName)
            //兼容Android Q和以下版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // android 10以上 //android Q中不再使用DATA字段，而用RELATIVE_PATH代替
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
                //RELATIVE_PATH是相对路径不是绝对路径
            } else {
                // android 9 以下
                val localFile =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                values.put(MediaStore.MediaColumns.DATA, localFile.path);
            }
            //设置文件类型
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
            //2.get uri of media database
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            //3.set photo to uri by OutPutStream
            if (uri != null) {
                // The method returns true only when a stream was opened and the JPEG was written
                // at quality 90. A null stream falls through to return false.
                contentResolver.openOutputStream(uri)?.let {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it);
                    it.flush();
                    it.close();
                    return true
                }
            }

        } catch (e: Exception) {
        }
        return false
    }
      /**
       * On Android Q and later this delegates to saveSignImage and returns its result. Below Q it
       * writes the file directly, returns false on any exception, and broadcasts a media scan on
       * success.
       */
      fun saveBitmap(bitmap: Bitmap, bitName:String):Boolean {
          // Builds the direct file path used below Android Q. The "xiaomi" check is
          // case-sensitive, the "Huawei" check ignores case, and every other brand writes straight
          // into DCIM.
          val fileNname: String
          if (Build.BRAND == "xiaomi") { // 小米手机
              fileNname =
                  Environment.getExternalStorageDirectory().path + "/DCIM/Camera/" + bitName
          } else if (Build.BRAND.equals("Huawei", ignoreCase = true)) { // 华为手机
              fileNname =
                  Environment.getExternalStorageDirectory().path + "/DCIM/Camera/" + bitName
          } else { // 其他手机
              fileNname = Environment.getExternalStorageDirectory().path + "/DCIM/" + bitName
          }
          //安卓Q以上机型适配
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // From Q on, the brand-specific path is not used: the image goes through MediaStore
              // under the bare bitName.
              return saveSignImage(bitName, bitmap)
          }
          Log.v("saveBitmap brand", "" + Build.BRAND)
          val file = File(fileNname)
          // An existing file with the same name is deleted first, so a repeated name overwrites
          // the older image.
          if (file.exists()) {
              file.delete()
          }
          var out: FileOutputStream? = null
          try {
              out = FileOutputStream(file)
              // The stream is flushed and closed only when compress succeeds. The finally block
              // closes it in every case, including after an exception.
              if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                  out.flush()
                  out.close()
                  // 保存图片后更新媒体数据库: below Q the written file is registered by its path, as
                  // insertImage would add a second copy of it.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                      // Registers the written file by its absolute path with a JPEG MIME type, so
                      // it appears in the gallery without a second copy.
                      val values = ContentValues()
                      values.put(MediaStore.Images.Media.DATA, file.absolutePath)
                      values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                      contentResolver.insert(
                          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                          values
                      )
                  } else {
                      MediaStore.Images.Media.insertImage(
                          contentResolver,
                          file.absolutePath,
                          bitName,
                          null
                      )
                  }
              }
          } catch (e: FileNotFoundException) {
              // Each failure is logged and reported as false, so the scan broadcast below is sent
              // only when no exception occurred.
              Log.e("FileNotFoundException", "FileNotFoundException:" + e.message)
              e.printStackTrace()
              return false
          } catch (e: IOException) {
              Log.e("IOException", "IOException:" + e.message)
              e.printStackTrace()
              return false
          } catch (e: Exception) {
              Log.e("IOException", "IOException:" + e.message)
              e.printStackTrace()
              return false
          } finally {
              out?.close()
          }
          // 发送广播，通知刷新图库的显示
          this.sendBroadcast(
              Intent(
                  Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                  Uri.parse("file://$fileNname")
              )
          )
          // Reaching this line means no exception was thrown; the broadcast has already asked the
          // media scanner to index the file's path.
          return true
      }
}
