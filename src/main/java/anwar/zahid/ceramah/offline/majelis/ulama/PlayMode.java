package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * How Play treats a remote track that is not downloaded yet: stream it, or download it and play
 * the download. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
