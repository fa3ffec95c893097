/*
 * Runs the game screen: onCreate reads preferences, sizes the board from the display, loads
 * sounds, and waits for the first layout pass to create the board view and its overlay. Other code
 * reaches shared state through the static score, moveHistory and prefs fields and through
 * getInstance(). Popup menu rows and action bar buttons all go through handleMenuAction, keyed by
 * their drawable ids. Export turns the board into a game code through gameView.buildSaveData.
 * Import reads the clipboard, writes the SAVED, LAST_SCORE, BEST_SCORE and HISTORY preferences,
 * then reloads the board. The static save helpers only work after onCreate has set prefs, and
 * gameView stays null until the layout callback has run.
 */
package com.meldatia.game.color2048;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends ProAdActivity {

    /**
     * Public and static, so the board code and the game over dialog share one list; that dialog
     * works out how many moves it can offer to undo from its size.
     */
    public static ArrayList<String> moveHistory = new ArrayList<String>(); //history of moves for undo feature
    /**
     * Assigned at the top of onCreate; the static save helpers and every preference read depend on
     * it being set.
     */
    static SharedPreferences prefs;
    /**
     * Changed by addScore, resetScore, loadScore and saveLastScore; updateScoreText and
     * updateBestScore read it to refresh the header.
     */
    public static int score = 0;//singleton game score
    private static MainActivity instance = null;
    /**
     * A maxStreams of 1 means only one sound plays at a time; the pool is released in onDestroy.
     */
    final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    private GameBoardView gameView;
    private TextView scoreView;
    private TextView bestScoreView;
    private ImageView progressImage;
    private RelativeLayout gameContainer;
    private ListView popupList;
    private GridView actionGrid;
    private Bitmap progressBitmap;
    private Bitmap tickBitmap;
    /**
     * Index 0 holds the applause sound and index 1 the oops sound; playSound takes one of these
     * indexes, not a pool id.
     */
    private int[] soundIds = new int[2]; //loaded sound ids
    private boolean muted = false;
    /**
     * Views that hideOptions hides; onCreate also hides them before the board exists.
     */
    int[] optionsIds = new int[]{R.id.popupClickGuard};
    /**
     * Stays null in pro builds, because onCreate creates it only when isPro is false.
     */
    private AdCampaign adManager = null;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; a second press
     * while it is set finishes the activity.
     */
    boolean exitPending = false;
    private RelativeLayout container = null;
    private BoardTileLayer overlayView = null;

    //constructor
    public MainActivity() {
        // Set when the object is constructed, before onCreate, so getInstance can return the
        // activity before any of its views exist.
        instance = this;
    }

    /**
     * Builds the import dialog from whatever is on the clipboard; gameView.isValidSave decides if
     * it is a game code, and only then is it decrypted and previewed.
     */
    private void showImportDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setIcon(R.drawable.ic_import);
        alert.setTitle("Import/Load Game");

        ClipboardHelper helper = new ClipboardHelper();
        String clipCode = helper.getClipboardText(context);

        if ((clipCode != null) && gameView.isValidSave(clipCode)) {
            String code = gameView.decrypt(clipCode);

            String[] parts = code.split("\\t"); //game code, then optional history

            // The part before the tab is split on ';' into the board letters and the score; for
            // example "AB C;120" gives the letters "AB C" and the score 120.
            String[] infos = parts[0].split(";");
            final String boardLetters = infos[0];
            final int importedScore = Integer.parseInt(infos[1]);
            final String history = (parts.length > 1) ? (parts[1]) : "";

            // The preview uses two thirds of the board width spread over 4 tiles; a 1080 px board
            // gives (720) / 4 = 180 px per tile.
            int previewTileSize = (GameSettings.boardSize * 2 / 3) / 4;
            Bitmap result = Tile.renderTitle(context, GameSettings.textMode, previewTileSize, boardLetters);

            ImageView preview = new ImageView(context);
            preview.setImageBitmap(result);
            alert.setView(preview);

            alert.setPositiveButton("LOAD", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The stored best score is only raised, never lowered: an imported 300 against
                    // a stored 500 keeps 500, and an imported 800 makes it 800.
                    int oldBestScore = getBestScore();
                    int bestScore = (importedScore > oldBestScore) ? importedScore : oldBestScore;
                    loadImportedGame(importedScore, bestScore, boardLetters, history);
                }
            });

            alert.setNegativeButton("CLOSE", null).show();
        } else {
            alert.setMessage("No Game Code found in memory.\n\nCopy a previously saved game code to Clipboard before importing.");

            // RETRY builds the whole dialog again, so the clipboard is read afresh each time.
            alert.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //retry clipboard import
                    showImportDialog();
                }
            });
            alert.setNegativeButton("CLOSE", null).show();
        }

    }

    private void showModeDialog() {
        // Each mode is previewed as a row of the tiles 2, 4, 8 and 16. A tapped row index maps
        // back to the textModes array in the same order.
        int previewTileSize = GameSettings.tileSize * 2 / 3;

        Bitmap[] bitmaps = new Bitmap[GameSettings.textModes.length];
        for (int i = 0; i < GameSettings.textModes.length; i++)
            bitmaps[i] = Tile.renderRow(GameSettings.textModes[i], previewTileSize, 2, 4, 8, 16);

        BitmapGridAdapter adapter = new BitmapGridAdapter(context, bitmaps);

        new AlertDialog.Builder(context)
                .setTitle("Select a Mode")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        setMode(GameSettings.textModes[index]);
                    }
                })
                .setPositiveButton("CANCEL", null).show();
    }

    /**
     * The icons and buttons arrays double as action keys: a tapped position indexes the array, and
     * handleMenuAction switches on the drawable id found there.
     */
    private void showPopupMenu() {
        String strings[] = new String[]{"New Game", "Game Mode", "Export Game",
                "Import Game", "Remove Ads"};
        int icons[] = new int[]{R.drawable.refresh, R.drawable.abc, R.drawable.ic_export,
                R.drawable.ic_import, R.drawable.ic_cart};
        // In pro builds the fifth slot becomes a More Apps entry with ic_apps, which
        // handleMenuAction sends to the more-apps dialog instead of the ad-removal purchase.
        if (isPro) {
            strings[4] = "More Apps";
            icons[4] = R.drawable.ic_apps;
        }

        IconMenuAdapter menu = new IconMenuAdapter(context, icons, strings, R.drawable.ic_cart);

        popupList.setAdapter(menu);
        popupList.setOnItemClickListener((adapterView, view, pos, id) -> onPopupItemClick(icons, adapterView, view, pos, id));

        // The first button shows the mute state at the moment the menu opens. Any tap hides the
        // popup, so the next opening rebuilds the array with the new state; both speaker ids go to
        // btnMuteClicked.
        int buttons[] = new int[]{muted ? R.drawable.speaker_off : R.drawable.speaker_on,
                R.drawable.ic_help, R.drawable.ic_share, R.drawable.ic_rate};
        actionGrid.setNumColumns(4);
        actionGrid.setAdapter(new IconGridAdapter(context, buttons));
        actionGrid.setOnItemClickListener((adapterView, view, pos, id) -> onActionBarItemClick(buttons, adapterView, view, pos, id));

        showViews(R.id.layoutPopup);
    }

    private void shareApp() {
        shareText(getString(R.string.rate_url));
    }

    /**
     * Sends the text through an ACTION_SEND chooser. Any exception, such as there being no app
     * that can take the intent, ends in a toast and not a crash.
     */
    private void shareText(final String text) {
        try {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");

            // Add data to the intent, the receiving app will decide what to do with it.
            share.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(share, "Share via"));

        } catch (Exception e) {
            showToast("Unable to share!");
        }
    }

    /**
     * Maps a drawable resource id to its action, so the same id that draws an icon also picks what
     * it does. Returns false for an id with no case, and true otherwise.
     */
    private boolean handleMenuAction(int id) {
        switch (id) {
            case R.drawable.refresh:
                confirmRestart();
                break;
            case R.drawable.abc:
                showModeDialog();
                break;
            case R.drawable.ic_export:
                showExportDialog();
                break;
            case R.drawable.ic_import:
                showImportDialog();
                break;
            case R.drawable.ic_cart:
                imgRemoveAdsClicked(null);
                break;
            case R.drawable.ic_apps:
                AlertDialog.Builder alert = new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_apps).setTitle("Get More Games!")
                        .setMessage("Do you wish to checkout more puzzle games and utility apps from Brightleaf Studio on Google Play Store?").
                                setPositiveButton("GET APPS", (dialog, which) -> onGetAppsClicked(dialog, which));
                alert.setNegativeButton("CLOSE", null).show();
                break;
            case R.drawable.ic_help:
                showHelp();
                break;
            case R.drawable.undo:
                imgUndoClicked(null);
                break;
            case R.drawable.speaker_off:
            case R.drawable.speaker_on:
                btnMuteClicked(null);
                break;
            case R.drawable.ic_rate:
                openRatingPage();
                break;
            case R.drawable.ic_share:
                shareApp();
                break;
            default:
                return false;
        }
        return true;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean isViewVisible(int id) {
        View view = findViewById(id);
        return view.getVisibility() == View.VISIBLE;
    }

    private void onGetAppsClicked(DialogInterface dialog, int which) {
        moreClicked(null);
    }

    /**
     * pos indexes the icons array captured when the menu was built. The popup is hidden after
     * every item, whatever its action.
     */
    private void onPopupItemClick(int[] icons, AdapterView<?> adapterView, View view, int pos, long id) {
        handleMenuAction(icons[pos]);
        hidePopupMenu(null);
    }

    private void onActionBarItemClick(int[] buttons, AdapterView<?> adapterView, View view, int pos,
                                      long id) {
        handleMenuAction(buttons[pos]);
        hidePopupMenu(null);
    }

    /**
     * Turns the imported board letters into a board of at most 16 cells, one per letter. A space
     * or any character outside the list becomes 0 (empty). A letter at index i becomes 2^i, so 'A'
     * gives 2, 'B' gives 4 and 'Z' gives 2^26, which still fits an int. For example, "AB C" gives
     * "2,4,0,8".
     */
    private void loadImportedGame(int importedScore, int bestScore, String boardLetters, String history) {
        // Folds the letters to upper case before the index lookup in Tile.alphabetFull.
        boardLetters = boardLetters.toUpperCase();
        ArrayList<Integer> values = new ArrayList<Integer>();

        // Reads at most 16 letters and ignores the rest; a shorter string gives a list with fewer
        // entries.
        for (int i = 0; (i < boardLetters.length()) && (i < 16); i++) {
            char c = boardLetters.charAt(i);

            int index = Tile.alphabetFull.indexOf(c);
            int val = 0;
            if (index > 0) val = (int) Math.pow(2, index);
            values.add(val);
        }

        // Stored as a comma-separated list such as "2,4,0,8", the form gameView.loadGame reads
        // back from SAVED.
        String savedBoard = TextUtils.join(",", values);

        // The save must be written before loadGame() so that the board reloads the imported layout.
        saveString("SAVED", savedBoard); //save game now
        // saveLastScore stores LAST_SCORE and also sets the static score field.
        saveLastScore(importedScore);
        saveBestScore(bestScore);

        // An empty history is still written, which replaces any history from the previous game.
        saveString("HISTORY", history);
        gameView.loadGame();
    }

    /**
     * D-pad keys and the gamepad Y, A, X and B buttons map to the four moves. DPAD_CENTER falls
     * through to DEL, so both undo one move. Returns false for any other key so the caller can
     * pass it on.
     */
    private boolean handleKeyCode(int keyCode) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_BUTTON_Y:
                gameView.moveUp();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_BUTTON_A:
                gameView.moveDown();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BUTTON_X:
                gameView.moveLeft();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_B:
                gameView.moveRight();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                //undo last move
            case KeyEvent.KEYCODE_DEL:
                imgUndoClicked(null);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    //GUI handlers
    private void sendGameCodeByMail(boolean withHistory) {
        // The message/rfc822 type limits the chooser to apps that handle mail. withHistory is
        // handed to buildSaveData; the only caller here passes false.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822"); // maintype = "message"; subtype = "rfc822"
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Game Code");

        String gameCode = gameView.buildSaveData(withHistory);

        i.putExtra(Intent.EXTRA_TEXT, gameCode);

        try {
            startActivity(Intent.createChooser(i, "Send Mail"));
        } catch (Exception e) {
            showToast("There are no email clients installed.");
        }
    }

    /**
     * commit() writes synchronously, so the value is stored before return. prefs must be set in
     * onCreate before any of these helpers run.
     */
    static void saveInt(String key, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    static void saveBoolean(String key, Boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    static void saveString(String name, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(name, value);
        edit.commit();
    }

    /**
     * Sizes are set in raw pixels (COMPLEX_UNIT_PX), not sp, so callers pass pixel values derived
     * from the board size. A view that is none of these types is left as it is.
     */
    static void setTextSizeCompat(View view, int sizePixels) {
        if (view instanceof TextView) ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
        else if (view instanceof Button) ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
        else if (view instanceof EditText) ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
        else if (view instanceof AutoCompleteTextView) ((AutoCompleteTextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
        else if (view instanceof CheckBox) ((CheckBox) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
    }

    /**
     * Sizes the exit dialog from the shorter side of the screen. On a 1080 px side the logo is 864
     * px wide and 864*309/528 = 505 px high, and the two buttons are 1080/8 = 135 px high.
     */
    private void showExitDialog() {
        final View view = View.inflate(context, R.layout.exit_dialog, null);

        final ImageView logo = view.findViewById(R.id.imgExitLogo);
        ImageView cancel = view.findViewById(R.id.imgExitCancel);
        ImageView exit = view.findViewById(R.id.imgExit);

        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int minLength = Math.min(dm.widthPixels, dm.heightPixels);
        int logoWidth = minLength * 8 / 10;
        int logoHeight = logoWidth * 309 / 528;

        setViewSize(logo, logoWidth, logoHeight);
        int btnSize = minLength / 8;
        setViewSize(cancel, 0, btnSize);
        setViewSize(exit, 0, btnSize);

        // adManager exists only in the free build, and this dialog is reached only when the app is
        // not pro.
        // Both fields are read under the lock that populate holds, so they come from one entry.
        synchronized (adManager) {
            if (adManager.getIcon() != null) logo.setImageBitmap(adManager.getIcon());
            else logo.setImageResource(adManager.getIconRes());
        }

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(view).show();

        logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                // Tapping the logo opens the advertised app's store page and then closes the game.
                AdCampaign.openInPlayStore(context, adManager.getStoreUrl());
                MainActivity.this.finish();
            }
        });

        view.findViewById(R.id.imgExitCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        view.findViewById(R.id.imgExit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                MainActivity.this.finish();
            }
        });

        // Runs once the dialog is shown and its view has a real width, then resizes the logo to
        // fit it. With a view 960 px wide, the margin is 30, the logo is 900 px wide and
        // 900*309/528 = 526 px high.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int margin = view.getWidth() / 32;
                int size = view.getWidth() - margin * 2;
                setViewSize(logo, size, size * 309 / 528);
                ((LinearLayout) logo.getParent()).setPadding(margin, margin, margin, margin);
            }
        });

    }

    private void showExportDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_export).setTitle("Export/Save Game")
                .setMessage("This feature allows you to export or save the current game as a game code text.\n\n"
                        + "You can use this game code to restore or load this game again later in this or another device.")
                .setPositiveButton("EXPORT OPTIONS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showExportOptions();
                    }
                });
        alert.setNegativeButton("CANCEL", null).show();
    }

    /**
     * Each choice builds a game code without history (buildSaveData(false)); the switch keys on
     * the drawable id at the tapped row.
     */
    private void showExportOptions() {
        int icons[] = new int[]{R.drawable.ic_mail, R.drawable.ic_share, R.drawable.ic_copy};
        final String labels[] = new String[]{"Mail Game Code", "Share Game Code", "Copy to Clipboard"};

        IconMenuAdapter menu = new IconMenuAdapter(context, icons, labels, 0);

        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_export)
                .setTitle("Select Export Option")
                .setAdapter(menu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        switch (icons[index]) {
                            case R.drawable.ic_mail:
                                sendGameCodeByMail(false);
                                break;
                            case R.drawable.ic_copy:
                                ClipboardHelper helper = new ClipboardHelper();
                                helper.copyToClipboard(context,
                                        getString(R.string.app_name),
                                        gameView.buildSaveData(false));
                                showToast("Game Code copied to Clipboard");
                                break;
                            case R.drawable.ic_share:
                                shareText(gameView.buildSaveData(false));
                                break;
                        }
                    }
                }).
                setNegativeButton("CANCEL", null).show();
    }

    void showGameOverDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Game Over! You Lost.")
                .setCancelable(false)
                .setPositiveButton("RESTART", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarting resets the board, so the progress strip is redrawn to drop
                        // ticks for levels that are no longer reached.
                        gameView.startNewGame();
                        drawLevelProgress();
                    }
                });

        // Not cancellable, so the player must restart or undo. The undo count is two below the
        // history size, capped at 5: a size of 3 gives 1, a size of 6 gives 4, and a size of 7 or
        // more gives 5. A size of 2 or less gives 0, so the dialog has no undo button.
        int moves = 0;
        if (moveHistory.size() > 2) {
            moves = (moveHistory.size() > 6) ? 5 : (moveHistory.size() - 2);
        }
        if (moves > 0) {
            final int movesBack = moves;
            final String text = (moves == 1) ? "UNDO LAST MOVE" : "UNDO " + moves + " MOVES";
            dialog.setNeutralButton(text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If the undo cannot go back that far, the player sees a toast and a new game
                    // starts, so the dialog never leaves a lost board on screen.
                    boolean undone = gameView.undo(movesBack);
                    if (!undone) {
                        showShortToast("No more UNDO options available!");
                        gameView.startNewGame();
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * CLEAN_EXIT is committed at once by saveBoolean through its own editor, and EXIT_MODE follows
     * through this editor. System.exit then ends the process, so static fields such as score and
     * moveHistory start again from their initial values on the next launch.
     */
    void exitGame() {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("EXIT_MODE", true);
        saveBoolean("CLEAN_EXIT", true);
        editor.commit();

        super.finish();
        finish();
        System.exit(0);
    }

    /**
     * setPackage limits the intent to com.android.vending. If that app is missing, startActivity
     * throws, and the catch shows the play_error message.
     */
    public void openRatingPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_url)));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Exception e) {
            showErrorMessage(R.string.play_error);
        }
    }

    void confirmRestart() {
        new AlertDialog.Builder(this)
                .setTitle("Restart game?")
                .setPositiveButton("RESTART", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gameView.startNewGame();
                        drawLevelProgress();
                    }
                }).setNegativeButton("CANCEL", null).show();
    }

    public void updateScoreText() {
        // Posting to the view's queue lets the text change safely when called from another thread.
        // A score of 0 shows the app name, and 128 shows "128".
        scoreView.post(new Runnable() {
            public void run() {
                scoreView.setText((score == 0) ? getString(R.string.app_name) : (score + ""));
            }
        });
    }

    /**
     * An id that is not found makes the view null; the exception is swallowed and the loop moves
     * on to the next id.
     */
    void showViews(int... ids) {
        for (int id : ids) {
            try {
                View v = this.findViewById(id);
                v.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }
    }

    void showAllLevelsComplete() {
        new AlertDialog.Builder(this)
                .setTitle("All Levels Complete!!")
                .setPositiveButton("RESTART", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gameView.startNewGame();
                        drawLevelProgress();
                    }
                })
                .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The game is saved before exitGame, since exitGame ends the process.
                        gameView.saveGame();
                        exitGame();
                    }
                }).show();
    }

    /**
     * Draws one square per level after the first tile color, each pw pixels wide, and puts a tick
     * on the first level squares. With a 1080 px board and 11 colors there are 10 squares of 108
     * px, and a level of 4 ticks squares 0 to 3. Each square is filled with its color first, so
     * ticks from a higher earlier level are painted over without clearing the bitmap.
     * initProgressBitmap must have run first.
     */
    void drawLevelProgress() {
        int level = Tile.log2(gameView.getReachedNum());

        int levelCount = GameSettings.tileColors.length - 1;
        int pw = GameSettings.boardSize / levelCount;

        Canvas c = new Canvas(progressBitmap);
        Paint paint = new Paint();

        for (int i = 0; i < levelCount; i++) {
            paint.setColor(GameSettings.tileColors[i + 1]);
            Rect rect = new Rect(i * pw, 0, (i + 1) * pw, pw);
            c.drawRect(rect, paint);
            c.drawBitmap(GameSettings.frameBitmap, null, rect, paint);

            if (i < level) {
                c.drawBitmap(tickBitmap, null, rect, paint);
            }
        }
    }

    /**
     * The best score is written on every increment. With score 100, a stored best of 150 and an
     * increment of 60, both become 160, and updateBestScore hides the best label because the two
     * are equal.
     */
    public void addScore(int inc) {
        score += inc;

        updateScoreText();

        int bestScore = Math.max(score, getBestScore());
        saveBestScore(bestScore);
        updateBestScore(bestScore);
    }

    /**
     * Emptying every cache slot makes tiles render again in the new text mode; setMode calls this
     * before redrawing.
     */
    public void clearTileCache() {
        for (int i = 0; i < GameSettings.tileCache.length; i++) GameSettings.tileCache[i] = null;
    }

    public void resetScore() {
        score = 0;
        updateScoreText();
    }

    /**
     * The text size is a twentieth of the board width in pixels. Color.parseColor needs a form
     * such as "#ffff00" and throws IllegalArgumentException on anything it cannot parse.
     */
    void showColoredToast(final String text, int length, final String textHex, final String bgHex) {
        Toast toast = Toast.makeText(getApplicationContext(), text, length);
        final View toastView = toast.getView();
        final TextView toastText = toastView.findViewById(android.R.id.message);
        setTextSizeCompat(toastText, GameSettings.boardSize / 20);

        toastView.setBackgroundColor(Color.parseColor(bgHex));
        toastText.setTextColor(Color.parseColor(textHex));
        toast.show();
    }

    public BoardTileLayer getOverlayView() {
        return overlayView;
    }

    /**
     * Returns 0 until a best score has been stored.
     */
    public int getBestScore() {
        return prefs.getInt("BEST_SCORE", 0);
    }

    public int getScore() {
        return score;
    }

    void hideViews(int... ids) {
        for (int id : ids) {
            try {
                findViewById(id).setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The new state is saved as IS_MUTE, which onCreate reads back; playSound checks the flag on
     * every call.
     */
    public void btnMuteClicked(View view) {
        muted = !muted;
        saveBoolean("IS_MUTE", muted);
    }

    /**
     * Moves run on events whose action is not ACTION_DOWN, such as key up, so one press gives one
     * move. Down events, and keys handleKeyCode does not handle, go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action != KeyEvent.ACTION_DOWN) {
            if (handleKeyCode(keyCode)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The bitmap is pw * levelCount wide, which can be a little narrower than the board after
     * integer division: a 1080 px board with 7 levels gives pw 154 and a 1078 px strip. Called
     * from the layout callback, before drawLevelProgress first runs.
     */
    void initProgressBitmap() {
        progressImage = findViewById(R.id.imgProgress);

        int levelCount = GameSettings.tileColors.length - 1;
        int pw = GameSettings.boardSize / levelCount;
        progressBitmap = Bitmap.createBitmap(pw * levelCount, pw, Bitmap.Config.ARGB_8888);
        progressImage.setImageBitmap(progressBitmap);
        tickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick_white);
    }

    public void loadScore() {
        // Falls back to 0 when no LAST_SCORE has been saved.
        score = prefs.getInt("LAST_SCORE", 0);
        updateScoreText();
    }

    public void setMode(int mode) {
        // Picking the current mode again does nothing, which avoids clearing the cache and
        // redrawing for no reason.
        if (mode == GameSettings.textMode) return;

        GameSettings.textMode = mode;
        saveInt("MODE", mode);
        clearTileCache();

        gameView.redraw();
    }

    //GUI functions
    public void hideOptions(View view) {
        // Hides the click guard and shows the progress strip.
        hideViews(optionsIds);
        showViews(R.id.imgProgress);
    }

    public void hidePopupMenu(View view) {
        if (isViewVisible(R.id.layoutPopup))
            hideViews(R.id.layoutPopup);
    }

    void playSound(int sid) {
        // sid is 0 or 1, an index into soundIds. The call plays at full volume on both sides, with
        // priority 0, no loop and normal rate.
        if (!muted) soundPool.play(soundIds[sid], 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public void imgOverflowClicked(View view) {
        if (isViewVisible(R.id.layoutPopup)) hidePopupMenu(null);
        else showPopupMenu();
    }

    public void imgUndoClicked(View view) {
        // Undoes one step; the result is ignored, unlike in the game over dialog.
        gameView.undo(1);
    }

    /**
     * A width, height or text size of 0 or less leaves that property as it is. For example,
     * setViewsSize(0, adH, 0, ...) changes only the height.
     */
    void setViewSize(View v, int width, int height, int textSize) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (width > 0) params.width = width;
        if (height > 0) params.height = height;

        v.setLayoutParams(params);

        if (textSize > 0) {
            setTextSizeCompat(v, textSize);
        }
    }

    void setViewsSize(int width, int height, int textSize, int... ids) {
        for (int id : ids) {
            View v = this.findViewById(id);
            setViewSize(v, width, height, textSize);
        }
    }

    public void saveBestScore(int bestScore) {
        saveInt("BEST_SCORE", bestScore);
    }

    /**
     * Like openRatingPage, but opens more_url.
     */
    public void moreClicked(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.more_url)));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Exception e) {
            showErrorMessage(R.string.play_error);
        }
    }

    void showErrorMessage(int resId) {
        showToast(getString(resId));
    }

    /**
     * Checks run in this order: an open popup is closed; then a free build that has been played
     * more than twice shows the exit dialog; otherwise two presses within 2000 ms are needed. A
     * press at 0 s shows the toast, a second at 1.5 s finishes, and a second at 2.5 s starts the
     * wait again.
     */
    @Override
    public void onBackPressed() {

        if (isViewVisible(R.id.layoutPopup)) {
            hidePopupMenu(null);
            return;
        }

        if (!isPro && (AdCampaign.getPlayedCount(prefs) > 2)) {
            showExitDialog();
            return;
        }

        if (exitPending) {
            finish();
        } else {
            exitPending = true;
            showShortToast("Press again to exit");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Set first so that init(prefs, ...) and the static save helpers all see the same
        // preferences.
        prefs = this.getSharedPreferences("com.meldatia.game.color2048.prefs", Context.MODE_PRIVATE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Load the sound
        //one shot sound playing
        soundIds[0] = soundPool.load(this, R.raw.applause, 1);
        soundIds[1] = soundPool.load(this, R.raw.oops, 1);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);
        initAdView();

        init(prefs, new ProListener() {

        });

        container = findViewById(R.id.container);
        popupList = findViewById(R.id.listPopupMenu);
        actionGrid = findViewById(R.id.gridActionBar);
        gameContainer = findViewById(R.id.gameContainer);

        scoreView = findViewById(R.id.tvScore);
        bestScoreView = findViewById(R.id.tvBestScore);

        GameSettings.textMode = prefs.getInt("MODE", 0);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Starts with the full screen size and then takes away the ad, title bar and margin from
        // the height.
        GameSettings.boardSize = dm.widthPixels;
        GameSettings.maxBoardHeight = dm.heightPixels;

        int adH = getAdHeight();
        setViewsSize(0, adH, 0, R.id.adViewContainer);

        int menuBH = getResources().getDimensionPixelSize(R.dimen.titleBarHeight);
        int titleBH = Math.max(GameSettings.boardSize / 10, menuBH);
        int margin = GameSettings.boardSize / 16;

        // On a 1080x1920 screen with a 150 px ad, a 108 px title bar and a 67 px margin, the
        // height left is 1920-150-108-67 = 1595, so the board stays 1080 px.
        GameSettings.maxBoardHeight = GameSettings.maxBoardHeight - adH - titleBH - margin;
        GameSettings.boardSize = Math.min(GameSettings.boardSize, GameSettings.maxBoardHeight);
        // The score labels get a text size of half the title bar height, in pixels.
        setViewsSize(0, titleBH, titleBH / 2, R.id.tvScore, R.id.tvBestScore);
        setViewsSize(titleBH, titleBH, 0, R.id.imgUndo, R.id.imgOverflow);

        muted = prefs.getBoolean("IS_MUTE", false);
        hideViews(optionsIds);

        GameSettings.typeface = Typeface.createFromAsset(getAssets(), "LilitaOne-Regular.ttf");
        GameSettings.padding = 0;

        // gameView and overlayView are created only after the first layout pass, so they are null
        // until then. The listener removes itself so that later layout passes do not add another
        // board.
        gameContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gameView = new GameBoardView(context);
                overlayView = new BoardTileLayer(context);

                gameContainer.addView(gameView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                gameContainer.addView(overlayView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                GameSettings.board = gameView;
                GameSettings.overlayView = overlayView;

                // Touches anywhere in the outer container are passed to the board, so a swipe that
                // starts outside the board still counts.
                findViewById(R.id.gameContainerOuter).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gameView.dispatchTouchEvent(event);
                    }
                });

                initProgressBitmap();

                gameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // FIRST_TIME is cleared before the help is shown, so help opens automatically on
                // the first launch only.
                if (prefs.getBoolean("FIRST_TIME", true)) {
                    saveBoolean("FIRST_TIME", false);
                    showHelp();
                }
            }
        });

        int boardSize = GameSettings.boardSize;
        // The container is sized to a square board now, before the layout callback creates the
        // views inside it.
        setViewsSize(boardSize, boardSize, 0, R.id.gameContainer);

        // In free builds every onCreate adds one to the played count, which onBackPressed compares
        // with 2 to decide whether to show the exit dialog.
        if (!isPro) {
            adManager = new AdCampaign();
            adManager.loadAds(context);
            AdCampaign.incrementPlayedCount(prefs);
        }
    }

    @Override
    protected void onDestroy() {
        // The sounds loaded in onCreate are freed with the activity.
        soundPool.release();
        super.onDestroy();
    }

    public void saveLastScore(int inScore) {
        saveInt("LAST_SCORE", inScore);
        score = inScore;
    }

    void showToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    void showShortToast(String text) {
        showColoredToast(text, Toast.LENGTH_SHORT, "#000000", "#ffff00");
    }

    public void updateBestScore(final int bestScore) {
        // The text is posted to the view, but the visibility is set right away. The label is
        // hidden while the current score equals the best: a score of 160 with a best of 160 hides
        // it, and a score of 40 shows " 160".
        bestScoreView.post(new Runnable() {
            public void run() {
                bestScoreView.setText(" " + bestScore);
            }
        });
        bestScoreView.setVisibility((bestScore == score) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a help dialog that plays a frame animation; the image is sized to half the board once
     * the dialog is shown.
     */
    void showHelp() {
        hideOptions(null);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int offset = GameSettings.boardSize / 16;
        layout.setPadding(offset, offset, offset, offset);

        ImageView imageView = new ImageView(this);
        layout.addView(imageView);
        final AnimationDrawable frameAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.help_anim);
        imageView.setBackground(frameAnimation);

        ContextThemeWrapper themedContext = new ContextThemeWrapper( context, android.R.style.Theme_Holo_Light_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setView(layout);

        AlertDialog dialog = builder.create();

        dialog.show();

        int boardSize = GameSettings.boardSize;
        setViewSize(imageView, boardSize / 2, boardSize / 2, 0);
        // The animation is started through post so that start() runs once the image view is
        // attached and laid out.
        imageView.post(new Runnable() {
            public void run() {
                frameAnimation.start();
            }
        });
    }


}
