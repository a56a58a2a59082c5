// Stand-in for com.prilerex.androidyoutubeplayer.ui.PlayerUiController (the renamed YouTube player library): the controls over the player.
package com.prilerex.androidyoutubeplayer.ui

interface PlayerUiController {

    /** Shows or hides the controls. */
    fun showUi(show: Boolean?): PlayerUiController
}
