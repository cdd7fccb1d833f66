/*
 * Runs a full-screen launch screen in stages: privacy consent, a run of splash images, a runtime
 * permission check, and then a hand-off to the activity that answers the package's own main
 * action. Consent is stored under "privacy_type" in the "user" preferences, so the dialog appears
 * only until the user agrees once. The image run is started either by the first onResume, when
 * consent was already stored, or by the dialog's agree callback. The image run always ends in
 * checkPermissions, which runs at most once per activity and only while the activity is resumed.
 * Denied permissions lead to a prompt that either quits or opens the app's system settings.
 */
package com.mellerel.application

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageView

import com.qipa.utils.SuperUtil
import com.mellerel.superutil.Constant
import com.mellerel.superutil.ScreenUtils

class MySplashActivity3 : Activity() {

    /**
     * Set to true when there are no images to show, or when onSplashEnd runs; the agree callback
     * reads it to decide whether to move on.
     */
    var splashStop = false
    private var uiVisible = false
    /**
     * Latches after the first check that gets past the visibility guard, so later resumes and
     * callbacks cannot request permissions twice.
     */
    private var checkedPermissions = false
    private var needPermissions: ArrayList<String>? = null
    private var privacy_type = false
    var preferences: SharedPreferences? = null
    private val ACTION_SUPER_SDK_MAIN = "com.super.sdk.MAIN"
    private val REQUEST_CODE_PERMISSIONS = 110
    /**
     * Stays true until startSplash runs, which keeps the image run from starting twice from both
     * onResume and the dialog.
     */
    var firstResume = true
    /**
     * Set just before onSplashEnd, once every needed permission is known to be granted.
     */
    var permissionsReady = false
    /**
     * Drawable ids of the splash images in play order; it stays empty when the first image of the
     * set is missing.
     */
    var splashResIds: ArrayList<Int> = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //去除标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        //去除状态栏部分
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        preferences = getSharedPreferences("user", Context.MODE_PRIVATE) //私有数据
        privacy_type = preferences!!.getBoolean("privacy_type", false) // 获取隐私协议的布尔标识
        if(!privacy_type){
            val dialog = PrivacyDialog1(this)
            dialog.setGameId(SuperUtil.getManifest("Super_Game_ID"))
            dialog.setListener(object : DialogListener {
                override fun isAgreement(isAgree: Boolean) {
                    if (isAgree) {
                        val editor = preferences?.edit()
                        editor?.putBoolean("privacy_type", true)//存入布尔变量
                        editor?.commit() //提交
                        // The first agreement picks the path, as onResume does when consent was
                        // stored before. With no splash images it goes straight to the permission
                        // check. Otherwise the images play, and the check follows the last one.
                        if (firstResume) {
                            startSplash()
                            return
                        }
                        if (splashStop) { // 广告播放结束，就跳转界面
                            if (permissionsReady) {
                                onSplashEnd()
                            } else {
                                checkPermissions()
                            }
                        }
                    }else{
                        // Ends the whole process on refusal, so nothing is stored and the dialog
                        // shows again on the next launch.
                        System.exit(0)
                    }
                }
            })
            dialog.show()
        }

