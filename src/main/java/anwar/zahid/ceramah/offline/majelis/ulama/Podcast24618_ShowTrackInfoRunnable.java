/*
 * A Runnable that replaces dialog 3 with dialog 2 on Podcast24618, showing only the AudioItem's
 * title and description. It blanks artist, album, year and Shoutcast, and clears infoTask and
 * pendingTrack.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast24618_ShowTrackInfoRunnable
        implements Runnable {
    final Podcast24618 outer;
    final AudioItem item;

    Podcast24618_ShowTrackInfoRunnable(Podcast24618 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrack = null;
        // The scroll is reset to 0 so the text opens at its start.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
