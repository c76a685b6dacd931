/*
 * Has a single constant, so STREAM is the only player mode there is.
 */
package syvito.somaligabay;

/**
 * How podcast tracks are played, as chosen in the settings ("player_type").
 */
public enum PlayerType {
    STREAM
}
