package ma.mk.imusic;

interface IMService {
    void open(in long[] list, int position);
    void play();
    void pause();
    boolean isPlaying();
    String getTrackName();
    int getAudioSessionId();
}
