package com.cynelia.maulidbarzanjimp3offline;

/**
 * How the player takes its tracks; this app streams them.
 */
enum PlayerType {
    STREAM
}
