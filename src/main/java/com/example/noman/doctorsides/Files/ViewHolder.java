/*
 * Walks the row's view tree once, when the holder is created, and files each view whose tag is a
 * String into the map for its type under that tag, so a row filler finds views by tag instead of
 * by id.
 */
package com.example.noman.doctorsides.Files;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A list row's views, found by the tag that the row layout gives them (the value of one of the key
 * strings) and kept by their type.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public View view;
    public HashMap<String, TextView> vhTextViews = new HashMap<>();
    public HashMap<String, ImageView> vhImageViews = new HashMap<>();
    public HashMap<String, RatingBar> vhRatingBar = new HashMap<>();
    public HashMap<String, RelativeLayout> vhRelativeLayout = new HashMap<>();

    public ViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        collect(itemView);
    }

    private void collect(View v) {
        // Views without a tag or with a non-String tag are not stored, but their children are
        // still visited.
        if (v.getTag() instanceof String) {
            String key = (String) v.getTag();
            // The type checks stop at the first match, so a tagged TextView subclass lands in
            // vhTextViews, and a tagged ViewGroup other than RelativeLayout is not stored. For a
            // repeated tag of one type, the last view reached depth-first wins.
            if (v instanceof TextView) vhTextViews.put(key, (TextView) v);
            else if (v instanceof ImageView) vhImageViews.put(key, (ImageView) v);
            else if (v instanceof RatingBar) vhRatingBar.put(key, (RatingBar) v);
            else if (v instanceof RelativeLayout) vhRelativeLayout.put(key, (RelativeLayout) v);
        }
        // Recurses into every child, whether tagged or not.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i));
        }
    }
}
