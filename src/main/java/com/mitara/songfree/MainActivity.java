/*
 * Main screen of the music player: it binds the toolbar, drawer, bottom tabs, floating search bar,
 * sliding player panel and ad slots, then keeps them in step with the playback services through
 * broadcasts. onCreate wires the views in a fixed order, because later steps such as selectTab and
 * refreshTheme read fields that earlier steps assign. The services report the current track, play
 * state, time and buffer through actionReceiver. The activity sends control actions back by
 * sending broadcasts of its own. Shared settings in ApiEndpoints carry repeat, shuffle, theme,
 * premium, ad mode and visibility between this screen and the services. Detail fragments are
 * pushed over the pager on a back stack, and the drawer is locked while one is shown.
 */
package com.mitara.songfree;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.AppBarLayout;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.mitara.songfree.model.MyPlayListObject;
import com.mitara.songfree.model.PlaylistObject;
import com.mitara.songfree.model.VideoObject;
import com.mitara.songfree.player.PlayerService;
import com.mitara.songfree.player.ServiceFloating;
import com.mitara.songfree.ui.BaseAppCompatActivity2;
import com.mitara.songfree.ui.ThemeActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.AboutAdapter;
import androidx.appcompat.app.AlertDialog;
import unnamed.AppUtils;
import unnamed.ApiEndpoints;
import unnamed.AdRequestFactory;
import unnamed.BackgroundTask;
import androidx.core.content.ContextCompat;
import unnamed.ColorTheme;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.FavoriteChecker;
import unnamed.FavoriteFragment;
import androidx.fragment.app.FragmentTransaction;
import unnamed.HistoryFragment;
import unnamed.HostCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import unnamed.InfoDialogFragment;
import unnamed.MainPagerAdapter;
import unnamed.MoreFragment;
import unnamed.MyPlaylistDetailFragment;
import unnamed.PlaylistDetailFragment;
import unnamed.PlaylistDialogFragment;
import unnamed.PlaylistHelper;
import unnamed.SearchFragment;
import unnamed.SettingsAdapter;
import unnamed.SuggestionAdapter;
import unnamed.SuggestionItem;
import unnamed.SuggestionSearcher;
import unnamed.TimeFormatter;
import unnamed.TopMusicFragment;
import unnamed.UpdateDialogFragment;

/**
 * Acts as the click handler for the bottom tabs and player buttons, as the listener for the player
 * seek bar, and as the HostCallback given to each detail fragment it opens.
 */
public class MainActivity extends BaseAppCompatActivity2 implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, HostCallback {

    /**
     * Tab indices must match the order in which setupViewPager adds fragments to the adapter: top
     * music at 0, search at 1, more at 2. currentTab holds one of them and drives back handling
     * and icon tinting.
     */
    public int tabPodcast = 0;
    public int tabSearch = 1;
    public int tabMore = 2;
    public int currentTab = tabPodcast;

    public Activity activity;
    public Toolbar toolbar;
    public ApiEndpoints settings;
    public ColorTheme theme;

    public LinearLayout podcastTab;
    public LinearLayout searchTab;
    public LinearLayout moreTab;
    public View bottomMenuView;
    public AppBarLayout appBarLayout;

    public ImageView podcastIcon;
    public ImageView searchIcon;
    public ImageView moreIcon;

    public TextView podcastText;
    public TextView searchText;
    public TextView moreText;

    public PlaylistDetailFragment playlistFragment;
    public HistoryFragment historyFragment;
    public FavoriteFragment favoriteFragment;
    public MyPlaylistDetailFragment myPlaylistFragment;

    public ViewPager viewPager;
    public TopMusicFragment topMusicFragment;
    public SearchFragment searchFragment;
    public MoreFragment moreFragment;

    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public View navHeader;
    public SettingsAdapter settingsAdapter;
    public AboutAdapter aboutAdapter;

    public View floatingSearchView;
    public View dimBackground;
    public ColorDrawable dimDrawable;

    public View facebookAdsLayout;
    public View admobAdsLayout;
    public AdView facebookBannerAd;
    public com.google.android.gms.ads.AdView admobBannerAd;
    public InterstitialAd facebookInterstitial;
    public com.google.android.gms.ads.InterstitialAd admobInterstitial;

    /**
     * Built once in createLoadingDialog and shown while an interstitial loads. Every ad callback
     * path dismisses it through dismissLoadingDialog.
     */
    public AlertDialog loadingDialog;
    public BackgroundTask backgroundTask;
    /**
     * Mirrors the search box text. onTextChanged rewrites it on every edit, and the clear buttons
     * and suggestion taps reset it. The focus listener and back handling read it to decide whether
     * the bar may collapse.
     */
    public String searchQuery = "";
    /**
     * Set to true by performSearch, so the onTextChanged fired by its own setText does not start a
     * new suggestion lookup. Gaining focus resets it, so typing brings suggestions back.
     */
    public boolean searching;

    public InputMethodManager inputMethodManager;
    public FavoriteChecker favoriteChecker;

    public ImageView repeatButton;
    public ImageView backButton;
    public ImageView playPauseButton;
    public ImageView nextButton;
    public ImageView shuffleButton;
    public ImageView headerPlayButton;

    public ImageView addFavoriteButton;
    public View playHeaderLayout;
    public View playerView;
    public View playlistPlayerView;
    public View leftLayout;
    public SeekBar seekBar;
    public TextView currentTimeText;
    public TextView totalTimeText;
    public TextView nameText;
    public TextView artistText;
    public TextView playerTrackName;
    public TextView playerArtistName;
    public ProgressBar playProgressBar;
    public ProgressBar headerProgressBar;

    public CircleImageView coverImage;
    public ImageView slidingCoverImage;
    public Animation coverRotateAnimation;
    public View circleCoverView;
    public ImageView backgroundImage;


    public EditText searchEditText;
    public ImageView leftActionButton;
    public ImageView clearButton;
    public RecyclerView suggestionsList;
    public SuggestionAdapter suggestionAdapter;

    public SlidingUpPanelLayout slidingLayout;
    public LinearLayout slidingHeader;

