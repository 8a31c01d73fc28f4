package com.example.noman.doctorsides.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.example.noman.doctorsides.Files.FillAdapter;
import com.example.noman.doctorsides.Files.ViewHolder;

import java.util.List;

/**
 * A list over the caller's own rows (kept by reference, so the caller adds to them and notifies),
 * each shown in the given row layout and filled by the caller's {@link FillAdapter}.
 */
public class RecyclerAdapterWithInterface extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<?> data;
    private final int layout;
    private final FillAdapter fill;

    public RecyclerAdapterWithInterface(Context context, List<?> data, int layout, FillAdapter fill) {
        this.context = context;
        this.data = data;
        this.layout = layout;
        this.fill = fill;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        fill.setonBindRecyclerView(holder, position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public Object getDataItem(int position) {
        return data.get(position);
    }
}
