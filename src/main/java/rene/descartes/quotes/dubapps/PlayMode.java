/*
 * Two play modes: stream from the address, or download into the cache and then play.
 */
package rene.descartes.quotes.dubapps;

/**
 * How an episode is played: streamed from its address, or downloaded into the cache first.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
