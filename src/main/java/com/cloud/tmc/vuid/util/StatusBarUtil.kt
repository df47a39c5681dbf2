/*
 * Colors the status bar by making the system bar transparent so content draws beneath it. A tagged
 * View of status bar height is then placed at the top of the window's content frame in the wanted
 * color. setStatusBarColor drives that path and reuses the tagged view on later calls instead of
 * stacking new ones. Other members switch a whole activity to a transparent bar with dark icons,
 * toggle the light-bar icon flag, read system bar heights and convert dp to pixels.
 */
package com.cloud.tmc.vuid.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.ColorInt

object StatusBarUtil {

    private const val TAG_STATUS_BAR = "TAG_STATUS_BAR"

    /**
     * 根据当前颜色，创建一个假的状态栏
     *
     * @param color
     * @return
     */
    private fun createStatusBarView(context: Context, color: Int): View {
        val statusBarView = View(context)
        statusBarView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            getStatusBarHeight()
        )
        statusBarView.setBackgroundColor(color)
        // The tag is how setStatusBarColor finds this view again on later calls.
        statusBarView.tag = TAG_STATUS_BAR
        return statusBarView
    }

    /**
     * 设置透明状态栏
     */
    private fun transparentStatusBar(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop the translucent flag is cleared and the window draws system bar
                // backgrounds, so the TRANSPARENT color takes effect. The layout flags are OR-ed
                // into the existing ones so content extends under the bar.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                var systemUiVisibility = window.getDecorView().systemUiVisibility
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                window.getDecorView().systemUiVisibility = systemUiVisibility
                window.statusBarColor = Color.TRANSPARENT
            } else {
                // KitKat has no status bar color, so only the translucent flag is set.
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    /**
     * 设置状态栏字体图标为深色
     *
     * @param window      需要设置的窗口
     * @param isLightMode  是否把状态栏字体及图标颜色设置为深色
     */
    private fun setStatusBarLightMode(window: Window, isLightMode: Boolean) {
        val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val decorView = window.decorView
        val vis = decorView.systemUiVisibility
        // OR sets only the light-bar flag, which makes status bar icons dark. AND with its inverse
        // clears only that flag. Other visibility flags stay untouched either way.
        decorView.systemUiVisibility = if (isLightMode) {
             vis or flag
        } else {
             vis and flag.inv()
        }
    }

    /**
     * 把状态栏改成指定颜色
     *
     * @param window [Window]
     * @param color    颜色值
     * @return 返回状态栏View 可以进而修改该 View
     */
    fun setStatusBarColor(window : Window, @ColorInt color: Int): View? {
        //第一步设置透明，避免重复设置，找不到statusBar
        transparentStatusBar(window)
        //第二步获取decorView
        val decorView = window.findViewById<ViewGroup>(android.R.id.content)
        //第三步创建，并设置颜色
        var statusBarView = decorView.findViewWithTag<View>(TAG_STATUS_BAR)
        // An existing tagged view is recolored in place rather than replaced, and is made visible
        // again if it was GONE.
        if (statusBarView != null) {
            if (statusBarView.visibility == View.GONE) {
                statusBarView.visibility = View.VISIBLE
            }
            statusBarView.setBackgroundColor(color)
        } else {
            val context = window.context
            statusBarView = createStatusBarView(context, color)
            // Added last, so it draws above the page content at the top of the content frame,
            // where content now starts under the transparent bar.
            decorView.addView(statusBarView)
        }
        return statusBarView
    }

    /**
     * 获取状态栏的高度
     * @return int 状态栏的高度
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        try {
            // Reads the height from the system resources by name, so no context is needed. An
            // unknown name makes getIdentifier return 0, and the result stays 0.
            var resourceId: Int = Resources.getSystem()
                .getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = Resources.getSystem().getDimensionPixelSize(resourceId)
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * dp 转换为 px
     * @return int
     */
    fun dp2px(context: Context?, dp: Int): Int {
        return if (context != null) {
            // With a display density of 2.0, 16 dp gives 32 px. toInt truncates, so 3 dp at
            // density 1.5 gives 4.
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        } else {
            0
        }
    }

    /**
     * 设置当前页面透明状态栏
     *
     * @param activity 指定页面
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun transparencyBar(activity: Activity?) {
        activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            // This assignment replaces all earlier visibility flags rather than adding to them.
            window.decorView.systemUiVisibility = option
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
        // Runs after the flags are replaced above; otherwise that assignment would wipe the
        // light-bar flag set here.
        setStatusBarLightMode(activity,true)
    }
    fun setStatusBarLightMode(activity:Activity,isLightMode:Boolean){
        val window = activity.window
        setStatusBarLightMode(window, isLightMode)
    }
    /**
     * 获取虚拟按键的高度
     *
     * @param context
     * @return
     */
    fun getNavBarHeight(context: Context): Int {
        var result = 0
        val resources: Resources = context.resources
        val resourceId: Int =
            resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // Reads the dimension whether or not the navigation bar is shown, and returns 0 when the
        // resource is missing.
        if (resourceId != 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }
}
