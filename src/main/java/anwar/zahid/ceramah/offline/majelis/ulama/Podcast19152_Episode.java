package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Detail screen for one episode of Podcast19152: Podcast19163_Episode's screen, on Podcast19152's
 * playlist, title and cache file.
 */
public class Podcast19152_Episode extends Podcast19163_Episode {
  @Override
  protected String getPodcastName() {
    return "Podcast19152";
  }
  
  @Override
  protected int getTitleResId() {
    return R.string.Podcast19152_activity_title;
  }
  
  @Override
  protected Playlist getCurrentPlaylist() {
    return Podcast19152_PlaylistManager.getCurrentPlaylist();
  }
}