    /**
     * One receiver handles every action added in registerActionReceivers and dispatches on the
     * action string. Player updates arrive here from the services, as do requests from fragments
     * to open detail screens.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The checks run in order and the first matching branch wins. Some branches call
            // equals on the action itself and others on the literal.
            String action = intent.getAction();
            if (action.equals("action.playmp3.tubefree.INTENT_CHANGE_COLOR_STYLE")) {
                refreshTheme();
            } else if (action.equals("action.playmp3.tubefree.INTENT_SHOW_ADS_BACK_PLAYER")) {
                // Shows an interstitial only on the first play after install. The launch counter
                // is checked and bumped inside showInterstitialOnFirstPlay.
                showInterstitialOnFirstPlay();
            } else if ("action.playmp3.tubefree.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                // Hides both banner slots and destroys the Facebook banner, used when a broadcast
                // reports that playback has started.
                hideAds();
            } else if ("action.playmp3.tubefree.INTENT_SHOW_DIALOG_ADD_PLAYLIST".equals(action)) {
                // The video travels as a Parcelable extra under "videoObject" and is handed
                // straight to the add-to-playlist dialog helper.
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                PlaylistHelper.showAddToPlaylistDialog(context, videoObject);
            } else if (action.equals("INTENT_GET_DETAIL_FOR_PLAYLIST_BY_ID")) {
                PlaylistObject playlistObject = intent.getParcelableExtra("playlistObject");
                openPlaylistFragment(playlistObject);
            } else if (action.equals("INTENT_SHOW_HISTORY_FRAGMENT")) {
                openHistoryFragment();
            } else if (action.equals("INTENT_SHOW_FAVORITE_FRAGMENT")) {
                openFavoriteFragment();
            } else if (action.equals("INTENT_GET_DETAIL_OF_PLAYLIST_VIDEO")) {
                MyPlayListObject myPlayListObject = intent.getParcelableExtra("playlistObject");
                openMyPlaylistFragment(myPlayListObject);
            } else if (action.equals("action.playmp3.tubefree.ACTION_FORCE")) {
                // finish alone would leave the process alive. System.exit(0) ends it entirely,
                // including any services running in the same process.
                finish();
                System.exit(0);
            } else if ("action.playmp3.tubefree.buffer.update".equals(action)) {
                int percent = intent.getIntExtra("percent", 0);
                updateBufferProgress(percent);
            } else if ("action.playmp3.tubefree.INTENT_VIDEO_PLAYER_TIMER_UPDATE".equals(action)) {
                int currentTime = intent.getIntExtra("KEY_CURRENT_TIME", 0);
                int totalTime = intent.getIntExtra("KEY_TOTAL_TIME", 0);
                // Order matters here: setMax before setProgress. A progress value above the old
                // maximum would otherwise be cut back to it.
                seekBar.setMax(totalTime);
                totalLength = totalTime;
                currentTimeText.setText(TimeFormatter.format(currentTime));
                totalTimeText.setText(TimeFormatter.format(totalTime));
                seekBar.setProgress(currentTime);
            } else if ("action.playmp3.tubefree.INTENT_CHANGE_STATE_VIDEO_UPDATE_PLAY_BUTTON".equals(action)) {
                boolean playing = intent.getBooleanExtra("KEY_PLAYING", false);
                updatePlayButton(playing);
            } else if ("action.playmp3.tubefree.INTENT_CURRENT_VIDEO_PLAYING".equals(action)) {
                currentVideo = intent.getParcelableExtra("videoObject");
                // An empty id is treated as "nothing is playing". Title, icons and covers are
                // refreshed only for a real track.
                if (!TextUtils.isEmpty(currentVideo.getId())) {
                    Log.e("MainActivity", "onReceive()---> : INTENT_CURRENT_VIDEO_PLAYING");
                    setPlayerInfo(currentVideo.getTitle(), currentVideo.getUser());
                    updateShuffleRepeatIcons();
                    loadCoverImages(currentVideo.getImage());
                    loadCoverBitmap(currentVideo.getImage());
                    // Shows the mini player by collapsing the panel, unless the user already has
                    // it expanded.
                    if (!panelExpanded) {
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                    // An empty playing title clears the playing list and hides the panel. This
                    // runs after the collapse above, so HIDDEN is the final state.
                    if (TextUtils.isEmpty(settings.getPlayingTitle())) {
                        settings.setPlayingList(new ArrayList<VideoObject>());
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    }
                }
            } else if ("action.playmp3.tubefree.INTENT_STOP_VIDEO_PLAYING_AND_HIDE_SLIDING".equals(action)) {
                // Sent when playback stops for good. The whole panel is hidden, not only
                // collapsed.
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            } else if ("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY".equals(action)) {
                // Replaces the shared queue with the list from the tapped item. It is also stored
                // in settings and later passed to the playlist dialog.
                videoList = intent.getParcelableArrayListExtra("videoLists");
                settings.setPlayingList(videoList);
            } else if ("action.playmp3.tubefree.ACTION_REFRESH_FAVORITE".equals(action)) {
                updateFavoriteIcon();
            } else if (intent.getAction().equals("action.playmp3.tubefree.send.pause.close")) {
                finish();
            }
        }
    };


    /**
     * Current play queue as last received from an item-click broadcast. It starts empty, so
     * showPlaylistDialog before any play passes an empty list.
     */
    public ArrayList<VideoObject> videoList = new ArrayList<>();


    /**
     * Raw update descriptor from the launching intent's "strVersionApp" extra. checkForUpdates
     * reads its first ';'-separated field.
     */
    public String versionFromIntent = "";

