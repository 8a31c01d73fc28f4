package com.example.noman.doctorsides.Files;

/** A tap on the row at this position of a list. */
public interface clickRecyclerView {

    void clickOnRecycerView(int position);
}
