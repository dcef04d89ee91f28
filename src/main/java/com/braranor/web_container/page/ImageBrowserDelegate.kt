/*
 * Shows a list of images in a full-screen, swipeable browser laid over the page. It also offers
 * save and scan actions on a long press. show() fills the pager through initViewpager and fades
 * the container in. A tap on any page, or a call to hide(), fades it out again. The shared field
 * currentImgUrl is written when a browser opens and on each page selection. The long-press dialog
 * reads it, so its actions apply to the selected page rather than the page that built the
 * listener.
 */
package com.braranor.web_container.page

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.braranor.web_container.R

import com.bumptech.glide.Glide
import com.luck.picture.lib.photoview.PhotoView
import com.braranor.web_container.core.ContainerLogPrintHelper
import com.braranor.web_container.util.ImageSaveUtil
import com.braranor.web_container.view.MyViewPagerFixed

class ImageBrowserDelegate(
    private val viewPager: MyViewPagerFixed,
    private val tvTag: TextView,
    private val clImgBrowner: ConstraintLayout,
    private val activity: Activity
) {

    /**
     * An action of View.VISIBLE fades alpha from 0 to 1, and any other value fades it from 1 to 0,
     * linearly over 300 ms.
     */
    private fun animationImgBrowner(action: Int) {
        val animator = ValueAnimator.ofFloat(
            when (action) {
                View.VISIBLE -> {
                    0f
                }
                else -> {
                    1f
                }
            },
            when (action) {
                View.VISIBLE -> {
                    1f
                }
                else -> {
                    0f
                }
            }
        )

        animator.addUpdateListener {
            val value = it.animatedValue as Float
            clImgBrowner.alpha = value
        }
        animator.interpolator = LinearInterpolator()
        animator.duration = 300
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // The view is set to GONE only after a fade-out ends. It stays visible while it fades,
            // then stops taking touches.
            override fun onAnimationEnd(animation: Animator?) {
                if (action != View.VISIBLE) {
                    clImgBrowner.visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            // On a fade-in, the view must be visible at the start, or the alpha changes would not
            // show.
            override fun onAnimationStart(animation: Animator?) {
                if (action == View.VISIBLE) {
                    clImgBrowner.visibility = View.VISIBLE
                }
            }
        })
        animator.start()
    }

    /**
     * This starts as the list's first entry and is replaced by onPageSelected.
     */
    private var currentImgUrl = ""

    /**
     * Returns true only if the browser was visible and a fade-out was started, so a caller can
     * tell whether there was anything to close. Visibility is checked on the calling thread, and
     * the animation runs on the UI thread.
     */
    fun hide() :Boolean{
        if (clImgBrowner?.visibility == View.VISIBLE) {
            activity.runOnUiThread {
                animationImgBrowner(View.GONE)
            }
            return true
        }
        return false
    }

    /**
     * An empty list is ignored. The index should lie in 0 until imgList.size, because it is used
     * both for the counter and as the pager position.
     */
    fun show(index :Int, imgList: MutableList<String>) {
        activity.runOnUiThread {
            if(imgList.isEmpty())return@runOnUiThread
            this@ImageBrowserDelegate.currentImgUrl = imgList[0]
            initViewpager(index,imgList)
            animationImgBrowner(View.VISIBLE)
        }
    }

    private fun initViewpager(index :Int, imgList : List<String>){
        // The counter is 1-based, so index 2 of a five-image list shows "3/5".
        tvTag.text = "${index+1}/${imgList.size}"
        // Old listeners are cleared first, so repeated shows don't stack listeners that still
        // point at earlier lists.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                tvTag.text = "${position+1}/${imgList.size}"
                this@ImageBrowserDelegate.currentImgUrl = imgList[position]
            }
        })
        // A new adapter is built for each show. It receives this delegate so its pages can close
        // the browser and read currentImgUrl.
        viewPager.adapter = ImagePagerAdapter(imgList, activity,this)
        // The position is set after the adapter is attached, because the pager needs the adapter's
        // count to place it.
        viewPager.currentItem = index
    }

    class ImagePagerAdapter(private val imgList: List<String>,val activity: Activity, val delegate: ImageBrowserDelegate) : PagerAdapter() {

        override fun getCount(): Int {
            return imgList.size
        }

        /**
         * Each page is a zoomable PhotoView. Glide shows a loading thumbnail, then the image, with
         * its own placeholder and error drawables.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val photoView = PhotoView(container.context)
            Glide.with(activity).load(imgList[position]).thumbnail(Glide.with(activity).load(R.drawable.glide_loading)).placeholder(R.drawable.picture_image_placeholder)
                .error(R.drawable.picture_icon_data_error).into(photoView)
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            photoView.setOnClickListener {
                delegate.animationImgBrowner(View.GONE)
            }
            photoView.setOnLongClickListener {
                showDialog(activity,delegate.currentImgUrl)
                // Returning false reports the long press as unconsumed.
                false
            }
            return photoView
        }

        private fun showDialog(activity : Activity,url: String) {
            // The dialog is posted to the main looper so its views are built and shown on the UI
            // thread.
            Handler(Looper.getMainLooper()).post {
                val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_on_img_long_click, null, false)
                val tvSave = dialogView.findViewById<View>(R.id.tv_save_img)
                val tvScan = dialogView.findViewById<View>(R.id.tv_scan_img)
                val vLine = dialogView.findViewById<View>(R.id.v_line)
                val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
                val window = dialog.window!!
                // A transparent window background lets the custom layout's own shape show.
                window.setBackgroundDrawableResource(android.R.color.transparent)
                dialog.show()
                val isLocalRes = !(url.startsWith("http://") || url.startsWith("https://"))
                if ( isLocalRes ) {
                    tvSave.visibility = View.GONE
                    vLine.visibility = View.GONE
                }
                tvSave.setOnClickListener {
                    ContainerLogPrintHelper.d("tvSave", "$url")
                    ImageSaveUtil.download(url)
                    dialog.dismiss()
                }
                tvScan.setOnClickListener {
                    ContainerLogPrintHelper.d("tvScan", "$url")
                    // A local path goes straight to the scanner. A remote image is downloaded
                    // first, and the value ImageSaveUtil passes to its callback becomes imgPath.
                    if ( isLocalRes ) {
                        val intent = Intent(activity, ScanQRcodeActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("imgPath", "$url")
                        intent.putExtras(bundle)
                        activity.startActivity(intent)
                    }else {
                        ImageSaveUtil.download(url) {
                            val intent = Intent(activity, ScanQRcodeActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString("imgPath", "$it")
                            intent.putExtras(bundle)
                            activity.startActivity(intent)
                        }
                    }
                    dialog.dismiss()
                }
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the view itself as the page key, so an identity match is
            // enough.
            return view === obj
        }
    }
}