        // Before API 23 permissions are granted at install, so an empty list lets checkPermissions
        // go straight to onSplashEnd.
        needPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getNeedPermissions() // 只有需要的权限
        } else {
            ArrayList()
        }
        val prefix = if (ScreenUtils.isVerticalScreen(this)) "super_splash_v_" else "super_splash_h_"
        // prefix + 0 命名的图片一定要有
        if (findDrawableId(prefix + "0") != 0) {
            // Collects consecutive indices until the first missing one: with _0, _1, _2 and _4
            // present, three ids are kept and _4 is never reached.
            var i = 0
            while (true) {
                val id = findDrawableId(prefix + i)
                if (id == 0) {
                    break
                }
                splashResIds.add(id)
                i++
            }
        }
        val imageView = ImageView(this)
        // -1 is MATCH_PARENT for both width and height.
        imageView.layoutParams = ViewGroup.LayoutParams(-1, -1)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Hidden until the first image starts, so only the background color shows while the
        // consent dialog is up.
        imageView.visibility = View.INVISIBLE
        imageView.setBackgroundColor(getBackgroundColor())
        this.imageView = imageView
        setContentView(imageView)// 这行代码实际上是 ImageView 控件添加到activity 窗口

    }

    private fun findDrawableId(resName: String): Int {
        val r = resources
        return r.getIdentifier(resName, "drawable", packageName)
    }

    var splashIndex = 0
    lateinit var imageView: ImageView

    /**
     * Plays the image at splashIndex, and its animation end calls this method again for the next
     * index, so the images chain without a timer until the index passes the end.
     */
    fun showSplash() {

        if (splashIndex < splashResIds.size) { // 如果不是最后一张
            imageView.setImageResource(splashResIds.get(splashIndex))
            val alui = AlphaAnimation(0f, 1f).apply {
                interpolator = AccelerateInterpolator()
                duration = 500L
            }
            val alad = AlphaAnimation(1f, 0f).apply {
                interpolator = AccelerateInterpolator()
                duration = 500L
                startOffset = 1500
            }
            // With false, each fade keeps its own interpolator; the image fades in over 0–500 ms,
            // stays fully shown until 1500 ms and fades out by 2000 ms, when the set ends.
            val set = AnimationSet(false).apply {
                addAnimation(alui)
                addAnimation(alad)
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        splashIndex++//广告张数叠加、隐身图片和重新调用显示图片方法
                        imageView.visibility = View.INVISIBLE
                        showSplash()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }

            imageView.startAnimation(set)
            imageView.visibility = View.VISIBLE
        } else { // 如果是我们的最后一张，就检查权限
            checkPermissions()
        }
    }

    @SuppressLint("WrongConstant")
    private fun getRequestedPermissions(): List<String> {
        val requestedPermissions = mutableListOf<String>()
        try {
            // Without GET_PERMISSIONS the returned info carries no requestedPermissions.
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            val array = packageInfo.requestedPermissions
            requestedPermissions.addAll(array.asList())
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return requestedPermissions
    }

    /**
     * Keeps only the keys of Constant.NEED_PERMISSIONS that the manifest also declares, in the
     * map's key order, so only permissions the app can be granted are ever asked for.
     */
    private fun getNeedPermissions(): ArrayList<String> {
        val needs = ArrayList<String>()
        val requesteds = getRequestedPermissions()
        val keys = Constant.NEED_PERMISSIONS.keys // 拿到需要展示的权限
        for (key in keys) { // 所有需要展示的权限进行循环
            if (requesteds.contains(key)) { // 应用声明了该权限
                needs.add(key) // 添加进去
            }
        }
        return needs
    }

    fun startSplash() {
        firstResume = false
        if (splashResIds.isEmpty()) {
            splashStop = true
            checkPermissions()
        } else {
            showSplash()
        }
    }

    override fun onResume() {
        super.onResume()
        uiVisible = true
        // With consent stored on an earlier launch no dialog is shown, so the first resume starts
        // the splash. While the dialog is open, its agree path does this instead. A splash that
        // ended while the activity was paused left the permission check to this resume.
        if (firstResume && privacy_type) {
            startSplash()
        } else if (!firstResume && splashIndex >= splashResIds.size) {
            checkPermissions()
        }
    }

    override fun onPause() {
        super.onPause()
        uiVisible = false
    }

    fun checkPermissions() {
        // A check reached while paused returns without setting the latch, so the onResume branch
        // for a finished splash can run it again.
        if (!uiVisible || checkedPermissions) {
            return
        }
        checkedPermissions = true // 其实是检验权限的标识

        ungrantedPermissions.clear()
        // 检查权限，如果没有按照许可
        for (p in needPermissions!!) {
            if (isUngrantedPermission(p)) {
                ungrantedPermissions.add(p)
            }
        }
        if (ungrantedPermissions.isEmpty()) { // 所有权限都已授予
            permissionsReady = true
            onSplashEnd()
        } else { // 动态申请未授予的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 系统大于23，动态获取权限
                // Only keys of Constant.NEED_PERMISSIONS that the manifest also declares reach
                // this request.
                requestPermissions(ungrantedPermissions.toTypedArray(), REQUEST_CODE_PERMISSIONS)
            }
        }
    }

    private val ungrantedPermissions = ArrayList<String>() // 权限集合

    // 返回 true 表示该权限尚未授予
    private fun isUngrantedPermission(permission: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 安卓大于23，判断权限
            checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
    }

    /**
     * Rebuilds the ungranted list from this request's answers; any refusal shows the prompt, and
     * the splash does not move on.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (REQUEST_CODE_PERMISSIONS == requestCode) {
            ungrantedPermissions.clear()
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {//如果没有获得用户的允许
                    ungrantedPermissions.add(permissions[i])
                }
            }
            if (ungrantedPermissions.isEmpty()) { // 所有权限都已授予
                permissionsReady = true
                onSplashEnd()
            } else {
                showPermissionsPromptDialog()
            }
        }
    }

    /**
     * The intent is limited to this package, and finish removes the splash from the back stack.
     */
    fun onSplashEnd() {
        splashStop = true
        val intent = Intent(ACTION_SUPER_SDK_MAIN)
        intent.setPackage(packageName)
        startActivity(intent)
        finish()
    }

    private fun showPermissionsPromptDialog() {

        val appName = applicationInfo.loadLabel(packageManager)
        val msg = StringBuilder().run {
            append("【$appName】需要获取以下权限，以正常使用。")
            append("\n\n设置路径：设置->应用->$appName->权限\n")
            val nn = ArrayList<String>()
            for (permission in ungrantedPermissions) {
                // Several permissions can map to one display name; nn keeps each name to a single
                // line in the message.
                val name = Constant.NEED_PERMISSIONS[permission]!!
                if (nn.contains(name)) {
                    continue
                }
                nn.add(name)
                append("\n · $name")
            }
            return@run this
        }
        val dialog = AlertDialog.Builder(this)
                .setTitle("权限")
                .setMessage(msg)
                .setNegativeButton("退出游戏") { dialog, which ->
                    finish()
                }
                .setPositiveButton("去设置") { dialog, which ->
                    gotoAppSettingsUI()
                }
                .create()
        // Together with the ignored back key, the only ways out are the two buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Opens this package's details page in system settings and finishes, so permissions are
     * checked again on the next launch.
     */
    fun gotoAppSettingsUI() {
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        val uri = Uri.parse("package:$packageName")
        intent.data = uri
        startActivity(intent)
        finish()
    }

    /**
     * Left empty so the back key cannot leave the splash or skip the checks.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }

    fun getBackgroundColor(): Int {
        return Color.WHITE
    }
}
