package com.bellarix.dangdutevie;

/**
 * How the audio service plays its tracks. The screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
