package com.example.noman.doctorsides.Files;

import android.support.v7.widget.RecyclerView;

/** Fills one row of a RecyclerAdapterWithInterface list; the holder is a {@link ViewHolder}. */
public interface FillAdapter {

    void setonBindRecyclerView(RecyclerView.ViewHolder holder, int position);
}
