/*
 * Runs a spot-the-differences game as one Android activity. It puts an intro, menu, puzzle and
 * endgame popup into a ScreenSwitcher and wires their listeners so that clicks move between them
 * by array index. Whether locked content is unlocked is read from the "ContentDB" preferences at
 * start-up. The GoogleInApp entitlement callback updates and rewrites that flag. Lifecycle
 * callbacks pause and resume shake detection, the puzzle and sound, and save menu progress.
 * Dialogs for connection failure, the parental check before purchase, reset and quit are built on
 * demand by id in onCreateDialog.
 */
package com.brarezo.myfirstdifferencespirates;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class MyFirstDifferences extends Activity {

    private static String TAG = "MyFirstPuzzlesTransactions";

    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";
    /**
     * Product id passed to requestPurchase once the parental-control answer matches.
     */
    private static final String PRODUCTID = "lvlunlock";

    private static final String PAYMODEL_INAPP = "inapp";
    private static final String PAYMODEL_FULL = "full";
    /**
     * With "inapp", a GoogleInApp handler is created and the unlock flag comes from preferences.
     * With "full", no handler is created and the flag is forced true. Any other value leaves the
     * flag false.
     */
    private static final String PAYMODEL = PAYMODEL_INAPP;

    private static final boolean INTERNAL_MORE_GAMES = false;
    private static final boolean AMAZON = false;
    private static final boolean BLACKBERRY = false;
    private static final boolean CISCO = false;
    private static final boolean FUHU = false;

    /**
     * Dialog ids share one space with the three below, so each must be distinct for the switch in
     * onCreateDialog to tell them apart.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;

    /**
     * Positions in the mScreens array built in onCreate: 0 is the intro, 1 the menu, 2 the puzzle,
     * 3 the endgame popup.
     */
    private static final int MENU_IDX = 1;
    private static final int PUZZLE_IDX = 2;

    private static final int PARENTAL_CONTROL = 3;
    private static final int RESET_CONFIRM = 4;
    private static final int QUIT_CONFIRM = 5;

    private IntroScreen m_intro;
    private MenuScreen m_menu;
    private DifferencesScreen m_differences;
    private EndgamePopup m_popup;
    private ScreenSwitcher m_switcher;

    private GoogleInApp mInAppHandler;

    private int m_buttonClickedSnd;

    private ShakeHandler m_shakeHandler;

    // More Games stuff
    private WebView mMore;
    private ProgressBar mLoading;
    private Handler mMoreHandler;
    private BroadcastReceiver mUnlockedReceiver;
    
    /**
     * Mirrors the "ContentUnlocked" preference; the menu is marked locked whenever this is false.
     */
    private boolean m_unlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Registered for ACTION_USER_PRESENT in onStart. It re-runs this activity's onResume once
        // the user unlocks the device, so the muted-sound check there runs again after the
        // keyguard is gone.
        mUnlockedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
		        MyFirstDifferences.this.onResume();
			}
		};

        SoundManager.init(this);

        if (PAYMODEL_INAPP.equals(PAYMODEL)) {
            mInAppHandler = new GoogleInApp(this) {
                @Override
                protected void onEntitlementChanged(boolean entitled) {
                    m_unlocked = entitled;
                    m_menu.setLocked(!m_unlocked);

                    SharedPreferences prefs = getSharedPreferences("ContentDB", MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("ContentUnlocked", entitled);
                    edit.commit();
                }
            };
        }
        else{
        	mInAppHandler = null;
        }

        // Sound id played on every click and key press, and unloaded again in onDestroy.
        m_buttonClickedSnd = SoundManager.load(getApplicationContext(), R.raw.button);

        m_switcher = findViewById(R.id.switcher);

        mMore = findViewById(R.id.more);
        mLoading = findViewById(R.id.loading);

        WebViewClient cl = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                final Uri uri = Uri.parse(url);

                if (uri.getHost().equals("market.android.com")) {
                    String app = uri.getQueryParameter("id");
                    Intent i = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=" + app));

                    // Starts the intent only if some activity can handle it; otherwise a toast
                    // reports that no store was found.
                    List<ResolveInfo> l = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                    if (l.size() > 0) {
                        startActivity(i);
                    } else {
                        Toast.makeText(MyFirstDifferences.this, R.string.marketNotFound, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else {
                    return false;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar stays visible between the start and finish of each page load.
                mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoading.setVisibility(View.INVISIBLE);
            }
        };
        mMore.setInitialScale(1);
        mMore.setWebViewClient(cl);

        mMoreHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // The message bundle carries a View visibility constant under "viz". Only VISIBLE
                // triggers a page load, before the view is shown.
                int viz = msg.getData().getInt("viz");
                if (viz == View.VISIBLE) {
                    mMore.loadUrl(getString(R.string.website_uri));
                }
                mMore.setVisibility(viz);
            }
        };

        // The order of this array fixes the screen indexes used by changeScreen. Each field is
        // assigned inside the initializer. If a constructor throws, the failure is only logged and
        // the fields after it are not assigned.
        try {
            m_switcher.mScreens = new Screen[] {
                    m_intro = new IntroScreen(m_switcher),
                    m_menu = new MenuScreen(m_switcher),
                    m_differences = new DifferencesScreen(m_switcher),
                    m_popup = new EndgamePopup(m_switcher)
            };
        } catch (Exception e) {
            Log.e(getClass().getName(), "Could not load screen", e);
        }

        m_shakeHandler = new ShakeHandler() {

            @Override
            protected void onShake() {
                // A shake only acts while the menu is showing, and then only asks to confirm a
                // progress reset.
                Screen view = m_switcher.getCurrentScreen();
                if (view == m_menu) {
                    showDialog(RESET_CONFIRM);
                }
            }
        };

        m_intro.setListener(new IntroScreen.ButtonClickedListener() {

            @Override
            public void onButtonClicked() {
                SoundManager.play(m_buttonClickedSnd);
                // Leaving the intro switches to the menu and starts the startlevel music.
                changeScreen(MENU_IDX);
                SoundManager.playMusic(getApplicationContext(), R.raw.startlevel, true);
            }
        });

        m_menu.setListener(new MenuScreen.MenuListener() {

            @Override
            public void onMenuItemActivated(int itemIdx) {

                SoundManager.play(m_buttonClickedSnd);

                // The menu reports -1 for the more-games item; any other index is used as the
                // puzzle id.
                if (itemIdx == -1) {
                    showMoreGames();
                } else {
                    // Clears the popup left over from the previous game, which onCompleted
                    // attached, before the new puzzle is set up.
                    m_differences.m_popup = null;
                    selectPuzzle(itemIdx);
                    changeScreen(PUZZLE_IDX);
                }
            }

            @Override
            public void onLockedContentPressed() {
                // The Throwable catch also covers a null mInAppHandler, as in the full pay model,
                // so every failure falls back to the cannot-connect dialog.
                try {
                    if (mInAppHandler.isPurchaseSupported()) {
                        showDialog(PARENTAL_CONTROL);
                    } else {
                        showDialog(DIALOG_CANNOT_CONNECT_ID);
                    }
                } catch (Throwable t) {
                    showDialog(DIALOG_CANNOT_CONNECT_ID);
                }
            }
        });

        m_differences.setListener(new DifferencesScreen.StatusListener() {

            @Override
            public void onCompleted(boolean won) {

                if (won) {

                    // A win is saved to the activity's own preferences at once, separately from
                    // the "ContentDB" file that holds the unlock flag.
                    m_menu.setCompleted(m_differences.getPuzzleID());
                    m_menu.saveState(getPreferences(MODE_PRIVATE));
                    m_popup.displayWon();
                } else {
                    m_popup.displayLost();
                }

                // Handing the popup to the puzzle screen shows the result over it until the next
                // puzzle clears it.
                m_differences.m_popup = m_popup;
            }

            @Override
            public void onBackPressed() {
                SoundManager.play(m_buttonClickedSnd);
                showDialog(QUIT_CONFIRM);
            }

        });

        m_popup.setListener(new EndgamePopup.PopupListener() {

            @Override
            public void onButtonClicked() {

                SoundManager.play(m_buttonClickedSnd);
                changeScreen(MENU_IDX);
            }
        });

        if (PAYMODEL_INAPP.equals(PAYMODEL)) {
            SharedPreferences prefs = getSharedPreferences("ContentDB", MODE_PRIVATE);
            m_unlocked = prefs.getBoolean("ContentUnlocked", false);
        }
        else if (PAYMODEL_FULL.equals(PAYMODEL)) {
            m_unlocked = true;
        }

        // The lock flag is applied before restoreState loads saved progress.
        m_menu.setLocked(!m_unlocked);
        m_menu.restoreState(getPreferences(MODE_PRIVATE));
    }

    @Override
    protected void onResume() {

        // Devices without shake support throw here; the exception is logged so the rest of
        // onResume still runs.
        try {
            m_shakeHandler.resume(this);
        } catch (UnsupportedOperationException ex) {
            Log.w(getClass().getName(), "Shake not supported", ex);
        }
        super.onResume();
        m_differences.resume();
        
        // Sound is unmuted only if the keyguard is not showing; otherwise it stays muted until the
        // USER_PRESENT receiver calls onResume again.
        if (SoundManager.isMuted()) {
        	KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE); 
        	boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        	if (!isLocked) {
        		SoundManager.unmute();
        	}
        }
    }

    @Override
    protected void onPause() {

        m_shakeHandler.pause(this);
        super.onPause();
        m_differences.pause();
        // Muting on every pause keeps sound off while the activity is hidden or the screen is
        // locked.
        SoundManager.mute();
    }
    
    @Override
    protected void onStart() {
    	// Registered here and unregistered in onStop, so the receiver is live only while the
    	// activity is started.
    	registerReceiver(mUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    	super.onStart();
    }
    
    @Override
    protected void onStop() {

        // Progress is saved on every stop, in addition to the save after each win.
        m_menu.saveState(getPreferences(MODE_PRIVATE));
        super.onStop();
        unregisterReceiver(mUnlockedReceiver);
    }
    
    @Override
    protected void onDestroy() {
    	
    	// The handler is null unless the in-app pay model is active.
    	if (mInAppHandler != null) {
    		mInAppHandler.destroy();
    	}
    	
        super.onDestroy();
        
		// Failures while releasing sound and screens are only printed, so destruction always
		// completes.
		try {
			SoundManager.stopMusic();
			SoundManager.unload(m_buttonClickedSnd);
			m_switcher.release();
		} catch (Throwable t) {
			t.printStackTrace();
		}

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        // We don't want to allow any buttons when a
        // transition is in progress.
        if (m_switcher.isAnimating()) {
            // During a screen transition, every key is reported as unhandled and plays no sound.
            result = false;
        } else {

            SoundManager.play(m_buttonClickedSnd);

            // Only the first press of back is acted on; auto-repeats fall through to the default
            // handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

                // When the more-games view is visible, back is routed to hideMoreGames ahead of
                // any screen logic.
                if (mMore.getVisibility() == View.VISIBLE) {
                    hideMoreGames();
                } else if (m_switcher.getCurrentScreen() == m_differences) {
                    // On the puzzle screen, back asks for confirmation instead of leaving.
                    showDialog(QUIT_CONFIRM);
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }

        return result;
    }

    private void changeScreen(int screenIdx) {
        m_switcher.switchScreen(screenIdx);
    }

    private void selectPuzzle(int puzzleID) {

        try {
            // The difficulty comes from the menu. A failure is only logged, and the caller still
            // switches to the puzzle screen afterwards.
            m_differences.setPuzzle(puzzleID, m_menu.getDifficulty());
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Could not select puzzle", ex);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Returns null for unknown ids. The managed-dialog mechanism behind showDialog calls this
        // once per id and reuses the dialog it returns.
        Dialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:

                // Locale placeholders in the help URL are filled in before parsing.
                final String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
                final Uri helpUri = Uri.parse(helpUrl);

                // Not cancelable, so the user must pick OK or the learn-more link, which opens the
                // help page.
                builder.setTitle(R.string.cannot_connect_title)
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setMessage(R.string.cannot_connect_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                                startActivity(intent);
                            }
                        });
                dialog = builder.create();
                break;
            case RESET_CONFIRM:
                builder.setTitle(R.string.reset_title)
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setMessage(R.string.confirm_message)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_menu.reset();
                            }
                        }).setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                break;
            case PARENTAL_CONTROL:
                // The numeric keypad restricts typing to digits. The typed text must exactly match
                // the answer string resource.
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                final String answer = getResources().getText(R.string.parental_control_answer)
                        .toString();

                builder.setTitle(R.string.parental_control)
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setMessage(R.string.parental_control_question)
                        .setView(input)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (input.getText().toString().equals(answer)) {
                                    // A purchase is requested only when the answer matches; a
                                    // wrong answer shows a toast and nothing else.
                                    mInAppHandler.requestPurchase(PRODUCTID);
                                } else {
                                    Toast.makeText(MyFirstDifferences.this,
                                            R.string.parental_control_wrong, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                break;
            case QUIT_CONFIRM:
                builder.setTitle(R.string.quit_title)
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setMessage(R.string.confirm_message)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming quit leaves the puzzle for the menu without recording
                                // a result.
                                changeScreen(MENU_IDX);
                            }
                        }).setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

    private String replaceLanguageAndRegion(String str) {

        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    private void showMoreGames() {
        // Opens the website in an external viewer rather than in the mMore WebView.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_uri))));
    }

    private void hideMoreGames() {
    }

    @TargetApi(7)
    private void setupWebView() {

        WebSettings settings = mMore.getSettings();

        try {
            // Looks up setLoadWithOverviewMode by reflection first, so older platforms without it
            // log a warning instead of failing. The wide viewport is set in either case.
            WebSettings.class.getMethod("setLoadWithOverviewMode", boolean.class);
            settings.setLoadWithOverviewMode(true);
        }
        catch (NoSuchMethodException e) {
            Log.w("WebView", "Does not support setLoadWithOverviewMode (API Level < 7");
        }

        settings.setUseWideViewPort(true);
    }
    
    // IAB
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (mInAppHandler != null) {
    		// Purchase results arrive here and are forwarded to the in-app handler when one
    		// exists.
    		mInAppHandler.handleActivityResult(requestCode, resultCode, data);
    	}
    }
    
}
