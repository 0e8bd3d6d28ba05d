/*
 * Shows an in-app browser as a full-screen dialog: a vertical layout with a thin progress bar, a
 * toolbar holding a close button, a single-line title and an optional right button, and a web view
 * built through ModalWebView. open stores the plugin call and URL pattern, then builds the dialog
 * on the main thread and resolves the call with a tabId equal to the call's callback id. The web
 * view's callbacks come back through the public on* methods, which send load events on the plugin
 * call, handle file choosing, downloads and HTTP basic auth, and close the modal when a URL
 * matches the pattern. Every close path ends in closeModalView, which cancels the dialog, sends a
 * closed event with the final URL and a userCancelled flag, and removes this tab from the plugin's
 * modal view map. A null modalContainer marks a view that is closed or not yet opened.
 */
package com.fendator.capacitor.plugin.tabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import filetypes.FileTypeChecker;
import filetypes.FileTypeResult;

import com.ralvabex.dustogo.R;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;
import com.microsoft.intune.mam.client.view.MAMWindowManagement;
import com.microsoft.intune.mam.client.widget.MAMRelativeLayout;
import com.microsoft.intune.mam.client.widget.MAMTextView;
import com.fendator.capacitor.plugin.documentViewer.DocumentPresenter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import matcher.UrlPatternMatcher;
import packages.PackageQueries;

public class ModalView {

    /**
     * Points at the most recently constructed ModalView, and is cleared only by closeModalView.
     */
    static ModalView instance;

    /**
     * Layout values captured once the dialog is shown, so setRightButton can size and colour a
     * button added later. themeColors holds the toolbar foreground colour array, not the
     * background.
     */
    private static class ModalLayoutInfo {
        public DisplayMetrics metrics;
        public int padding;
        public JSONArray themeColors;
        public ModalLayoutInfo(DisplayMetrics metrics, int padding, JSONArray themeColors) {
            this.metrics = metrics;
            this.padding = padding;
            this.themeColors = themeColors;
        }
    }

    private final FendatorTabs plugin;
    /**
     * Request code handed to the plugin when the file chooser activity is started.
     */
    private final String callbackId;
    private final Bridge bridge;

    /**
     * Set to null after each delivery in onFileChosen, so a chosen file reaches a callback at most
     * once.
     */
    private ValueCallback singleUploadCallback = null;
    private ValueCallback multiUploadCallback = null;
    private ModalWebView webViewProxy = null;
    /**
     * Null until open runs. Every event sent from this class goes out on this call, so the on*
     * callbacks and closeModalView expect open to have run first.
     */
    private PluginCall pluginCall = null;
    /**
     * Holds the pattern from the call's "pattern" option. checkUrlPattern uses it to decide when a
     * URL should close the modal.
     */
    private UrlPatternMatcher patternMatcher = new UrlPatternMatcher();

    private AlertDialog dialog;
    private LinearLayout modalContainer = null;
    private RelativeLayout toolbar = null;
    private LinearLayout closeButton = null;
    private LinearLayout rightButton = null;
    private ProgressBar progressBar = null;

    /**
     * Null until openModal has shown the dialog. setRightButton reads it without a check, so
     * updateRightButton must not be called before that.
     */
    private ModalLayoutInfo layoutInfo;

    public int progress = 0;
    /**
     * Checked by onReceivedHttpAuthRequest so a second auth request does not open another dialog.
     * This instance is passed to HttpAuthDialog, which can see this field.
     */
    public boolean authInProgress = false;

    public ModalView(FendatorTabs plugin, String callbackId) {
        // Overwritten by each new ModalView. closeModalView clears it only while it still points
        // at this object, so closing an older modal leaves a newer one registered.
        instance = this;
        this.bridge = plugin.getBridge();
        this.plugin = plugin;
        this.callbackId = callbackId;
    }

    /**
     * Closes with the web view's current URL and userCancelled false, because this path is taken
     * on request rather than by the user.
     */
    private void closeModal(Activity activity) {
        String url = getWebView().getUrl();
        closeModalView(activity, url, false);
    }

    private void notifyModalClosed(JSObject data) {
        FendatorTabs.Companion.sendEvent(pluginCall, FendatorTabs.TabEvent.CLOSED, data);
    }

