/*
 * Gives activities a fixed startup order: onCreate sets the layout from getLayoutId, then runs
 * initData, initView and initListener in turn. showFragment keeps one fragment visible in a
 * container by hiding the last one shown.
 */
package com.braranor.web_container.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class BaseActivity : AppCompatActivity() {
    // layout Id
    abstract fun getLayoutId(): Int

    abstract fun initData()

    abstract fun initView()

    abstract fun initListener()

    private var currentFragment = Fragment()

    var isBlock: Boolean = false

    var blockCallbackId: Int = -1

    open fun onBack(): Boolean = false

    open fun showImageBrowser(position: Int, images: MutableList<String>) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initData()
        initView()
        initListener()
    }

    fun showFragment(f: Fragment, containerId: Int) {
        // Passing the current fragment again is a no-op, so no transaction is begun.
        if (currentFragment != f) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.hide(currentFragment)
            currentFragment = f
            // A fragment is added to the container only on its first display; after that it is
            // just shown again.
            if (!f.isAdded) {
                fragmentTransaction.add(containerId, f).show(f).commit()
            } else {
                fragmentTransaction.show(f).commit()
            }
        }
    }
}
