/*
 * Runs the app's splash screen and boot sequence: it loads the stored app settings, or fetches
 * them first with a progress dialog if none are stored, then styles the background, logo and text
 * from them. When the settings are dynamic it fetches them again and saves changed images under
 * the files directory's "resources" folder, then downloads the publications XML and starts the tab
 * host activity. The fields appSettings, usesCustomSplash, portURL, landURL and loaded are shared
 * by these steps. doesUseCustomSplash must run before loadCustomSplash and before the download
 * list is built, because both read the URLs it sets.
 */
package com.sollario.android.reader.framework.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Counter;
import com.sollario.android.reader.framework.core.PS_Sollario;
import com.sollario.android.reader.framework.core.PS_Resource;
import com.sollario.android.reader.framework.download.PS_BitmapRetriever;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PS_Splashscreen extends PS_Activity {
    
    protected PS_Application application;
    private PS_AppSettings appSettings;
    /**
     * Taken from the "firstCommand" extra and passed on unchanged to the tab host; it stays 0 when
     * the intent has no extras.
     */
    private int INITIAL_COMMAND;
    /**
     * Set only in launch, just before finish; once true, error dialogs, background changes and the
     * dynamic logo reload are suppressed.
     */
    protected boolean loaded = false;
    boolean usesCustomSplash = false;
    /**
     * Set by doesUseCustomSplash; landURL falls back to portURL when no separate landscape URL is
     * given.
     */
    private String portURL = null;
    private String landURL = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT closes the splash at once without
        // booting, so the boot sequence does not run a second time.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            application = ((PS_Application) getApplication());

            setOrientation();

            // Full screen is applied only when the resource string parses as true and the
            // application reports isMidTab; any other string parses as false.
            if (Boolean.parseBoolean(getString(R.string.ps_fullscreen_mode))) {
                if(application.isMidTab) {
                    setFullScreen();
                }
            }
            setContentView(R.layout.ps_splashscreen);
            // getInt returns 0 when the key is missing.
            if(getIntent().getExtras() != null) {
                INITIAL_COMMAND = getIntent().getExtras().getInt("firstCommand");
            }
            tryBoot();
        }
    }

    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void setOrientation() {
        // Only non-tablet devices are locked to portrait; tablets keep the default orientation.
        if(!application.isTab) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        application = null;
    }


    /**
     * With stored settings it styles the screen at once; dynamic settings are then refreshed from
     * the network before the feeds load, and static ones go straight to the feeds. With no stored
     * settings, initialize fetches them and calls tryBoot again, and that second pass takes the
     * stored-settings branch, which for dynamic settings fetches them once more.
     */
    protected void tryBoot() {
        if (!isFinishing()) {
            appSettings = application.getAppSettingsManager().getAppSettings();
            if (appSettings != null) {
                boot();
                loadLogoImg();
                setTextColors();
                if (appSettings.isDynamic) {
                    loadNewSettings(new PS_Sollario.GenericListener() {
                        @Override
                        public void finished() {
                            preLoadFeeds();
                            // The subclass hook runs after the feed download has been requested.
                            appSettingsLoaded();
                        }

                        @Override
                        public void cancelled() {
                            initializeError();
                        }
                    });
                } else {
                    preLoadFeeds();
                }
            } else {
                initialize();
            }
        }
    }

    protected void preLoadFeeds() {
        if(!isFinishing()) {
            // A failed publications download shows the retry dialog instead of launching.
            application.downloadPublicationsXml(new PS_Counter.CounterListener() {

                @Override
                public void finished(boolean success) {
                    if (success) {
                        tryLaunch();
                    } else {
                        initializeError();
                    }
                }
            });
        }
    }

    /**
     * Subclasses can override this to delay launching; here it launches at once.
     */
    protected void tryLaunch() {
        launch();
    }

    public void launch() {
        if(!isFinishing()) {
            // appReady runs before the tab host starts; loaded is set before finish so later
            // callbacks leave the screen alone.
            application.appReady();
            Intent intent = new Intent(this, application.getTabHostActivity());
            intent.putExtra("firstCommand", INITIAL_COMMAND);

            startActivity(intent);
            loaded = true;
            finish();
        }
    }

    /**
     * Besides closing this activity, it sends SPLASH_KILL_INTENT when a custom splash is in use,
     * so any local receiver registered for that action can close too.
     */
    @Override
    public void finish() {
        super.finish();

        //Kill custom splash if its active
        if(usesCustomSplash) {
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
            Intent i = new Intent(PS_FullPageAd.SPLASH_KILL_INTENT);
            bm.sendBroadcast(i);
        }
    }

    /**
     * The background is set only when both bgColour and useGradientBackground are present: "yes",
     * ignoring case, gives the gradient and any other value gives the plain colour. The logo loads
     * unless showlogo is "no", and a null showlogo skips it.
     */
    protected void boot() {
        if (appSettings.bgColour != null && appSettings.useGradientBackground != null) {
            if (appSettings.useGradientBackground.equalsIgnoreCase("yes")) {
                setBgGradient();
            }
            else {
                setBgColour(appSettings.bgColour);
            }
        }

        if (appSettings.showlogo != null) {
            if (!appSettings.showlogo.equalsIgnoreCase("no")) {
                loadLogoImg();
            }
        }

        doesUseCustomSplash();
        if (usesCustomSplash) {
            loadCustomSplash();
        }
    }


    /**
     * Re-picks the custom splash image for the new orientation; it does nothing when
     * usesCustomSplash is false.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        loadCustomSplash();
    }


    /**
     * A URL counts only if it is longer than one character, so a one-character value such as "x"
     * is treated as absent. Tablets read the IPad settings and all other devices read the IPhone
     * ones.
     */
    protected void doesUseCustomSplash() {
        usesCustomSplash = false;
        if(application.isTab) {
            if (appSettings.openingscreenurlIPad != null && appSettings.openingscreenurlIPad.length() > 1) {
                usesCustomSplash = true;
                portURL = appSettings.openingscreenurlIPad;
                landURL = portURL;

                if (appSettings.openingscreenurlIPadLand != null && appSettings.openingscreenurlIPadLand.length() > 1) {
                    landURL = appSettings.openingscreenurlIPadLand;
                }
            }
        }
        else {
            if(appSettings.openingscreenurlIPhone != null && appSettings.openingscreenurlIPhone.length() >1) {
                usesCustomSplash = true;
                portURL = appSettings.openingscreenurlIPhone;
                landURL = portURL;

                if(appSettings.openingscreenurlIPhoneLand != null && appSettings.openingscreenurlIPhoneLand.length() > 1) {
                    landURL = appSettings.openingscreenurlIPhoneLand;
                }
            }
        }
    }

    /**
     * Portrait reads splash_port.png and any other orientation reads land_port.png, the two names
     * loadNewSettings saves the splash URLs under. A missing or undecodable file gives a null
     * bitmap and the current layout stays. Otherwise the whole content view is replaced by the
     * custom splash layout.
     */
    protected void loadCustomSplash() {
        if (usesCustomSplash) {
            String fileUri;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fileUri = getFilesDir() + "/resources/" + "splash_port.png";
            }
            else {
                fileUri = getFilesDir() + "/resources/" + "land_port.png";
            }
            final Bitmap bm = getBitmap(fileUri);
            if (bm != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setContentView(R.layout.ps_custom_splash);

                        //Setup image view
                        ImageView iv = (ImageView) findViewById(R.id.iv_custom_splash);
                        iv.setImageBitmap(bm);
                    }
                });
            }
        }
    }

    /**
     * Fetches the settings XML, parses it and stores it in the settings manager, then recomputes
     * the custom splash and background. Images are downloaded again only when the stored
     * "lastModified" value (default "never") differs from the new settings' value. The counter's
     * callback saves the new value only if every download succeeded, so a failed run retries on
     * the next start. In both cases it reloads the logo and splash and calls listener.finished, so
     * a failed image download does not stop the boot.
     */
    protected void loadNewSettings(final PS_Sollario.GenericListener listener) {
        PS_HttpRetriever httpRetriever = new PS_HttpRetriever(this, application.getAppSettingsURL(), new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                if (!isFinishing()) {
                    PS_XmlParser parser = new PS_XmlParser();

                    appSettings = parser.parseAppSettingsResponse(result);
                    application.getAppSettingsManager().setAppSettings(appSettings);

                    // Must run before the resource list below, which reads portURL and landURL.
                    doesUseCustomSplash();

                    if (appSettings.bgColour != null && appSettings.useGradientBackground != null) {
                        if (appSettings.useGradientBackground.equalsIgnoreCase("yes")) {
                            setBgGradient();
                        } else {
                            setBgColour(appSettings.bgColour);
                        }
                    }

                    ArrayList<PS_Resource> resources = new ArrayList<PS_Resource>();

                    String lastMod = getPreferences(Context.MODE_PRIVATE).getString("lastModified", "never");
                    if (!lastMod.equals(appSettings.lastModified)) {
                        if (appSettings.showHeader != null && appSettings.showHeader.equalsIgnoreCase("yes")) {
                            if (application.isTab) {
                                // Tablets always add both header URLs; phones use the "Ret" URL
                                // when it is not null and otherwise the plain one.
                                resources.add(new PS_Resource(appSettings.LogoPortTablet, "header_port.jpg"));
                                resources.add(new PS_Resource(appSettings.LogoLandTablet, "header_land.jpg"));
                            } else {
                                if (appSettings.LogoPortPhoneRet != null) {
                                    resources.add(new PS_Resource(appSettings.LogoPortPhoneRet, "header_port.jpg"));
                                } else {
                                    resources.add(new PS_Resource(appSettings.LogoPortPhone, "header_port.jpg"));
                                }
                                if (appSettings.LogoLandPhoneRet != null) {
                                    resources.add(new PS_Resource(appSettings.LogoLandPhoneRet, "header_land.jpg"));
                                } else {
                                    resources.add(new PS_Resource(appSettings.LogoLandPhone, "header_land.jpg"));
                                }
                            }
                        }
                        // The brand logo is downloaded only when showlogo is "yes", ignoring case,
                        // while boot shows the logo for any value other than "no".
                        if (appSettings.brandlogo != null && appSettings.brandlogo.length() > 0 && appSettings.showlogo != null && appSettings.showlogo.equalsIgnoreCase("yes")) {
                            resources.add(new PS_Resource(appSettings.brandlogo, "logo.jpg"));
                        }
                        if (appSettings.placeholderimage != null && appSettings.placeholderimage.length() > 0) {
                            resources.add(new PS_Resource(appSettings.placeholderimage, "placeholder.png"));
                        }
                        if (portURL != null) {
                            resources.add(new PS_Resource(portURL, "splash_port.png"));
                        }
                        if (landURL != null) {
                            resources.add(new PS_Resource(landURL, "land_port.png"));
                        }
                        if (appSettings.backgroundTileImage != null && !appSettings.backgroundTileImage.isEmpty()) {
                            resources.add(new PS_Resource(appSettings.backgroundTileImage, "background_tile.png"));
                        }
                    }

                    // Created with the number of queued downloads; each retrieveResource call
                    // decrements it once.
                    PS_Counter counter = new PS_Counter(resources.size(), new PS_Counter.CounterListener() {
                        @Override
                        public void finished(boolean success) {
                            if (success) {
                                // commit writes synchronously, so the stamp is stored before the
                                // logo and splash reload.
                                SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
                                editor.putString("lastModified", appSettings.lastModified);
                                editor.commit();
                            }

                            loadLogoImg();
                            loadCustomSplash();
                            listener.finished();
                        }
                    });

                    for (PS_Resource resource: resources) {
                        retrieveResource(resource, counter);
                    }
                }
            }
            @Override
            public void cancelled() {
                initializeError();
            }
        });
        httpRetriever.execute();
    }

    protected void retrieveResource(final PS_Resource resource, final PS_Counter counter) {
        // mkdirs creates the resources folder on the first run; it returns false, with no error,
        // if the folder already exists.
        final String folderPath = getFilesDir() + "/resources";
        File folder = new File(folderPath);
        folder.mkdirs();
        PS_BitmapRetriever bitmapRetriever = new PS_BitmapRetriever(resource.url, new PS_BitmapRetriever.BitmapRetrieverListener() {
            @Override
            public void finished(Bitmap bitmap) {
                if (!isFinishing()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless and ignores the quality value 40; files named ".jpg"
                    // therefore hold PNG data, which BitmapFactory decodes by content.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

                    try {
                        File file = new File(folderPath + "/" + resource.filePath);
                        // createNewFile does nothing for an existing file, and the
                        // FileOutputStream then truncates it, so an older image is overwritten.
                        file.createNewFile();

                        FileOutputStream fo = new FileOutputStream(file);
                        try {
                            fo.write(bytes.toByteArray());
                        } finally {
                            fo.close();
                        }

                        counter.dec(true);
                        // Returning here skips the failure decrement below, so a successful write
                        // counts only once.
                        return;

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached only when the write threw; while the activity is finishing the
                    // result is dropped without touching the counter.
                    counter.dec(false);
                }
            }

            @Override
            public void cancelled() {
                counter.dec(false);
            }
        });
        bitmapRetriever.execute();
    }

    /**
     * Shows a progress dialog during a full settings fetch; on success tryBoot runs again and now
     * finds the stored settings.
     */
    protected void initialize() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.str_initializing));
        progressDialog.show();

        loadNewSettings(new PS_Sollario.GenericListener() {
            @Override
            public void finished() {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                tryBoot();
                appSettingsLoaded();
            }

            @Override
            public void cancelled() {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                initializeError();
            }
        });
    }

    protected void appSettingsLoaded() {}

    /**
     * No dialog appears after launch or while finishing. Retry calls initialize and repeats the
     * full settings fetch, not just the feed download; Cancel finishes the activity.
     */
    protected void initializeError() {
        if (!loaded && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("A problem occurred. Check your network connection.")
                    .setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                            initialize();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Posting to the view runs the change on its UI thread; the two colour strings are parsed by
     * Color.parseColor and drawn top to bottom.
     */
    @SuppressWarnings("deprecation")
    private void setBgGradient() {
        if (!loaded) {
            final View view = findViewById(R.id.splash_background);
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        int[] colors = {Color.parseColor(appSettings.gradientTopColour), Color.parseColor(appSettings.gradientBottomColour)};
                        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                        view.setBackgroundDrawable(gradient);
                    }
                });
            }

        }
    }

    /**
     * Posted to the view like the gradient; the string is converted by PS_Sollario.getColourCode.
     */
    protected void setBgColour(final String bgColour) {
        if(!loaded) {
            final View view = findViewById(R.id.splash_background);
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        view.setBackgroundColor(PS_Sollario.getColourCode(bgColour));
                    }
                });
            }
        }
    }

    /**
     * Returns null when the file is missing, because FileNotFoundException is an IOException, when
     * decoding fails, or when memory runs out, so callers only need a null check.
     */
    protected Bitmap getBitmap(String fileUri) {
        Bitmap bitmap = null;
        try {
            File file = new File(fileUri);
            FileInputStream fis = new FileInputStream(file);

            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false; // Disable Dithering mode
            bfOptions.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
            bfOptions.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future

            if(fis != null){
                bitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
                fis.close();
            }


        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Dynamic settings show the downloaded logo.jpg, but only before launch; static settings
     * always use the bundled drawable. A missing logo file leaves the view unchanged.
     */
    protected void loadLogoImg() {
        final ImageView view = (ImageView) findViewById(R.id.splash_logo);

        if (view != null) {
            view.post(new Runnable() {

                @Override
                public void run() {
                    if(appSettings.isDynamic) {
                        if (!loaded) {
                            Bitmap bm = getBitmap(getFilesDir() + "/resources/logo.jpg");
                            if(bm != null) {
                                view.setImageBitmap(bm);
                            }
                        }
                    }
                    else {
                        view.setImageResource(R.drawable.ps_splash_logo);
                    }
                }
            });
        }

    }

    /**
     * Both text views get the same application text colour, and each is skipped if the layout
     * lacks it.
     */
    protected void setTextColors() {

        final TextView tv = (TextView) findViewById(R.id.splash_tv_1);

        if(tv != null) {
            tv.post(new Runnable() {

                @Override
                public void run() {
                    tv.setTextColor(application.getTextColor());
                }
            });
        }

        final TextView tv2 = (TextView) findViewById(R.id.splash_tv_2);

        if(tv2 != null) {
            tv2.post(new Runnable() {

                @Override
                public void run() {
                    tv2.setTextColor(application.getTextColor());
                }
            });
        }
    }


    /**
     * Goes through the finish override, so Back also sends the custom splash kill broadcast.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
