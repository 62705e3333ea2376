package com.fensaDex;

/**
 * How the screens play their tracks. STREAM plays each track from its source through AudioService.
 */
public enum PlayerType {
    STREAM
}
