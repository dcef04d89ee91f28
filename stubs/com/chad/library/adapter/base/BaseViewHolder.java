// Small working replacement for BaseRecyclerViewAdapterHelper 2.x (not served on Maven Central):
// BaseViewHolder(View), the only member this app calls.
package com.chad.library.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }
}
