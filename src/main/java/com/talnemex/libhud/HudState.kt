package com.talnemex.libhud

/**
 * Whether the floating mini player (HUD) is shown.
 */
enum class HudState {
    OPENED,
    CLOSED
}
