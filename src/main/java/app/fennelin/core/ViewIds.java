/*
 * Holds the screens' view ids as Java constants, each a direct copy of the R.id value with the
 * same name, listed alphabetically.
 */
package app.fennelin.core;

import fenrotix.apps.fennelin.R;

/**
 * The view ids the screens look up, equal to R.id.
 */
public final class ViewIds {
    /**
     * Each field reads its R.id entry, so removing or renaming that id in a layout stops this
     * class from compiling. It does not let a stale id pass silently.
     */
    public static final int arabic = R.id.arabic;
    public static final int coin_img = R.id.coin_img;
    public static final int coins = R.id.coins;
    public static final int delete_video = R.id.delete_video;
    public static final int dots_indicator = R.id.dots_indicator;
    public static final int duration_data = R.id.duration_data;
    public static final int enable_again = R.id.enable_again;
    public static final int english = R.id.english;
    public static final int french = R.id.french;
    public static final int indonesia = R.id.indonesia;
    public static final int languages_group = R.id.languages_group;
    public static final int playback_error = R.id.playback_error;
    public static final int portuguese = R.id.portuguese;
    public static final int promote_again = R.id.promote_again;
    public static final int russian = R.id.russian;
    public static final int seen_data = R.id.seen_data;
    public static final int select = R.id.select;
    public static final int spanish = R.id.spanish;
    public static final int time_duration = R.id.time_duration;
    public static final int title = R.id.title;
    public static final int toolbar = R.id.toolbar;
    public static final int view_pager = R.id.view_pager;
    public static final int views_incomplete = R.id.views_incomplete;
}
