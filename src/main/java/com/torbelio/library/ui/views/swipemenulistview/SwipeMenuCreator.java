package com.torbelio.library.ui.views.swipemenulistview;

/** Fills the swipe menu of a row; called once for each row view the list builds. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
