/*
 * Binds each MyPoiItem to a MyViewHolder, showing address and subtitle and calling clickFun with
 * that item when its row container is tapped. The listener is set again on every bind, so a
 * recycled row reports its current item.
 */
package com.braranor.web_container.page.map

import com.chad.library.adapter.base.BaseQuickAdapter

class PoiAdapter(
    layoutId: Int,
    dataList: List<MyPoiItem>,
    private val clickFun: (MyPoiItem) -> Unit
) : BaseQuickAdapter<MyPoiItem, MyViewHolder>(layoutId, dataList) {
    override fun convert(holder: MyViewHolder, item: MyPoiItem) {
        with(holder) {
            textTitle.text = item.address
            textSubTitle.text = item.subTitle
            llItemMain.setOnClickListener {
                clickFun(item)
            }
        }
    }
}
