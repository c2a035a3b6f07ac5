// Stand-in for the BaseRecyclerViewAdapterHelper 2.x holder, which is not served here: a row's
// views, with the setters and the child-click hook that the app calls.
package com.chad.library.adapter.base;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    BaseQuickAdapter adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    /**
     * Finds the view again on every call, where the library keeps found views in a per-holder
     * cache.
     */
    public BaseViewHolder setText(int viewId, CharSequence value) {
        ((TextView) itemView.findViewById(viewId)).setText(value);
        return this;
    }

    public BaseViewHolder setBackgroundRes(int viewId, int backgroundRes) {
        itemView.findViewById(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    /** A tap on this child goes to the adapter's item-child click listener. */
    public BaseViewHolder addOnClickListener(int viewId) {
        itemView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.onItemChildClickListener != null) {
                    adapter.onItemChildClickListener.onItemChildClick(adapter, v, getAdapterPosition());
                }
            }
        });
        return this;
    }
}
