/*
 * Base activity that sets a subclass's view binding as content, makes the status bar transparent,
 * then calls initViews.
 */
package vuid.ui.binding

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.cloud.tmc.vuid.util.StatusBarUtil
import kotlin.properties.Delegates

abstract class BaseBindingActivity : AppCompatActivity() {

    /**
     * Reading this before onCreate assigns it throws IllegalStateException, so subclasses can rely
     * on it from initViews onward.
     */
    var mBinding : ViewBinding by Delegates.notNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = createBinding()
        setContentView(mBinding.root)
        StatusBarUtil.transparencyBar(this)
        initViews(savedInstanceState)
    }

    abstract fun createBinding(): ViewBinding

    abstract fun initViews(savedInstanceState: Bundle?)



}