    /**
     * Setup order is significant. Views must be bound before setupSearchBar, setupViewPager and
     * refreshTheme touch them. refreshTheme comes after setupBannerAds because it paints the ad
     * layouts that method looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Preferences and config wrapper read throughout the class for theme, premium state, ad
        // mode, shuffle, repeat and visibility.
        settings = new ApiEndpoints(this);
        favoriteChecker = new FavoriteChecker(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar hamburger icon to the drawer. The two overrides only call
        // super and add no behaviour.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState aligns the hamburger icon with the drawer's current open or closed state after
        // the toggle is attached.
        drawerToggle.syncState();

        activity = this;
        theme = settings.getColorTheme();
        // The visibility flag is set to true here and in onResume, and false in onPause,
        // onDestroy, the host callbacks and the rate dialog's Exit.
        settings.setAppVisible(true);
        AppUtils.initApp(this);
        // Storage permission is asked for at startup when missing. The result is not checked in
        // this class.
        if (!AppUtils.hasStoragePermission(this)) {
            AppUtils.requestStoragePermission(this);
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        AdSettings.addTestDevice("TEST_DEVICE_HASH");

        // Bottom menu and app bar first, then the player views and sliding panel. setupSearchBar
        // and setupViewPager rely on these fields already being set.
        bindBottomMenu();
        bindAppBar();
        bindPlayerViews();
        bindSlidingPanel();

        // Must run before setupViewPager. selectTab, called from there, toggles
        // floatingSearchView, which this method assigns.
        setupSearchBar();
        setupSettingsPanel();
        setupViewPager();
        createLoadingDialog();

        // A non-premium launch starts loading an interstitial chosen by getInterstitialConfig,
        // behind the loading dialog.
        showInterstitialIfNeeded();
        setupBannerAds();
        // Registered once here and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        registerActionReceivers();

        // Runs after every view, the nav header and both ad layouts are bound. Each of those is
        // dereferenced without a null check.
        refreshTheme();

        // On Android 6.0 and later, the floating and player services start only once overlay
        // permission is held. Otherwise the system overlay settings screen opens, and
        // onActivityResult with request 1234 finishes the job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), 1234);
            } else {
                startService(new Intent(MainActivity.this, ServiceFloating.class));
                startPlayerService();
            }
        } else {
            startService(new Intent(MainActivity.this, ServiceFloating.class));
            startPlayerService();
        }

        // The extras bundle may be missing, and getString may return null. checkForUpdates guards
        // with TextUtils.isEmpty, so both cases simply skip the dialog.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            versionFromIntent = bundle.getString("strVersionApp");
        }
        checkForUpdates();
    }

    /**
     * Collects every action the activity listens for. The player, ads and fragments all
     * communicate with this screen through these broadcasts.
     */
    private void registerActionReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.playmp3.tubefree.INTENT_CHANGE_COLOR_STYLE");
        filter.addAction("action.playmp3.tubefree.INTENT_SHOW_ADS_BACK_PLAYER");
        filter.addAction("action.playmp3.tubefree.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        filter.addAction("action.playmp3.tubefree.INTENT_STOP_VIDEO_PLAYING_AND_HIDE_SLIDING");
        filter.addAction("action.playmp3.tubefree.item.INTENT_ITEM_VIDEO_CLICKED_PLAY");
        filter.addAction("action.playmp3.tubefree.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
        filter.addAction("action.playmp3.tubefree.ACTION_FORCE");

        filter.addAction("INTENT_GET_DETAIL_FOR_PLAYLIST_BY_ID");
        filter.addAction("INTENT_SHOW_HISTORY_FRAGMENT");
        filter.addAction("INTENT_SHOW_FAVORITE_FRAGMENT");
        filter.addAction("INTENT_GET_DETAIL_OF_PLAYLIST_VIDEO");
        filter.addAction("action.playmp3.tubefree.ACTION_REFRESH_FAVORITE");
        filter.addAction("action.playmp3.tubefree.send.pause.close");

        filter.addAction("action.playmp3.tubefree.buffer.update");
        filter.addAction("action.playmp3.tubefree.update.seekbar");
        filter.addAction("action.playmp3.tubefree.ready.play");
        filter.addAction("action.playmp3.tubefree.reload.control");
        filter.addAction("action.playmp3.tubefree.update.content.view");
        filter.addAction("action.playmp3.tubefree.INTENT_SHOW_ADS_DOWNLOAD");
        filter.addAction("action.playmp3.tubefree.INTENT_SHOW_ADS_PLAYER");

        filter.addAction("action.playmp3.tubefree.INTENT_CURRENT_VIDEO_PLAYING");
        filter.addAction("action.playmp3.tubefree.INTENT_CHANGE_STATE_VIDEO_UPDATE_PLAY_BUTTON");
        filter.addAction("action.playmp3.tubefree.INTENT_VIDEO_PLAYER_TIMER_UPDATE");

        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it. Older versions require senders to hold AppUtils.BROADCAST_PERMISSION instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, AppUtils.BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Posts to the UI thread and shows a non-cancelable update dialog when the first ';'-separated
     * field of versionFromIntent is a non-zero integer.
     */
    public final void checkForUpdates() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Worked cases: "2;x" parses 2 and shows the dialog. "0;x" parses 0 and does
                // nothing. A non-numeric first field throws NumberFormatException, which the catch
                // prints and ignores.
                if (!TextUtils.isEmpty(versionFromIntent)) {
                    try {
                        if (Integer.parseInt(versionFromIntent.split(";")[0]) != 0) {
                            UpdateDialogFragment newFragment = new UpdateDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("strVersionApp", versionFromIntent);
                            newFragment.setArguments(args);
                            // A non-cancelable dialog cannot be dismissed with back or an outside
                            // tap. The full descriptor is passed on so the dialog can read the
                            // remaining fields.
                            newFragment.setCancelable(false);
                            newFragment.show(getSupportFragmentManager(), "dialogupdates");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public final void bindAppBar() {
        appBarLayout = findViewById(R.id.appBarLayout);
    }

    /**
     * Each tab layout routes to onClick, which maps its id to selectTab. Icons and labels are kept
     * for tinting by updateBottomIcons and applyTextColors.
     */
    public final void bindBottomMenu() {
        bottomMenuView = findViewById(R.id.main_menu_bottom);

        podcastTab = findViewById(R.id.ll_bottom_podcast);
        podcastTab.setOnClickListener(this);
        searchTab = findViewById(R.id.ll_bottom_search);
        searchTab.setOnClickListener(this);
        moreTab = findViewById(R.id.ll_bottom_more);
        moreTab.setOnClickListener(this);

        podcastIcon = findViewById(R.id.ic_bottom_podcast);
        searchIcon = findViewById(R.id.ic_bottom_search);
        moreIcon = findViewById(R.id.ic_bottom_more);

        podcastText = findViewById(R.id.txt_bottom_podcast);
        searchText = findViewById(R.id.txt_bottom_search);
        moreText = findViewById(R.id.txt_bottom_more);
    }

    /**
     * Reads shuffle and repeat from settings and paints the two buttons. Active states use the
     * theme accent, and inactive ones use a fixed grey.
     */
    public final void updateShuffleRepeatIcons() {
        ColorTheme theme = settings.getColorTheme();
        if (settings.isShuffle()) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_selected);
            shuffleButton.setColorFilter(theme.getAccentColor());
        } else {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
            shuffleButton.setColorFilter(Color.parseColor("#A9A9A9"));
        }

        // Repeat mode 2 shows ic_repeat_selected, and mode 1 shows ic_repeat_selected_one. Any
        // other value, including 0, falls to the grey ic_repeat.
        if (settings.getRepeatMode() == 2) {
            repeatButton.setImageResource(R.drawable.ic_repeat_selected);
            repeatButton.setColorFilter(theme.getAccentColor());
        } else if (settings.getRepeatMode() == 1) {
            repeatButton.setImageResource(R.drawable.ic_repeat_selected_one);
            repeatButton.setColorFilter(theme.getAccentColor());
        } else {
            repeatButton.setImageResource(R.drawable.ic_repeat);
            repeatButton.setColorFilter(Color.parseColor("#A9A9A9"));
        }
    }

    /**
     * A non-cancelable dialog, so back cannot dismiss it while an ad loads. It closes only through
     * dismissLoadingDialog from an ad callback.
     */
    public final void createLoadingDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(view);
        loadingDialog = builder.create();
        // A transparent window background leaves only the inflated loading view visible, without
        // the default dialog frame.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shrinks the floating search bar back to the collapsed position by animating its left margin
     * to the action-bar size over 300 ms. It also fades the dim layer from alpha 150 to 0.
     */
    public final void collapseSearchBar() {
        int defaultActionBarSize = getResources().getDimensionPixelOffset(R.dimen.actionbar_default_size);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingSearchView.getLayoutParams();
        // Starts from the current margin, so a collapse that interrupts a reveal continues
        // smoothly from wherever that animation had reached.
        ValueAnimator leftMarginAnimator = ValueAnimator.ofInt(params.leftMargin, defaultActionBarSize);
        leftMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (Integer) animation.getAnimatedValue();
                floatingSearchView.requestLayout();
            }
        });
        // The left back arrow is hidden at the start of the animation, so it never overlaps the
        // toolbar area the bar moves back into.
        leftMarginAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                leftActionButton.setVisibility(View.GONE);
            }
        });
        leftMarginAnimator.setDuration(300L);
        leftMarginAnimator.start();

        animateDimBackground(150, 0, null);
    }

    /**
     * Wires the search box: focus opens or collapses the bar, typing fetches suggestions, the IME
     * action runs a search, and two buttons clear the query. Listeners that use searchFragment
     * only run after setupViewPager has assigned it.
     */
    public final void setupSearchBar() {
        floatingSearchView = findViewById(R.id.floating_search_view);
        dimBackground = findViewById(R.id.dim_background);
        dimDrawable = new ColorDrawable(Color.BLACK);
        dimDrawable.setAlpha(0);
        dimBackground.setBackground(dimDrawable);

        searchEditText = findViewById(R.id.search_bar_text);
        // On focus loss the bar collapses only when the query is empty, so a finished search keeps
        // the expanded bar and its text.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Resetting searching here lets typing after a completed search fetch suggestions
                // again.
                if (hasFocus) {
                    searching = false;
                    revealFloatingSearch();
                } else {
                    if (TextUtils.isEmpty(searchQuery)) {
                        collapseSearchBar();
                    }
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // searchQuery is updated on every change, even programmatic ones. Suggestions are
                // fetched only while the box has focus and no search is in progress.
                searchQuery = s.toString();
                if (searchEditText.hasFocus() && !searching) {
                    if (TextUtils.isEmpty(searchQuery)) {
                        clearButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    loadSuggestions(searchQuery);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Any editor action runs the search, or warns on an empty query. Returning true consumes
        // the action, so the keyboard's default handling does not run.
        searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    performSearch(searchQuery);
                } else {
                    Toast.makeText(activity, "Please enter a keyword to search!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        leftActionButton = findViewById(R.id.left_action);
        clearButton = findViewById(R.id.clear_btn);
        clearButton.setVisibility(View.GONE);

        // The back arrow abandons the search completely. It clears text and results, drops focus
        // and collapses the bar.
        leftActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchQuery = "";
                searchEditText.setText("");
                searchEditText.clearFocus();
                searchFragment.clearSearch();
                collapseSearchBar();
                clearButton.setVisibility(View.GONE);
            }
        });
        // The clear button wipes the query and results but keeps focus and the expanded bar, so
        // the user can type a new query at once.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchQuery = "";
                searchFragment.clearSearch();
                searchEditText.setText("");
                searchEditText.requestFocus();
                revealFloatingSearch();
            }
        });

        // Starts the bar collapsed. With a zero starting dim alpha the first fade-out is
        // invisible.
        collapseSearchBar();

        suggestionAdapter = new SuggestionAdapter(this);
        suggestionsList = findViewById(R.id.suggestions_list);
        suggestionsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        suggestionsList.setLayoutManager(layoutManager);
        suggestionsList.setAdapter(suggestionAdapter);
        // Tapping a suggestion takes its query string from the adapter item at that position and
        // runs a full search with it.
        suggestionAdapter.setOnItemClickListener(new SuggestionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                searchQuery = suggestionAdapter.getItems().get(position).getQuery();
                performSearch(searchQuery);
            }
        });
    }

    /**
     * Fills the drawer with the app version, a settings list and an about list. Each tap in either
     * list ends by closing the drawer.
     */
    public final void setupSettingsPanel() {
        navHeader = findViewById(R.id.view_nav_header);
        // refreshTheme, called later in onCreate, repaints this header with the accent colour,
        // which replaces the header colour set here.
        navHeader.setBackgroundColor(theme.getHeaderColor());
        TextView txtVersion = navHeader.findViewById(R.id.txt_version_app);
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtVersion.setText("Version " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        RecyclerView settingItems = findViewById(R.id.recycler_view_setting);
        settingItems.setHasFixedSize(true);
        settingItems.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        settingItems.setLayoutManager(layoutManager);
        settingsAdapter = new SettingsAdapter(this);
        settingItems.setAdapter(settingsAdapter);
        // Position 0 opens the theme screen, 1 shares the app and 2 shows the info dialog. Other
        // positions only close the drawer.
        settingsAdapter.setOnItemClickListener(new SettingsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                switch (position) {
                    case 0: {
                        Intent intent = new Intent(activity, ThemeActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        AppUtils.shareApp(activity);
                        break;
                    }
                    case 2:
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        InfoDialogFragment newFragment = new InfoDialogFragment();
                        newFragment.show(fragmentTransaction, "dialog");
                        break;
                }
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        RecyclerView aboutItems = findViewById(R.id.recycler_view_about);
        aboutItems.setHasFixedSize(true);
        aboutItems.setNestedScrollingEnabled(false);
        LinearLayoutManager aboutLayoutManager = new LinearLayoutManager(this);
        aboutItems.setLayoutManager(aboutLayoutManager);
        aboutAdapter = new AboutAdapter(this);
        aboutItems.setAdapter(aboutAdapter);
        // Positions 0 and 1 both target the app's store page, through openStoreUrl and openUrl.
        // Position 3 opens the developer page by the configured developer id, and 4 shows the
        // about dialog.
        aboutAdapter.setOnItemClickListener(new AboutAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                switch (position) {
                    case 0:
                        AppUtils.openStoreUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        break;
                    case 1:
                        AppUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        break;
                    case 2:
                        AppUtils.sendFeedback(activity);
                        break;
                    case 3:
                        AppUtils.openStoreUrl(activity, "https://play.google.com/store/apps/developer?id=" + settings.getDeveloperId());
                        break;
                    case 4:
                        showAboutDialog();
                        break;
                }
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Builds the three-page pager. The fragment and title lists must stay in the same order as the
     * tab indices.
     */
    public final void setupViewPager() {
        viewPager = findViewById(R.id.viewpager);
        final MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());

        List<Fragment> fragmentList = new ArrayList<>();
        topMusicFragment = new TopMusicFragment();
        searchFragment = new SearchFragment();
        moreFragment = new MoreFragment();
        fragmentList.add(topMusicFragment);
        fragmentList.add(searchFragment);
        fragmentList.add(moreFragment);
        List<String> titleList = new ArrayList<>();
        titleList.add("Top Music");
        titleList.add("Search");
        titleList.add("More");

        // setData pairs each fragment with the title at the same index. getPageTitle feeds the
        // activity title on page changes.
        adapter.setData(fragmentList, titleList);
        viewPager.setAdapter(adapter);
        // Opens on the first page and applies its tab styling at once, because onPageSelected does
        // not fire for the initial page.
        viewPager.setCurrentItem(tabPodcast);
        // The offscreen limit equals the page count, so all three fragments stay alive and search
        // results survive switching tabs.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        selectTab(tabPodcast);
        // Swipes go through selectTab. Its own setCurrentItem targets the page that is already
        // current, so re-entering it does not loop.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                setTitle(adapter.getPageTitle(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
    }

    /**
     * Shows an AdMob interstitial as soon as it loads and clears the loading dialog on success or
     * failure. Closing it does nothing further.
     */
    public final void loadAdmobInterstitial() {
        showLoadingDialog();
        // Initialization is requested on every call with an empty completion listener. The load
        // below does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Any earlier interstitial is dropped before a new one with the configured unit id is
        // created, so each call loads a fresh ad.
        if (admobInterstitial != null) {
            admobInterstitial = null;
        }
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(activity);
        admobInterstitial.setAdUnitId(getString(R.string.admob_unitid_intertistial));
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                dismissLoadingDialog();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                dismissLoadingDialog();
                admobInterstitial.show();
            }
        });
        admobInterstitial.loadAd(AdRequestFactory.createAdRequest());
    }

    /**
     * Same as loadAdmobInterstitial, but it hides the floating player before showing the ad and
     * asks for it back when the ad closes.
     */
    public final void loadAdmobInterstitialWithBroadcast() {
        showLoadingDialog();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        if (admobInterstitial != null) {
            admobInterstitial = null;
        }
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(activity);
        admobInterstitial.setAdUnitId(getString(R.string.admob_unitid_intertistial));
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Restores the floating window after the ad closes, pairing with the hide
                // broadcast sent on load.
                sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                dismissLoadingDialog();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                dismissLoadingDialog();
                // The floating window is hidden only when an ad will actually show. A failed load
                // sends neither broadcast, so the window is left untouched.
                sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                admobInterstitial.show();
            }
        });
        admobInterstitial.loadAd(AdRequestFactory.createAdRequest());
    }

    /**
     * Chooses the launch interstitial network from getInterstitialConfig: 0 is StartApp, 1
     * Facebook, 2 AdMob. Any other value shows nothing, and the loading dialog stays hidden.
     */
    public final void showInterstitialByConfig() {
        if (settings.getInterstitialConfig() == 0) {
            showLoadingDialog();
            loadStartAppAd();
        } else if (settings.getInterstitialConfig() == 1) {
            showLoadingDialog();
            loadFacebookInterstitial();
        } else if (settings.getInterstitialConfig() == 2) {
            showLoadingDialog();
            loadAdmobInterstitial();
        }
    }

    /**
     * The play-time counterpart, keyed on getInterstitialType. It uses the variants that hide and
     * restore the floating player around the ad, except StartApp, which has no such variant.
     */
    public final void showInterstitialByType() {
        if (settings.getInterstitialType() == 0) {
            showLoadingDialog();
            loadStartAppAd();
        } else if (settings.getInterstitialType() == 1) {
            showLoadingDialog();
            loadFacebookInterstitialWithFloating();
        } else if (settings.getInterstitialType() == 2) {
            showLoadingDialog();
            loadAdmobInterstitialWithBroadcast();
        }
    }

    /**
     * Loads and shows a Facebook interstitial with all assets cached. A load error destroys it and
     * falls back to StartApp, leaving the loading dialog up until StartApp reports back.
     */
    public final void loadFacebookInterstitial() {
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
        }
        facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, settings.getFacebookInterstitialId());
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // No dismiss here: loadStartAppAd closes the loading dialog on display,
                // non-display or failure, so it stays up across the fallback.
                facebookInterstitial.destroy();
                loadStartAppAd();
            }

            // The ad is shown straight from the load callback, so the user sees it as soon as it
            // is ready.
            @Override
            public void onAdLoaded(Ad ad) {
                dismissLoadingDialog();
                InterstitialAd.InterstitialShowAdConfig config =
                        facebookInterstitial.buildShowAdConfig().build();
                facebookInterstitial.show(config);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        // Cache flags are passed with the listener in one load config. The listener exists only
        // through this config.
        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = facebookInterstitial.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .withCacheFlags(CacheFlag.ALL)
                .build();
        facebookInterstitial.loadAd(loadAdConfig);
    }

    /**
     * Play-time Facebook variant. It brackets the ad with hide and show broadcasts for the
     * floating player, and on error it only cleans up, with no fallback network.
     */
    public final void loadFacebookInterstitialWithFloating() {
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
        }
        facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, settings.getFacebookInterstitialId());
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
            }

            // Error path: the ad is destroyed and the dialog dismissed, and no show-floating
            // broadcast is needed because the window was never hidden.
            @Override
            public void onError(Ad ad, AdError adError) {
                facebookInterstitial.destroy();
                dismissLoadingDialog();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                dismissLoadingDialog();
                sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                InterstitialAd.InterstitialShowAdConfig config =
                        facebookInterstitial.buildShowAdConfig().build();
                facebookInterstitial.show(config);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = facebookInterstitial.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .withCacheFlags(CacheFlag.ALL)
                .build();
        facebookInterstitial.loadAd(loadAdConfig);
    }

    /**
     * Loads a StartApp interstitial and shows it once received. Each outcome closes the loading
     * dialog: displayed, not displayed or failed to receive.
     */
    public final void loadStartAppAd() {
        // The SDK is initialized on every call with the app id from resources. Automatic
        // interstitials and the splash screen are switched off, so ads appear only through this
        // method.
        StartAppSDK.init(this, getString(R.string.startapp_app_id), false);
        StartAppAd.disableAutoInterstitial();
        StartAppAd.disableSplash();

        final StartAppAd startAppAd = new StartAppAd(this);
        // Loading and showing are chained, so showAd runs only after onReceiveAd confirms an ad is
        // available.
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {

                    }

                    @Override
                    public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {

                    }

                    @Override
                    public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Sizes the circular cover from the measured player area and restarts its endless rotation.
     * Until coverWidth and coverHeight are measured, the image_cover_player dimension is used.
     */
    public final void updateCoverLayout() {
        int coverSize = getResources().getDimensionPixelSize(R.dimen.image_cover_player);
        // Example: a 1000×1600 area on a phone takes the smaller side, so 1000 × 4.2 / 5 = 840 px.
        // A tablet gives 1000 × 2.5 / 4 = 625 px. A square area matches neither branch and keeps
        // the dimension default.
        if (coverWidth > 0 && coverHeight > 0) {
            if(coverWidth > coverHeight){
                if(!AppUtils.isTablet(activity)){
                    coverSize = (int) (coverHeight * 4.2d/ 5d);
                }else{
                    coverSize = (int) (coverHeight * 2.5d/ 4d);
                }
            } else if(coverWidth < coverHeight){
                if(!AppUtils.isTablet(activity)){
                    coverSize = (int) (coverWidth * 4.2d / 5d);
                }else{
                    coverSize = (int) (coverWidth * 2.5d/ 4d);
                }
            }
        }

        // Fresh square layout params, centred in the parent, replace whatever the XML gave the
        // circle container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(coverSize, coverSize);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        circleCoverView.setLayoutParams(params);

        // The animation is reloaded and restarted each time the layout is recomputed.
        coverRotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate_infinte);
        coverImage.startAnimation(coverRotateAnimation);
    }

    /**
     * Size of the view_circle_root area in pixels. Both stay 0 until the post in bindPlayerViews
     * runs after the first layout pass.
     */
    public float coverHeight = 0;
    public float coverWidth = 0;

    /**
     * Back works through layers: floating window, then the expanded panel, then a detail fragment,
     * then the drawer, then a search in progress. Only after those does it reach the home,
     * notification-close or rate-dialog step. super is never called, so back alone never finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        // A positive floating state sends that state to the floating service with
        // INTENT_FLOAT_SHOW and ends back handling there.
        if (settings.getFloatingState() > 0) {
            Intent intent = new Intent("action.playmp3.tubefree.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getFloatingState());
            sendBroadcast(intent);
        } else {
            // An expanded or anchored player panel just collapses to the mini player.
            if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                // At most one detail fragment is popped per press. The drawer is unlocked again
                // inside closeCurrentFragment.
                if (playlistFragment != null && playlistFragment.isVisible()) {
                    closeCurrentFragment();
                } else if (favoriteFragment != null && favoriteFragment.isVisible()) {
                    closeCurrentFragment();
                } else if (historyFragment != null && historyFragment.isVisible()) {
                    closeCurrentFragment();
                } else if (myPlaylistFragment != null && myPlaylistFragment.isVisible()) {
                    closeCurrentFragment();
                } else {
                    // Each tab closes an open drawer first. Premium users with an open count above
                    // zero go to the home screen, and those at zero trigger
                    // ACTION_NOTIFICATION_CLOSE. Others get the rate dialog.
                    if (currentTab == tabPodcast) {
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            // The home intent with NEW_TASK sends the app to the background
                            // without finishing this activity.
                            if (settings.isPremium()) {
                                if (settings.getAppOpenCount() > 0) {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_NOTIFICATION_CLOSE"));
                                }
                            } else {
                                showRateDialog();
                            }
                        }
                    } else if (currentTab == tabSearch) {
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            // On the search tab, back first clears an active or focused search.
                            // Only a second press with an empty query reaches the exit logic.
                            if (searchEditText.isFocused() || !TextUtils.isEmpty(searchQuery)) {
                                searchQuery = "";
                                searchEditText.setText("");
                                searchEditText.clearFocus();
                                collapseSearchBar();
                                clearButton.setVisibility(View.GONE);
                                searchFragment.clearSearch();
                            } else {
                                if (settings.isPremium()) {
                                    if (settings.getAppOpenCount() > 0) {
                                        Intent intent = new Intent(Intent.ACTION_MAIN);
                                        intent.addCategory(Intent.CATEGORY_HOME);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } else {
                                        sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_NOTIFICATION_CLOSE"));
                                    }
                                } else {
                                    // Non-premium users on the search tab see the rate dialog only
                                    // once the search fragment reports it holds no results.
                                    if (searchFragment.isSearchEmpty()) {
                                        showRateDialog();
                                    }
                                }
                            }
                        }
                    } else if (currentTab == tabMore) {
                        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            if (settings.isPremium()) {
                                if (settings.getAppOpenCount() > 0) {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_NOTIFICATION_CLOSE"));
                                }
                            } else {
                                showRateDialog();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches by view id. Playback controls do not touch the player directly; they broadcast
     * actions for the player service to handle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_bottom_podcast: {
                selectTab(tabPodcast);
                break;
            }
            case R.id.ll_bottom_search: {
                selectTab(tabSearch);
                break;
            }
            case R.id.ll_bottom_more: {
                selectTab(tabMore);
                break;
            }
            case R.id.btn_repeat: {
                toggleRepeat();
                break;
            }
            case R.id.btn_back: {
                sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_PLAY_BACK_VIDEO"));
                break;
            }
            case R.id.btn_play_pause: {
                sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_PLAY_PAUSE_VIDEO"));
                break;
            }
            case R.id.btn_next: {
                sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_PLAY_NEXT_VIDEO"));
                break;
            }
            case R.id.btn_shuffle: {
                toggleShuffle();
                break;
            }
            case R.id.layout_btn_play_header: {
                sendBroadcast(new Intent("action.playmp3.tubefree.ACTION_PLAY_PAUSE_VIDEO"));
                break;
            }
            // Asks the service to close the player, and hides the panel at once without waiting
            // for a reply.
            case R.id.btn_close_player: {
                sendBroadcast(new Intent("action.playmp3.tubefree.INTENT_CLOSE_PLAYER_VIDEO"));
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                break;
            }
            // These buttons act on currentVideo. Before any INTENT_CURRENT_VIDEO_PLAYING arrives,
            // that is the empty default VideoObject.
            case R.id.btn_add_favorite_player: {
                PlaylistHelper.addToFavorites(activity, currentVideo);
                break;
            }
            case R.id.btn_back_down: {
                collapsePlayerPanel();
                break;
            }
            case R.id.btn_playlist_player: {
                showPlaylistDialog();
                break;
            }
            case R.id.btn_add_playlist_players: {
                PlaylistHelper.showAddToPlaylistDialog(activity, currentVideo);
                break;
            }
            // Builds a YouTube watch URL from the current video id and opens it through
            // AppUtils.openUrl.
            case R.id.btn_share_player: {
                AppUtils.openUrl(activity, String.format("https://www.youtube.com/watch?v=%s", currentVideo.getId()));
                break;
            }
        }
    }

    /**
     * Collapses only from EXPANDED or ANCHORED. A hidden panel stays hidden, and tab switches
     * never reveal it.
     */
    public final void collapsePlayerPanel() {
        if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    public final void toggleShuffle() {
        if (settings.isShuffle()) {
            settings.setShuffle(false);
        } else {
            settings.setShuffle(true);
        }
        updateShuffleRepeatIcons();
    }

    /**
     * A stored value other than 1 or 2 moves to 1, so an unexpected mode re-enters the cycle at
     * its second step.
     */
    public final void toggleRepeat() {
        // Cycles repeat mode: 0 -> 1 -> 2 -> 0
        if (settings.getRepeatMode() == 2) {
            settings.setRepeatMode(0);
        } else if (settings.getRepeatMode() == 1) {
            settings.setRepeatMode(2);
        } else {
            settings.setRepeatMode(1);
        }
        updateShuffleRepeatIcons();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Playback is only asked to seek when the drag ends, by sending the final position as "cTime".
     * Intermediate positions just update the time label.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentTimeText.setText(TimeFormatter.format(seekBar.getProgress()));
        // Kept in seekProgress as the last position the user chose.
        seekProgress = seekBar.getProgress();
        this.seekBar.setProgress(seekBar.getProgress());
        Intent intent = new Intent("action.playmp3.tubefree.INTENT_SEEKBAR_TRACKING_UPDATE_TIME");
        intent.putExtra("cTime", seekProgress);
        sendBroadcast(intent);
    }

    /**
     * Fires for user drags and for programmatic setProgress from timer ticks, so the time label
     * follows both.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentTimeText.setText(TimeFormatter.format(progress));
    }

    /**
     * Last position committed by a seek-bar drag, in the same units as the player's timer extras.
     */
    public int seekProgress = 0;

    /**
     * Maps a buffer percentage onto the seek bar's range. Example: 40% of a 250000 total gives
     * 100000. The product is computed in int, so the value stays exact only while percent ×
     * totalLength is within int range.
     */
    public final void updateBufferProgress(int percent) {
        int secondaryProgress = ((percent * totalLength) / 100);
        seekBar.setSecondaryProgress(secondaryProgress);
    }

    /**
     * Writes the title and artist to both the expanded player and the mini header, and resets
     * progress, buffer and elapsed time for the new track.
     */
    public void setPlayerInfo(String trackName, String artistName) {
        playerTrackName.setText(trackName);
        playerArtistName.setText(artistName);
        nameText.setText(trackName);
        artistText.setText(artistName);
        // Total time is left unchanged here. It is rewritten by the next timer broadcast.
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        currentTimeText.setText("00:00");
    }

    /**
     * Binds the expanded player and mini-header controls, routing taps to onClick and seek events
     * to this activity. It also schedules the first cover measurement.
     */
    public final void bindPlayerViews() {
        playerView = findViewById(R.id.view_player);
        playlistPlayerView = findViewById(R.id.view_playlist_player);
        leftLayout = findViewById(R.id.view_layout_left);

        slidingCoverImage = findViewById(R.id.img_cover_sliding);
        repeatButton = findViewById(R.id.btn_repeat);
        repeatButton.setOnClickListener(this);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        playPauseButton = findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);
        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        shuffleButton = findViewById(R.id.btn_shuffle);
        shuffleButton.setOnClickListener(this);
        headerPlayButton = findViewById(R.id.btn_play_header);
        playHeaderLayout = findViewById(R.id.layout_btn_play_header);
        playHeaderLayout.setOnClickListener(this);
        seekBar = findViewById(R.id.seekbar_player);
        seekBar.setOnSeekBarChangeListener(this);
        currentTimeText = findViewById(R.id.txt_current_time);
        currentTimeText.setText("00:00");
        totalTimeText = findViewById(R.id.txt_total_time);
        totalTimeText.setText("00:00");
        artistText = findViewById(R.id.txt_artist);
        nameText = findViewById(R.id.txt_name);
        playerTrackName = findViewById(R.id.txt_name_track_player);
        playerArtistName = findViewById(R.id.txt_artist_player);
        playProgressBar = findViewById(R.id.progressBar_play);
        headerProgressBar = findViewById(R.id.progressBar_play_header);
        headerProgressBar.setVisibility(View.GONE);
        playProgressBar.setVisibility(View.GONE);

        coverImage = findViewById(R.id.image_cover_player);
        backgroundImage = findViewById(R.id.image_background_player);
        addFavoriteButton = findViewById(R.id.btn_add_favorite_player);
        addFavoriteButton.setOnClickListener(this);

        findViewById(R.id.btn_back_down).setOnClickListener(this);
        findViewById(R.id.btn_playlist_player).setOnClickListener(this);
        findViewById(R.id.btn_add_playlist_players).setOnClickListener(this);
        findViewById(R.id.btn_share_player).setOnClickListener(this);

        // circleCoverView is the container that updateCoverLayout resizes. root is the area whose
        // size bounds it.
        circleCoverView = findViewById(R.id.view_circle_image);
        final RelativeLayout root = findViewById(R.id.view_circle_root);
        // post runs after layout, so root has real dimensions. Message 1 then routes through
        // uiHandler to updateCoverLayout.
        root.post(new Runnable() {
            @Override
            public void run() {
                coverHeight = root.getHeight();
                coverWidth = root.getWidth();
                sendUiMessage(1);
            }
        });
    }

    /**
     * Tints the favorite button with the accent when currentVideo's id is a stored favorite,
     * otherwise with player_icon_color.
     */
    public final void updateFavoriteIcon() {
        ColorTheme theme = settings.getColorTheme();
        if (favoriteChecker.isFavorite(currentVideo.getId())) {
            addFavoriteButton.setColorFilter(theme.getAccentColor());
        } else {
            addFavoriteButton.setColorFilter(ContextCompat.getColor(activity, R.color.player_icon_color));
        }
    }

    /**
     * Tracks the panel state in panelExpanded and swaps the mini header in and out as the panel
     * moves. The panel starts hidden until a track plays.
     */
    public final void bindSlidingPanel() {
        slidingLayout = findViewById(R.id.sliding_layout);
        slidingHeader = findViewById(R.id.layout_sliding_heder);
        // The onPanelHidden callback is empty and leaves panelExpanded as it was.
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelAnchored(View panel) {
                panelExpanded = false;
            }

            @Override
            public void onPanelHidden(View panel) {
            }

            @Override
            public void onPanelCollapsed(View panel) {
                showSlidingHeader();
                panelExpanded = false;
            }

            @Override
            public void onPanelExpanded(View panel) {
                hideSlidingHeader();
                panelExpanded = true;
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The header flips at the halfway mark. Below 0.5 the mini header shows; from 0.5
                // upward it hides and the full player takes over.
                if (slideOffset < 0.5) {
                    showSlidingHeader();
                } else {
                    hideSlidingHeader();
                }
            }
        });
        // Hidden at start. The panel first appears when INTENT_CURRENT_VIDEO_PLAYING collapses it
        // to the mini player.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        findViewById(R.id.btn_close_player).setOnClickListener(this);
    }

    public final void hideSlidingHeader() {
        slidingHeader.setVisibility(View.GONE);
    }

    public final void showSlidingHeader() {
        slidingHeader.setVisibility(View.VISIBLE);
    }

    /**
     * True only while the panel is fully expanded. The current-video branch reads it so that it
     * does not collapse a panel the user has open.
     */
    public boolean panelExpanded = false;

    /**
     * Chooses the banner network from the ad mode: 1 is Facebook, 2 is AdMob, anything else shows
     * none. Premium users never see either slot.
     */
    public void setupBannerAds() {
        facebookAdsLayout = findViewById(R.id.layout_ads_facebook);
        admobAdsLayout = findViewById(R.id.layout_ads_admob);

        if (!settings.isPremium()) {
            if (settings.getAdsMode() == 1) {
                admobAdsLayout.setVisibility(View.GONE);
                facebookAdsLayout.setVisibility(View.VISIBLE);
                loadFacebookBanner();
            } else if (settings.getAdsMode() == 2) {
                admobAdsLayout.setVisibility(View.VISIBLE);
                facebookAdsLayout.setVisibility(View.GONE);
                loadAdmobBanner();
            } else {
                admobAdsLayout.setVisibility(View.GONE);
                facebookAdsLayout.setVisibility(View.GONE);
            }
        } else {
            admobAdsLayout.setVisibility(View.GONE);
            facebookAdsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A launch count of 0 triggers the play-time interstitial, and the count is set to 1 right
     * away. Later broadcasts skip it even if the ad failed to load.
     */
    public final void showInterstitialOnFirstPlay() {
        if (settings.getLaunchCount() == 0) {
            showInterstitialByType();
            settings.setLaunchCount(1);
        }
    }

    /**
     * Non-premium launch path. Network choice and the loading dialog are handled in
     * showInterstitialByConfig.
     */
    public void showInterstitialIfNeeded() {
        if (!settings.isPremium()) {
            showInterstitialByConfig();
        }
    }

    /**
     * Hides whichever banner slot is visible and destroys the Facebook banner. Null checks let it
     * run before banners are set up.
     */
    public final void hideAds() {
        if (facebookAdsLayout != null && facebookAdsLayout.getVisibility() == View.VISIBLE) {
            facebookAdsLayout.setVisibility(View.GONE);
        }
        if (admobAdsLayout != null && admobAdsLayout.getVisibility() == View.VISIBLE) {
            admobAdsLayout.setVisibility(View.GONE);
        }
        if (facebookBannerAd != null) {
            facebookBannerAd.destroy();
        }
    }

    /**
     * Loads the AdMob banner declared in the layout. The slot is shown on load and hidden on
     * failure.
     */
    public final void loadAdmobBanner() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        admobBannerAd = findViewById(R.id.ad_view);
        AdRequest bannerRequest = AdRequestFactory.createAdRequest();
        admobBannerAd.loadAd(bannerRequest);
        admobBannerAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                admobAdsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                admobAdsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });
    }

    /**
     * Builds a 50dp-high Facebook banner in code and adds it to banner_container. Each call
     * appends another view, and setupBannerAds calls it once.
     */
    public final void loadFacebookBanner() {
        // The placement id comes from settings, so the banner unit can change without a layout
        // change.
        facebookBannerAd = new AdView(this, settings.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(facebookBannerAd);

        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                facebookAdsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                facebookAdsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        AdView.AdViewLoadConfig loadAdConfig = facebookBannerAd.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();
        facebookBannerAd.loadAd(loadAdConfig);
    }

    /**
     * Marks the app visible again and, for non-premium users, starts the player service once more,
     * where overlay permission allows on Android 6.0 and later.
     */
    @Override
    public void onResume() {
        super.onResume();
        settings.setAppVisible(true);

        // Premium users skip this restart. Their service is started only from the onCreate and
        // overlay-permission paths.
        if (!settings.isPremium()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(activity, PlayerService.class));
                }
            } else {
                startService(new Intent(activity, PlayerService.class));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        settings.setAppVisible(false);
    }

    /**
     * Visibility is cleared and the receiver released before the Facebook banner is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        settings.setAppVisible(false);
        // Pairs with registerActionReceivers in onCreate. After this, no further broadcasts reach
        // the activity.
        unregisterReceiver(actionReceiver);
        if (facebookBannerAd != null) {
            facebookBannerAd.destroy();
        }
    }

    /**
     * Handles the return from the overlay settings screen opened with request 1234. It keeps
     * reopening that screen until permission is granted, then starts both services.
     */
    @Override
    @SuppressLint("LongLogTag")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored here. Only 1234 belongs to the overlay flow started in
        // onCreate.
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), 1234);
                } else {
                    startService(new Intent(MainActivity.this, ServiceFloating.class));
                    startPlayerService();
                }
            }
        }
    }

    /**
     * Reloads the theme from settings and repaints every themed view. It is used at startup and on
     * INTENT_CHANGE_COLOR_STYLE, and every field it paints must already be bound.
     */
    public void refreshTheme() {
        theme = settings.getColorTheme();
        applyStatusBarColor(theme);
        toolbar.setBackgroundColor(theme.getToolbarColor());
        applyTextColors(theme);

        // The nav header uses the accent colour here, replacing the header colour set in
        // setupSettingsPanel.
        navHeader.setBackgroundColor(theme.getAccentColor());
        bottomMenuView.setBackgroundColor(theme.getBottomMenuColor());
        AppUtils.tintSeekBar(seekBar, theme.getAccentColor());

        updateFavoriteIcon();
        updateShuffleRepeatIcons();

        slidingHeader.setBackgroundColor(theme.getPanelColor());
        playlistPlayerView.setBackgroundColor(theme.getPanelColor());
        leftLayout.setBackgroundColor(theme.getPanelColor());
        playerView.setBackgroundColor(theme.getPanelColor());
        facebookAdsLayout.setBackgroundColor(theme.getPanelColor());

        admobAdsLayout.setBackgroundColor(theme.getPanelColor());

        artistText.setTextColor(theme.getTitleColor());
        nameText.setTextColor(theme.getSubtitleColor());

        currentTimeText.setTextColor(theme.getSubtitleColor());
        totalTimeText.setTextColor(theme.getSubtitleColor());

        // The adapters are re-bound so their rows redraw with the new theme. The null checks allow
        // a call before the drawer lists exist.
        if (settingsAdapter != null) {
            settingsAdapter.notifyDataSetChanged();
        }
        if (aboutAdapter != null) {
            aboutAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passing true unlocks the drawer and shows the hamburger. Passing false locks it closed and
     * hides the indicator. Detail fragments pass false on open and closeCurrentFragment passes
     * true.
     */
    public void setDrawerLocked(boolean locked) {
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(locked);
    }

    /**
     * Gives the bottom labels an accent colour when selected and a normal colour otherwise, then
     * re-tints the icons.
     */
    public final void applyTextColors(ColorTheme theme) {
        // The empty state set matches any view. It must stay last, because a ColorStateList uses
        // the first entry that matches, so placing it first would make every label look
        // unselected.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int[] colors = new int[]{
                theme.getAccentColor(),
                ContextCompat.getColor(this, R.color.menu_bottom_content_normal)
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        podcastText.setTextColor(colorStateList);
        searchText.setTextColor(colorStateList);
        moreText.setTextColor(colorStateList);

        updateBottomIcons(theme);
    }

    /**
     * Colours the status bar from the theme on Android 5.0 and later. Earlier versions keep the
     * system default.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final void applyStatusBarColor(ColorTheme theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor has an effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
            // the translucent status flag cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(theme.getStatusBarColor());
        }
    }

    /**
     * Builds a small dialog in code showing the app name and the installed version name. The
     * padding values are raw pixels.
     */
    public final void showAboutDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);
        builder.setTitle("About");

        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(80, 50, 50, 0);

        TextView nameText = new TextView(activity);
        nameText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameText.setTextColor(Color.BLACK);
        nameText.setTextSize(18);
        nameText.setText(activity.getResources().getString(R.string.app_name));

        TextView versionText = new TextView(activity);
        versionText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        versionText.setTextColor(Color.BLACK);
        versionText.setTextSize(16);
        try {
            versionText.setText("Version : "+activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        layout.addView(nameText);
        layout.addView(versionText);
        builder.setView(layout);
        builder.setPositiveButton("Ok", null);

        // Dialog buttons exist only after show(), so tinting comes after it.
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.getAccentColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.getAccentColor());
    }

    /**
     * The exit dialog for non-premium users. Exit marks the app invisible and finishes the
     * activity, while Ok opens the app's store page.
     */
    public void showRateDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);
        // Cancelable, so back or an outside tap simply dismisses it and leaves the activity
        // running.
        builder.setTitle("Rate for us").setMessage(activity.getResources().getString(R.string.exit_app_messager)).setCancelable(true).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                settings.setAppVisible(false);
                finish();
            }
        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                AppUtils.openStoreUrl(activity, "https://play.google.com/store/apps/details?id=" + getPackageName());
            }
        });
        // Both buttons are tinted after show(), because getButton returns them only once the
        // dialog is displayed.
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.getAccentColor());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.getAccentColor());
    }

    /**
     * Shows the current queue in a dialog. It passes videoList under "listVideos" through the
     * platform fragment manager, not the support one used elsewhere.
     */
    public final void showPlaylistDialog() {
        DialogFragment newFragment = new PlaylistDialogFragment();
        FragmentManager fm = getFragmentManager();
        Bundle b = new Bundle();
        b.putParcelableArrayList("listVideos", videoList);
        newFragment.setArguments(b);
        newFragment.show(fm, "dialog");
    }

    /**
     * The null check covers calls made before createLoadingDialog has run.
     */
    public final void showLoadingDialog(){
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * Dismisses only when the dialog is showing, so repeated ad callbacks cannot fail on a dialog
     * that is already closed.
     */
    public final void dismissLoadingDialog(){
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Fades the black dim layer between two alpha values out of 255 over 350 ms. The search bar
     * uses 0 and 150, about 59% opacity when fully shown.
     */
    public final void animateDimBackground(int startAlpha, final int endAlpha, Animator.AnimatorListener animatorListener) {
        // The dim layer is clickable only while fading in, so it absorbs taps meant for the
        // content below while the search bar is open.
        if (startAlpha < endAlpha) {
            dimBackground.setClickable(true);
        } else {
            dimBackground.setClickable(false);
        }
        ValueAnimator animator = ValueAnimator.ofInt(startAlpha, endAlpha);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                dimDrawable.setAlpha(alpha);
            }
        });
        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }
        animator.setDuration(350L);
        animator.start();
    }

    /**
     * Reverses collapseSearchBar: the left margin goes to 0, the back arrow appears and the dim
     * layer fades in to alpha 150.
     */
    public final void revealFloatingSearch() {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingSearchView.getLayoutParams();
        ValueAnimator leftMarginAnimator = ValueAnimator.ofInt(params.leftMargin, 0);
        leftMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (Integer) animation.getAnimatedValue();
                floatingSearchView.requestLayout();
            }
        });
        leftMarginAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                leftActionButton.setVisibility(View.VISIBLE);
            }
        });
        leftMarginAnimator.setDuration(300L);
        leftMarginAnimator.start();

        animateDimBackground(0, 150, null);
    }

    /**
     * Puts text into the search box without running a search. Any pending suggestion lookup is
     * cancelled and the suggestion list, dim layer and keyboard are cleared.
     */
    public void fillSearchText(String text) {
        if (backgroundTask != null) {
            backgroundTask.cancel();
            backgroundTask = null;
        }
        clearButton.setVisibility(View.VISIBLE);
        animateDimBackground(150, 0, null);
        searchEditText.setText(text);
        searchFragment.hideSuggestions();
        searchEditText.clearFocus();
        suggestionAdapter.setItems(new ArrayList<SuggestionItem>());
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Runs a query in the search fragment and tidies the bar: pending suggestions are cancelled,
     * the list is emptied, focus dropped and the keyboard hidden.
     */
    public void performSearch(String query) {
        // This flag must be set before setText below, so the text-change callback sees a search in
        // progress and does not fetch suggestions.
        searching = true;
        if (backgroundTask != null) {
            backgroundTask.cancel();
            backgroundTask = null;
        }
        animateDimBackground(150, 0, null);
        searchEditText.setText(query);
        searchFragment.hideSuggestions();
        searchFragment.search(query);
        searchEditText.clearFocus();
        suggestionAdapter.setItems(new ArrayList<SuggestionItem>());
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Only one lookup runs at a time: a newer keystroke cancels the previous task before starting
     * its own, so stale results are less likely to replace current ones.
     */
    public final void loadSuggestions(final String query) {
        if (backgroundTask != null) {
            backgroundTask.cancel();
            backgroundTask = null;
        }
        // doInBackground fetches suggestions for the captured query. onPostExecute hands the list
        // to the adapter.
        backgroundTask = new BackgroundTask(this) {

            List<SuggestionItem> suggestions = new ArrayList<>();

            @Override
            public void doInBackground() {
                suggestions = SuggestionSearcher.search(query);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                suggestionAdapter.setItems(suggestions);
            }
        };
        backgroundTask.start();
    }

    /**
     * Switches pager page and tab state together. It closes any open detail fragment and collapses
     * the player, then applies toolbar scrolling, search bar visibility and selected styling for
     * the tab.
     */
    public final void selectTab(int position) {
        viewPager.setCurrentItem(position);
        currentTab = position;
        // Clears any detail fragment first, so the chosen tab is what the user sees.
        popShownFragment();
        collapsePlayerPanel();

        // Only the search tab shows the floating search bar and pins the toolbar. The other two
        // hide the bar and let the toolbar scroll away.
        switch (position) {
            case 0: {
                enableToolbarScroll();
                floatingSearchView.setVisibility(View.GONE);
                updateBottomIcons(theme);
                podcastText.setSelected(true);
                searchText.setSelected(false);
                moreText.setSelected(false);
                break;
            }
            case 1: {
                floatingSearchView.setVisibility(View.VISIBLE);
                disableToolbarScroll();
                updateBottomIcons(theme);
                podcastText.setSelected(false);
                searchText.setSelected(true);
                moreText.setSelected(false);
                break;
            }
            case 2: {
                enableToolbarScroll();
                updateBottomIcons(theme);
                floatingSearchView.setVisibility(View.GONE);
                podcastText.setSelected(false);
                searchText.setSelected(false);
                moreText.setSelected(true);
                break;
            }
        }
    }

    /**
     * Tints the icon for currentTab with the accent and the others with the normal colour. A
     * currentTab outside the three indices changes nothing.
     */
    public final void updateBottomIcons(ColorTheme theme) {
        if (currentTab == tabPodcast) {
            podcastIcon.setColorFilter(theme.getAccentColor());
            searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
        } else if (currentTab == tabSearch) {
            podcastIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            searchIcon.setColorFilter(theme.getAccentColor());
            moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
        } else if (currentTab == tabMore) {
            podcastIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            moreIcon.setColorFilter(theme.getAccentColor());
        }
    }

    /**
     * Pins the toolbar by clearing its scroll flags and removes the pager's scrolling behaviour.
     * The search tab's floating bar then keeps a fixed position.
     */
    public final void disableToolbarScroll() {
        AppBarLayout.LayoutParams toolBarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolBarLayoutParams.setScrollFlags(0);
        toolbar.setLayoutParams(toolBarLayoutParams);
        CoordinatorLayout.LayoutParams contentLayoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        contentLayoutParams.setBehavior(null);
        viewPager.setLayoutParams(contentLayoutParams);
    }

    /**
     * Restores scroll-away behaviour: the toolbar hides on scroll up and reappears on any scroll
     * down. The app bar and pager get fresh behaviours so the CoordinatorLayout links them again.
     */
    public final void enableToolbarScroll() {
        AppBarLayout.LayoutParams toolBarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolBarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        toolbar.setLayoutParams(toolBarLayoutParams);
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarLayoutParams.setBehavior(new AppBarLayout.Behavior());
        appBarLayout.setLayoutParams(appBarLayoutParams);
        CoordinatorLayout.LayoutParams contentLayoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        contentLayoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior(viewPager.getContext(), null));
        viewPager.setLayoutParams(contentLayoutParams);
    }

    /**
     * Pops one back-stack entry, the detail fragment pushed by an open method, and unlocks the
     * drawer again.
     */
    @Override
    public void closeCurrentFragment() {
        getSupportFragmentManager().popBackStack();
        setDrawerLocked(true);
    }

    /**
     * Shows a playlist's details over the pager. The drawer is locked first, the playlist is
     * passed under "playlistObject", and the transaction joins the back stack so back or
     * popShownFragment can pop it.
     */
    public final void openPlaylistFragment(PlaylistObject playlistObject) {
        setDrawerLocked(false);
        playlistFragment = new PlaylistDetailFragment();
        Bundle b = new Bundle();
        b.putParcelable("playlistObject", playlistObject);
        playlistFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameMain, playlistFragment);
        // With a back-stack entry, popBackStack brings back the previous content instead of
        // leaving frameMain empty.
        transaction.addToBackStack(null);
        transaction.commit();
        playlistFragment.setHostCallback(this);
    }

    /**
     * Same flow as openPlaylistFragment for a user-made playlist, also passed under the
     * "playlistObject" key.
     */
    public final void openMyPlaylistFragment(MyPlayListObject playlistObject) {
        setDrawerLocked(false);
        myPlaylistFragment = new MyPlaylistDetailFragment();
        Bundle b = new Bundle();
        b.putParcelable("playlistObject", playlistObject);
        myPlaylistFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameMain, myPlaylistFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        myPlaylistFragment.setHostCallback(this);
    }

    /**
     * Pushes a new favorites screen on each call. No arguments are needed.
     */
    public final void openFavoriteFragment() {
        setDrawerLocked(false);
        favoriteFragment = new FavoriteFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameMain, favoriteFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        favoriteFragment.setHostCallback(this);
    }

    /**
     * Pushes a new history screen on each call, locking the drawer until it is popped.
     */
    public final void openHistoryFragment() {
        setDrawerLocked(false);
        historyFragment = new HistoryFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameMain, historyFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        historyFragment.setHostCallback(this);
    }

    /**
     * Pops at most one visible detail fragment, checked in a fixed order. With none visible it
     * does nothing.
     */
    public final void popShownFragment() {
        if (playlistFragment != null && playlistFragment.isVisible()) {
            closeCurrentFragment();
        } else if (favoriteFragment != null && favoriteFragment.isVisible()) {
            closeCurrentFragment();
        } else if (historyFragment != null && historyFragment.isVisible()) {
            closeCurrentFragment();
        } else if (myPlaylistFragment != null && myPlaylistFragment.isVisible()) {
            closeCurrentFragment();
        }
    }

    /**
     * Starts PlayerService after a 1.5-second pause spent in the task's background step, not
     * straight away.
     */
    public final void startPlayerService() {
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                startService(new Intent(activity, PlayerService.class));
            }
        }.start();
    }

    /**
     * Host callbacks from detail fragments only clear the visibility flag. They do not change any
     * view.
     */
    @Override
    public void onHostHidden() {
        settings.setAppVisible(false);
    }

    @Override
    public void onHostClosed() {
        settings.setAppVisible(false);
    }


    /**
     * Track length from the latest timer broadcast. Zero until then, which makes
     * updateBufferProgress return 0.
     */
    public int totalLength = 0;
    /**
     * Starts as an empty VideoObject, so the favorite, share and playlist buttons have an object
     * before the first track arrives.
     */
    public VideoObject currentVideo = new VideoObject();

    /**
     * The rotating cover loads the URL after AppUtils.getThumbnailUrl maps it. The header cover
     * loads the raw URL. bg_custom is used while loading and on error. An empty URL leaves both
     * images unchanged.
     */
    public void loadCoverImages(String thumbUrl) {
        if (!TextUtils.isEmpty(thumbUrl)) {
            RequestCreator requestThumb = Picasso.with(this)
                    .load(AppUtils.getThumbnailUrl(thumbUrl));
            requestThumb.placeholder(R.drawable.bg_custom);
            requestThumb.error(R.drawable.bg_custom);
            requestThumb.into(coverImage);

            // The sliding-header thumbnail uses thumbUrl unmapped, unlike the rotating cover
            // above.
            RequestCreator sliding = Picasso.with(this)
                    .load(thumbUrl);
            sliding.placeholder(R.drawable.bg_custom);
            sliding.error(R.drawable.bg_custom);
            sliding.into(slidingCoverImage);
        }
    }

    /**
     * Loads the cover bitmap in the task's background step, then sets a blurred copy as the player
     * background. The blur arguments are passed to AppUtils.blurBitmap as they stand.
     */
    public void loadCoverBitmap(final String coverUrl) {
        new BackgroundTask(this) {

            Bitmap coverBitmap;

            @Override
            public void doInBackground() {
                coverBitmap = AppUtils.loadBitmap(activity, coverUrl);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // The blurred bitmap is built from whatever loadBitmap returned, then set straight
                // on the background view.
                backgroundImage.setImageBitmap(AppUtils.blurBitmap(activity, coverBitmap, 1.0f, 8));
            }
        }.start();
    }

    /**
     * Swaps both play buttons between play and pause icons. Only the playing case hides the two
     * progress spinners; pausing leaves their visibility as it was.
     */
    public final void updatePlayButton(boolean playing) {
        if (!playing) {
            playPauseButton.setImageResource(R.drawable.ic_play);
            headerPlayButton.setImageResource(R.drawable.ic_play);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            headerPlayButton.setImageResource(R.drawable.ic_pause);
            playProgressBar.setVisibility(View.GONE);
            headerProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the code in a Bundle under "message" and posts it to uiHandler, so the work runs on
     * the handler's thread.
     */
    public void sendUiMessage(int what) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("message", what);
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    /**
     * Built during construction without an explicit Looper, so it is bound to the thread that
     * creates the activity. Code 1 triggers updateCoverLayout once the cover area has been
     * measured.
     */
    public final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.getData().getInt("message") == 1) {
                updateCoverLayout();
            }
            // Returning false lets Handler.handleMessage run as well. Its default does nothing, so
            // the result is unchanged.
            return false;
        }
    });
}