    /**
     * Same close as closeModal, except the event reports userCancelled true because the user
     * pressed the close button.
     */
    private void returnToMainWebView() {
        closeModalView(bridge.getActivity(), getWebView().getUrl(), true);
    }

    /**
     * Touch handler shared by the close button and the right button. The pluginCall argument
     * decides which one it is: the close button is built with null and closes the modal, while the
     * right button carries the open call and only reports BUTTON_PRESSED so the web side can
     * react. Alpha drops to 0.3 on press and returns to 1.0 on release as visual feedback.
     * Returning false leaves the event unconsumed, so the view's normal touch handling still runs.
     */
    private boolean onCloseButtonTouch(PluginCall pluginCall, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setAlpha(0.3f);
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
            view.setAlpha(1.0f);

            if(pluginCall != null) {
                FendatorTabs.Companion.sendEvent(pluginCall, FendatorTabs.TabEvent.BUTTON_PRESSED, new JSObject());
            }
            else {
                Logger.info("Modal view close button pressed, returning to main webview.");

                // Closing touches the dialog and views, so it is posted to the UI thread.
                bridge.getActivity().runOnUiThread(this::returnToMainWebView);
            }
        }

        return false;
    }

    /**
     * Each label keeps HttpAuthDialog's default unless basicAuthConfig supplies a string under the
     * same key. For example, a config of {title: "Sign in"} changes only the title.
     */
    private void showAuthDialog(JSObject basicAuthConfig, WebView webView, HttpAuthHandler handler, String host,
                                String realm) {
        HttpAuthDialog.AuthDialogLabels labels = new HttpAuthDialog.AuthDialogLabels();
        labels.title = basicAuthConfig.getString("title", labels.title);
        labels.passwordLabel = basicAuthConfig.getString("passwordLabel", labels.passwordLabel);
        labels.usernameLabel = basicAuthConfig.getString("usernameLabel", labels.usernameLabel);
        labels.loginButtonTitle = basicAuthConfig.getString("loginButtonTitle", labels.loginButtonTitle);
        labels.cancelButtonTitle = basicAuthConfig.getString("cancelButtonTitle", labels.cancelButtonTitle);
        new HttpAuthDialog(bridge.getActivity(), this, webView, handler, host, realm, labels, true, true).show();
    }

    /**
     * Runs on the main thread, scheduled by open. The page loaded is the call's "url" option; the
     * url parameter is passed to ModalWebView.create instead. A missing theme, or a bgColor or
     * fgColor that is not a JSON array, rejects the call before any view is built, so nothing is
     * shown and the call is not resolved.
     */
    private void openModal(final PluginCall pluginCall, Activity activity, String url) {
        String callUrl = pluginCall.getString("url");

        String title = null;
        if (pluginCall.hasOption("title")) {
            title = pluginCall.getString("title");
        }

        String closeButtonCaption = null;
        if (pluginCall.hasOption("closeButtonTitle")) {
            closeButtonCaption = pluginCall.getString("closeButtonTitle");
        }

        if (!pluginCall.hasOption("theme")) {
            pluginCall.reject("`theme` is missing");
            return;
        }

        // default colors if not supplied
        JSONArray toolbarBgColor = null;
        JSONArray toolbarFgColor = null;

        if (pluginCall.hasOption("theme")) {
            JSONObject theme = pluginCall.getObject("theme");

            if (theme.has("bgColor")) {
                try {
                    toolbarBgColor = theme.getJSONArray("bgColor");
                } catch (JSONException e) {
                    e.printStackTrace();
                    pluginCall.reject("`theme.bgColor` is missing");
                    return;
                }
            }

            if (theme.has("fgColor")) {
                try {
                    toolbarFgColor = theme.getJSONArray("fgColor");
                } catch (JSONException e) {
                    e.printStackTrace();
                    pluginCall.reject("`theme.fgColor` is missing");
                    return;
                }
            }
        }

        Logger.info("Displaying modal view.");

        // create a new vertical layout as host for the modal elements
        modalContainer = new LinearLayout(activity);
        modalContainer.setOrientation(LinearLayout.VERTICAL);
        modalContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Colour arrays are read as [red, green, blue, alpha]. For example, [0, 0, 255, 128]
        // becomes Color.argb(128, 0, 0, 255), a half-transparent blue. If an element cannot be
        // read as an int, the grey default stays.
        int toolbarColor = 0xffeeeeee; //very light grey
        if (toolbarBgColor != null) {
            try {
                toolbarColor = Color.argb(toolbarBgColor.getInt(3), toolbarBgColor.getInt(0), toolbarBgColor.getInt(1), toolbarBgColor.getInt(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        modalContainer.setBackgroundColor(toolbarColor);

        //adding progress bar
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        progressBar.setBackgroundColor(Color.BLACK);
        modalContainer.addView(progressBar);

        // toolbar holding the close button and the title
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.toolbar = createToolbar(metrics, toolbarColor);
        this.closeButton = createCloseButton(metrics, closeButtonCaption, toolbarFgColor);
        // Id 11 is the anchor for the title's RIGHT_OF rule just below. The title uses 10 and the
        // right button 12, so these ids must stay distinct.
        this.closeButton.setId(11);

        //calculating the height of the toolbar buttons
        int padding = Math.round(32 * metrics.density);
        RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, padding);
        localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        this.toolbar.addView(this.closeButton, localLayoutParams);

        // set the title if supplied
        TextView textView = createTitleView(metrics, title, toolbarFgColor);
        localLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        localLayoutParams.addRule(RelativeLayout.RIGHT_OF, closeButton.getId());
        this.toolbar.addView(textView, localLayoutParams);

        modalContainer.addView(toolbar);

        // init web view and add it to our view
        Logger.info("Adding WebView Proxy");
        this.webViewProxy = new ModalWebView(this, activity);
        WebView mWebView = webViewProxy.create(url, pluginCall);
        // Weight 1.0 makes the web view take all the height left below the progress bar and
        // toolbar.
        modalContainer.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        mWebView.loadUrl(callUrl);

        // display dialog
        showDialog(modalContainer, activity);
        mWebView.requestFocus(View.FOCUS_DOWN);

        // layoutInfo must be set before setRightButton, which reads it to build the button.
        this.layoutInfo = new ModalLayoutInfo(metrics, padding, toolbarFgColor);
        this.setRightButton(pluginCall.getObject("buttonRight"));

        // The tabId equals the callback id, which closeModalView later uses as the key to remove
        // this view from the plugin's modal view map.
        pluginCall.resolve(new JSObject().put("tabId", pluginCall.getCallbackId()));
    }

    /**
     * Runs when the dialog is cancelled. The close notification is posted to the main looper
     * rather than run inline. The dialog reference is cleared so cancelDialog does nothing on a
     * later call, and the web view is destroyed because it is not used again.
     */
    private void onDialogCancelled(Handler mainHandler, Runnable onClose, DialogInterface it) {
        mainHandler.post(onClose);
        dialog = null;
        getWebView().destroy();
    }

    private String[] parseAcceptTypes(String inputTypes) {
        String[] defaultValue = new String[]{"*/*"};
        if (inputTypes == null) {
            return defaultValue;
        } else {
            String[] splitTypes = inputTypes.split(",");
            List<String> acceptTypeList = new ArrayList<>();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            for (String item : splitTypes) {
                if (item.startsWith(".")) {
                    String mimeType = mimeTypeMap.getMimeTypeFromExtension(item.substring(1));
                    if (mimeType != null) {
                        acceptTypeList.add(mimeType);
                    }
                } else if (mimeTypeMap.hasMimeType(item)) {
                    acceptTypeList.add(item);
                }
            }
            if (acceptTypeList.size() == 0) {
                return defaultValue;
            } else {
                return acceptTypeList.toArray(new String[0]);
            }
        }
    }

    /**
     * Opens a URI outside the web view. Types that FileTypeChecker reports as Viewable go to the
     * in-app document presenter. Anything else goes to an ACTION_VIEW intent, which is started
     * only if at least one activity resolves it; otherwise a warning is logged and nothing opens.
     * Static, so it reaches the bridge through the plugin's singleton instance rather than a
     * ModalView.
     */
    public static void openUriExternally(Uri uri, String mimeType) {
        Logger.info("Trying to open URI as intent: " + uri.toString());

        Bridge bridge = FendatorTabs.Companion.getInstance().getBridge();

        DocumentPresenter documentPresenter = DocumentPresenter.Companion.getInstance(bridge);

        if (FileTypeChecker.Companion.getInstance(bridge).check(uri.toString(), mimeType) instanceof FileTypeResult.Viewable) {
            documentPresenter.openDocument(uri.toString(), true, true, mimeType);

            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        AppCompatActivity activity = bridge.getActivity();
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activities = PackageQueries.queryIntentActivities(pm, intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(!activities.isEmpty()) {
            Logger.info("Allowing another Android app to handle URL: " + uri);

            activity.startActivity(intent);
        } else {
            Logger.warn("Attempted to open a URL which could not be handled: " + uri);
        }
    }

    /**
     * Does nothing when no dialog is showing, so onClose does not run on a repeated close. The
     * listener is set before cancel() so this cancel triggers it.
     */
    private void cancelDialog(Activity activity, Runnable onClose) {
        if (this.dialog == null) {
            return;
        }

        Handler mainHandler = new Handler(activity.getMainLooper());

        this.dialog.setOnCancelListener((it) -> onDialogCancelled(mainHandler, onClose, it));
        this.dialog.cancel();
    }

    /**
     * A title takes precedence over an icon. An object with neither, or an icon that can't be read,
     * leaves the toolbar unchanged.
     */
    private void setRightButton(JSObject buttonRight) {
        // A null buttonRight leaves any existing right button in place. updateRightButton removes
        // it before calling here when a clear is wanted.
        if(buttonRight != null) {
            LinearLayout newButton;
            if(buttonRight.has("title")) { //specifying the right button
                String caption = buttonRight.getString("title");


                // The button carries the open call, so a tap sends BUTTON_PRESSED instead of
                // closing the modal.
                newButton = this.createButton(layoutInfo.metrics, caption, null, layoutInfo.themeColors, pluginCall);
            }
            else if(buttonRight.has("icon")) {
                String icon = buttonRight.getString("icon");

                newButton = this.createButton(layoutInfo.metrics, "", icon, layoutInfo.themeColors, pluginCall);
                // createButton returns null when the icon asset cannot be opened or decoded.
                if (newButton == null) {
                    return;
                }
                // Icon buttons get padding on the container. Text buttons already get it on their
                // label through applyTextStyle.
                this.applyPadding(layoutInfo.metrics, newButton);
            }
            else {
                return;
            }

            newButton.setId(12);
            //select Title, reduce width
            TextView titleLabel = toolbar.findViewById(10);
            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleLabel.getLayoutParams();
            titleLayoutParams.addRule(RelativeLayout.LEFT_OF, newButton.getId());
            RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, layoutInfo.padding);
            // Removing the previous button keeps only one view with id 12 in the toolbar.
            if(this.rightButton != null) {
                toolbar.removeView(this.rightButton);
                this.rightButton = null;
            }

            // The right button should be always on the right side of the toolbar
            localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            this.rightButton = newButton;
            toolbar.addView(this.rightButton, localLayoutParams);
        }
    }

    /**
     * The minimum size comes from the activity's visible display frame, so the content fills the
     * screen area not covered by system bars. The slide animation is set once now and again in a
     * post to the decor view, so it is still in place after the window is set up.
     */
    private void showDialog(LinearLayout mainView, Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(activity, R.style.BrowserDialog);
        mainView.setMinimumWidth(rect.width());
        mainView.setMinimumHeight(rect.height());
        aBuilder.setView(mainView);
        this.dialog = aBuilder.create();
        Window dialogWindow = this.dialog.getWindow();

        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.SlidingDialogAnimation);
            dialogWindow.getDecorView().post(() -> dialogWindow.setWindowAnimations(R.style.SlidingDialogAnimation));
        }

        // Back key handling goes through onBackKey so back navigates the web view's history before
        // closing the modal.
        this.dialog.setOnKeyListener((it, keyCode, event) -> onBackKey(activity, it, keyCode, event));
        this.dialog.setTitle(null);
        this.dialog.show();
        Window window = this.dialog.getWindow();
        if (window != null) {
            // Applied after show() so the dialog's own sizing does not replace it.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Clearing these flags lets the dialog window take focus and use the input method, so
            // text fields in the web page can bring up the keyboard.
            MAMWindowManagement.clearFlags(window, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Four density-independent pixels vertically and twice that horizontally. At density 2.0 this
     * is 8 pixels top and bottom and 16 left and right.
     */
    private void applyPadding(DisplayMetrics metrics, View v) {
        int padding = Math.round(4 * metrics.density);
        v.setPadding(2 * padding, padding, 2 * padding, padding);
    }

    private void applyTextStyle(DisplayMetrics metrics, TextView text) {
        applyPadding(metrics, text);
        // Size is given in pixels as 18 times density, e.g. 36 pixels at density 2.0, so it scales
        // with density but ignores the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * metrics.density);
    }

    /**
     * Returns false, and does nothing, when the URL is null, the modal is already closed, or the
     * pattern does not match. On a match, the close is posted to the UI thread and the event
     * reports the matched URL with userCancelled false.
     */
    private boolean checkUrlPattern(String url) {
        if (url == null || modalContainer == null || !patternMatcher.matches(url)) {
            return false;
        }

        Logger.info("Match pattern hit in modal view, closing and returning current URL.");

        bridge.getActivity().runOnUiThread(() -> loadUrlInMain(url));

        return true;
    }

    /**
     * Builds a tappable toolbar button that shows either an icon from the app's public assets or a
     * text label. Colour comes from toolbarFgColor as [r, g, b, a], with the blue default kept if
     * it is absent or unreadable. Returns null only when an icon cannot be loaded.
     */
    private LinearLayout createButton(DisplayMetrics metrics, final String caption, String imagePath, JSONArray toolbarFgColor, final PluginCall pluginCall) {
        LinearLayout newButton = new LinearLayout(bridge.getActivity());
        newButton.setLongClickable(true);

        newButton.setOnTouchListener((view, event) -> onCloseButtonTouch(pluginCall, view, event));

        // set the button color to match the text
        int closeButtonColor = 0xff1c8dd9;
        if (toolbarFgColor != null) {
            try {
                closeButtonColor = Color.argb(toolbarFgColor.getInt(3), toolbarFgColor.getInt(0), toolbarFgColor.getInt(1), toolbarFgColor.getInt(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // set the text of the text button. Use the supplied text or "Close" if none supplied
        newButton.setGravity(Gravity.CENTER);
        if (imagePath != null) {
            ImageView iconImage = new ImageView(bridge.getActivity());
            iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconImage.setMinimumHeight(100);
            iconImage.setMinimumWidth(100);

            // The stream is closed by try-with-resources. A file that is not an image, where
            // createFromStream returns null, is handled the same way as a missing file.
            try (InputStream iconImageStream = bridge.getActivity().getAssets().open("public/" + imagePath)) {
                Drawable iconImageDrawable = Drawable.createFromStream(iconImageStream, null);
                if (iconImageDrawable == null) {
                    throw new IOException("Not an image: " + imagePath);
                }
                // Tinting the icon with the foreground colour makes it match text buttons and the
                // title.
                iconImageDrawable.setTint(closeButtonColor);
                iconImage.setImageDrawable(iconImageDrawable);
            } catch (IOException e) {
                Logger.error("Could not create button from image file: '" + imagePath);

                return null;
            }

            newButton.addView(iconImage);
        } else {
            MAMTextView labelElement = new MAMTextView(bridge.getActivity());

            if (caption != null) {
                labelElement.setText(caption);
            } else {
                // Fallback caption when no close button title was supplied.
                labelElement.setText("Close");
            }

            labelElement.setTextColor(closeButtonColor);
            labelElement.setGravity(Gravity.CENTER);
            applyTextStyle(metrics, labelElement);
            newButton.addView(labelElement);
        }

        return newButton;
    }

    private LinearLayout createCloseButton(DisplayMetrics metrics, final String caption, JSONArray toolbarFgColor) {
        // A null plugin call makes onCloseButtonTouch close the modal instead of sending an event.
        return createButton(metrics, caption, null, toolbarFgColor, null);
    }

    private TextView createTitleView(DisplayMetrics metrics, String title, JSONArray toolbarFgColor) {
        MAMTextView newTitle = new MAMTextView(bridge.getActivity());
        // setTitle and setRightButton find the title by id 10.
        newTitle.setId(10);

        if (title != null) {
            newTitle.setText(title);
        } else {
            newTitle.setText("");
        }

        int titleColor = Color.BLACK;
        if (toolbarFgColor != null) {
            try {
                titleColor = Color.argb(toolbarFgColor.getInt(3), toolbarFgColor.getInt(0), toolbarFgColor.getInt(1), toolbarFgColor.getInt(2));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        newTitle.setTextColor(titleColor);
        newTitle.setGravity(Gravity.START);
        // One line with an end ellipsis keeps a long title from growing the fixed-height toolbar.
        newTitle.setSingleLine();
        newTitle.setEllipsize(TextUtils.TruncateAt.END);
        applyTextStyle(metrics, newTitle);

        return newTitle;
    }

    private RelativeLayout createToolbar(DisplayMetrics metrics, int toolbarColor) {
        MAMRelativeLayout result = new MAMRelativeLayout(bridge.getActivity());
        // Toolbar height is 50 and side padding 8 density-independent pixels. At density 3.0 that
        // is 150 and 24 pixels.
        int toolbarHeight = Math.round(50 * metrics.density);
        int padding = Math.round(8 * metrics.density);
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight));
        result.setGravity(Gravity.CENTER);
        result.setBackgroundDrawable(new ColorDrawable(toolbarColor));
        result.setPadding(padding, 0, padding, 0);
        // Consuming every touch stops taps on the toolbar from reaching the layers underneath.
        result.setOnTouchListener((view, event) -> {
            Logger.info("Handle onTouch() => will be ignored to prevent click events on underlying layers.");
            return true;
        });

        return result;
    }

    /**
     * Acts only on the key-down of back while a web view exists, so the key-up does not trigger a
     * second action. It goes back in web history when it can; otherwise it closes the modal with
     * userCancelled true. Returns true whenever it acted, so the dialog's own back handling does
     * not also run.
     */
    private boolean onBackKey(Activity activity, DialogInterface dialog, int keyCode, KeyEvent event) {
        WebView webView = getWebView();
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK || webView == null) {
            return false;
        }

        if (webView.canGoBack()) {
            Logger.info("Back button pressed in modal view, navigating to previous URL.");

            webView.goBack();
        } else {
            Logger.info("Back button pressed, closing modal view.");

            closeModalView(activity, webView.getUrl(), true);
        }

        return true;
    }

    private void loadUrlInMain(String url) {
        closeModalView(bridge.getActivity(), url, false);
    }

    /**
     * Loading stops before the hand-off so the web view does not keep processing the download
     * response.
     */
    public void onDownloadStart(String url, String userAgent, String contentDispositionHeader, String contentType,
                                long contentLength) {
        getWebView().stopLoading();
        Logger.info("Received a file download response. Opening URL externally ");
        openUriExternally(Uri.parse(url), contentType);
    }

    /**
     * A null URI, such as from a cancelled pick, is passed on as null, so the page sees that the
     * selection ended.
     */
    public void onFileChosen(Uri uri) {
        Logger.info("Handling File upload value callbacks");

        if (singleUploadCallback != null) {
            singleUploadCallback.onReceiveValue(uri);
            singleUploadCallback = null;
        }

        if (multiUploadCallback != null) {
            if (uri != null) {
                Uri[] uriArray = new Uri[]{uri};
                multiUploadCallback.onReceiveValue(uriArray);
            } else {
                multiUploadCallback.onReceiveValue(null);
            }

            multiUploadCallback = null;
        }
    }

    public void onShowFileChooser(ValueCallback uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
        Logger.info("Received a file upload event. Opening native File Browser with MIME Types:");

        // The web view's callback is kept until onFileChosen delivers the result of the chooser
        // started below.
        multiUploadCallback = uploadMsg;
        Intent uploadIntent = new Intent(Intent.ACTION_GET_CONTENT);
        uploadIntent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] acceptTypes = parseAcceptTypes(TextUtils.join(",", fileChooserParams.getAcceptTypes()));

        uploadIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
        // The generic type is required with EXTRA_MIME_TYPES; the extra narrows what the chooser
        // offers.
        uploadIntent.setType("*/*");

        plugin.startActivityForResult(pluginCall, Intent.createChooser(uploadIntent, "File Browser"), callbackId);
    }

    public void onReceivedError(String description, String failingUrl) {
        Logger.warn("[Forge modal WebView error] " + description);

        JSObject data = new JSObject();
        data.put("url", failingUrl);
        data.put("description", description);

        FendatorTabs.Companion.sendEvent(pluginCall, FendatorTabs.TabEvent.LOAD_ERROR, data);
    }

    public void onPageFinished(String url) {
        JSObject data = new JSObject();
        data.put("url", url);

        FendatorTabs.Companion.sendEvent(pluginCall, FendatorTabs.TabEvent.LOAD_FINISHED, data);
    }

    public void onUrlChanged(String url) {
        checkUrlPattern(url);
    }

    public void onPageStarted(String url) {
        JSObject data = new JSObject();
        data.put("url", url);

        FendatorTabs.Companion.sendEvent(pluginCall, FendatorTabs.TabEvent.LOAD_STARTED, data);
    }

    /**
     * Progress runs 0 to 100. The bar hides at exactly 100 and shows again for any other value, so
     * a new page load brings it back.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);

        if (progress == 100) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Basic auth is handled only when basicAuthConfig.enabled is true and the page URL starts with
     * "https:". Returns true when auth is disabled, already in progress, or the page is not https.
     * Returns false when stored credentials are sent or when the login dialog is scheduled on the
     * main thread.
     */
    public boolean onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Logger.info("ModalView::onReceivedHttpAuthRequest");

        JSObject basicAuthConfig = pluginCall.getObject("basicAuthConfig");
        if (null != basicAuthConfig &&
                basicAuthConfig.getBoolean("enabled", false)) {

            if (this.authInProgress) {
                return true;
            }

            if (!view.getUrl().startsWith("https:")) {
                Logger.warn("Basic Auth is only supported for sites served over https");
                return true;
            }

            final String[] authCreds = view.getHttpAuthUsernamePassword(host, realm);

            // Stored credentials are used only if the handler allows it and the store returned at
            // least a username and a password.
            if (handler.useHttpAuthUsernamePassword() && null != authCreds && authCreds.length >= 2) {
                Logger.info("ModalView::onReceivedHttpAuthRequest useHttpAuthUsernamePassword is TRUE");
                Logger.info("\tStored credentials are: " + authCreds[0] + " ********");
                handler.proceed(authCreds[0], authCreds[1]);
                return false;
            } else {
                bridge.executeOnMainThread(() -> showAuthDialog(basicAuthConfig, view, handler, host, realm));

                return false;
            }

        } else {
            Logger.info("ModalView::onReceivedHttpAuthRequest basicAuth disabled.");
            return true;
        }
    }

    /**
     * The call and pattern are stored before the modal is built, so events and pattern checks that
     * arrive during the first load already have them.
     */
    public void open(final PluginCall pluginCall, String url) {
        this.pluginCall = pluginCall;
        patternMatcher.setPattern(pluginCall.getString("pattern"));

        final Activity activity = bridge.getActivity();

        bridge.executeOnMainThread(() -> openModal(pluginCall, activity, url));
    }

    /**
     * Unlike a direct setRightButton call, a null buttonRight here removes the current button and
     * leaves none.
     */
    public void updateRightButton(JSObject buttonRight) {
        if (this.rightButton != null) {
            toolbar.removeView(this.rightButton);
            this.rightButton = null;
        }

        this.setRightButton(buttonRight);
    }

    public void setTitle(String title) {
        // The lookup runs on the calling thread, but the text change is posted to the main thread.
        TextView textView = this.toolbar.findViewById(10);

        bridge.executeOnMainThread(() -> textView.setText(title));
    }

    public boolean matchesUrlPattern(String url) {
        return checkUrlPattern(url);
    }

    /**
     * Reads through webViewProxy, which is null until openModal runs.
     */
    public final WebView getWebView() {
        return webViewProxy.getWebView();
    }

    public void closeModalOnUiThread() {
        final Activity activity = bridge.getActivity();

        activity.runOnUiThread(() -> closeModal(activity));
    }

    /**
     * Returns early once modalContainer is null, so a second close sends no second event. The
     * closed event is sent after the dialog's cancel listener runs, through cancelDialog. The view
     * is also removed from the plugin's modal view map under the same callback id that was
     * returned as tabId.
     */
    public void closeModalView(Activity activity, String url, boolean isUserCanceled) {
        if (this.modalContainer == null) {
            return;
        }

        JSObject data = new JSObject();
        data.put("url", url);
        data.put("userCancelled", isUserCanceled);

        cancelDialog(activity, () -> notifyModalClosed(data));

        if (ModalView.instance == this) {
            ModalView.instance = null;
        }

        this.modalContainer = null;

        FendatorTabs.Companion.getInstance().getModalViews().remove(this.pluginCall.getCallbackId());
    }
}
