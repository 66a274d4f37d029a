/*
 * Holds view ids for findViewById lookups across the player UI as mutable static ints. The viewA
 * and viewB runs and several named entries are literal values. These find the right views only
 * while the generated resource table assigns the same ids. The entries from close onward read R.id
 * and follow the table.
 */
package app.player.ui;

import com.jalriro.download.R;

public final class ViewIds {
    public static int viewA01 = 2131362659;
    public static int viewA02 = 2131362661;
    public static int viewA03 = 2131362662;
    public static int viewA04 = 2131362663;
    public static int viewA05 = 2131362664;
    public static int viewA06 = 2131362665;
    public static int viewA07 = 2131362666;
    public static int viewA08 = 2131362667;
    public static int viewA09 = 2131362668;
    public static int viewA10 = 2131362669;
    public static int viewA11 = 2131362670;
    public static int viewA12 = 2131362671;
    public static int viewA13 = 2131362672;
    public static int viewA14 = 2131362673;
    public static int viewA15 = 2131362674;
    public static int viewA16 = 2131362675;
    public static int viewA17 = 2131362676;
    public static int viewA18 = 2131362677;
    public static int viewA19 = 2131362678;
    public static int viewA20 = 2131362679;
    public static int viewA21 = 2131362680;
    public static int viewB01 = 2131361889;
    /**
     * Progress bar and indicator container that VolumeGestureListener looks up and shows during a
     * volume drag.
     */
    public static int volumeProgress = 2131361904;
    public static int volumeIndicator = 2131361909;
    /**
     * The brightness pair, used the same way by BrightnessGestureListener.
     */
    public static int brightnessProgress = 2131361939;
    public static int brightnessIndicator = 2131361940;
    public static int viewB06 = 2131361951;
    public static int viewB07 = 2131362035;
    /**
     * TimeRangeView's end-mark button; its label is replaced by the marked time.
     */
    public static int rangeMarkEnd = 2131362081;
    public static int viewB09 = 2131362100;
    public static int viewB10 = 2131362125;
    /**
     * Arrow, indicator and text used by SeekGestureListener. The arrow is rotated 180 degrees for
     * backward drags, and the text shows the signed second offset.
     */
    public static int seekArrow = 2131362171;
    public static int seekIndicator = 2131362172;
    public static int seekText = 2131362173;
    /**
     * TimeRangeView's cancel button, which only hides the panel.
     */
    public static int rangeCancel = 2131362197;
    public static int viewB15 = 2131362221;
    public static int viewB16 = 2131362242;
    public static int viewB17 = 2131362408;
    public static int viewB18 = 2131362453;
    public static int viewB19 = 2131362480;
    public static int viewB20 = 2131362542;
    public static int viewB21 = 2131362543;
    public static int viewB22 = 2131362544;
    /**
     * TimeRangeView's play, start-mark and OK buttons.
     */
    public static int rangePlay = 2131362557;
    public static int rangeMarkStart = 2131362559;
    public static int rangeOk = 2131362569;
    public static int viewB26 = 2131362618;
    /**
     * Looked up in R.id when the class initializes, so renaming one of these ids in the layouts
     * fails compilation here.
     */
    public static int close = R.id.close;
    public static int abRepeat = R.id.abRepeat;
    public static int cast = R.id.cast;
    public static int audioTrack = R.id.audioTrack;
    public static int subtitle = R.id.subtitle;
    public static int playList = R.id.playList;
    public static int pictureInPicture = R.id.pictureInPicture;
    public static int repeatType = R.id.repeatType;
    public static int shuffle = R.id.shuffle;
    public static int speed = R.id.speed;
    public static int scaleType = R.id.scaleType;
    public static int mute = R.id.mute;
    public static int lock = R.id.lock;
    public static int previous = R.id.previous;
    public static int next = R.id.next;
    public static int fullScreen = R.id.fullScreen;
    public static int videoPlayerView = R.id.videoPlayerView;
    public static int zoomLayout = R.id.zoomLayout;
    public static int exoPlayerView = R.id.exoPlayerView;
    public static int controlBar = R.id.controlBar;
    public static int delayText = R.id.delayText;
    public static int minus = R.id.minus;
    public static int plus = R.id.plus;
    public static int cancel = R.id.cancel;
    public static int ok = R.id.ok;
    public static int listView = R.id.listView;
    public static int keyword = R.id.keyword;
}
