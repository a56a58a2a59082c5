// Stand-in for com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu (the renamed YouTube player library): the menu of the player controls.
package com.prilerex.androidyoutubeplayer.ui.menu;

import android.view.MenuItem;
import android.view.View;

public interface YouTubePlayerMenu {

    YouTubePlayerMenu addItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(int itemIndex);

    /** Shows the menu anchored to the view. */
    void show(View anchorView);

    void dismiss();
}
