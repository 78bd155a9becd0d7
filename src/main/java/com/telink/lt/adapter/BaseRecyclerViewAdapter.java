/*
 * Lets every subclass report row clicks through one optional listener: the base onBindViewHolder
 * installs the click handler, so subclasses must call super when they bind. The listener can be
 * set or replaced at any time, because each click reads the field anew.
 */
package com.telink.lt.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * adapter base: a click on a row reports its position
 */
public abstract class BaseRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * subclasses call super to keep the click listener
     */
    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // getAdapterPosition is read at click time, not the position bound earlier, so
                    // rows that moved report their current index; a row already removed reports
                    // NO_POSITION.
                    mOnItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
