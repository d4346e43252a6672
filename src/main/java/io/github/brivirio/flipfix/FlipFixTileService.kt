/*
 * A quick settings tile that shows and toggles the enabled flag kept by CoverState. It refreshes
 * its state when listening starts and after each click.
 */
package io.github.brivirio.flipfix

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class FlipFixTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        refresh()
    }

    override fun onClick() {
        super.onClick()
        val nowOn = !CoverState.isEnabled(this)
        CoverState.setEnabled(this, nowOn)
        if (!nowOn) {
            // Switching off also turns the accessibility service off and
            // closes the cover.
            AccessibilityToggle.set(this, false, "switched off from the tile")
            CoverState.finishCover()
        }
        refresh()
    }

    private fun refresh() {
        // qsTile can be null, and then nothing is updated.
        val tile = qsTile ?: return
        // The flag is read back after a click, so the tile reflects what CoverState now holds.
        val enabled = CoverState.isEnabled(this)
        tile.state = if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.subtitle = if (enabled) "On" else "Off"
        tile.updateTile()
    }
}
