/*
 * Shows the details of one saved speed test result and lets the user remove, share or copy it.
 * onCreate picks the skin and layout, reads the result from the launching intent into a static
 * field, and sizes a map panel and a signal panel, showing only one of them. Which one depends on
 * whether the result has coordinates. In the map case it asks the map fragment for its map, and
 * onMapReady later places a marker at the result's location. The button handlers call shareResult
 * and buildResultText, and buildResultHtml fills the main text; when no result is available the
 * screen closes at once with result code 2.
 */
package app.speedtest.hecarim;

import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pt.speedtest.ezreals.R;

/**
 * Also receives the asynchronous map callback, but onCreate registers this instance with the map
 * fragment only in the branch where the result has usable coordinates, so onMapReady runs only in
 * that case.
 */
public class ScoreInfoActivity extends FragmentActivity implements OnMapReadyCallback{

    /**
     * The result on screen, read by onCreate, the button handlers, onMapReady, shareResult and the
     * copy handler. Because the field is static, a launch whose intent carries no extras keeps
     * whatever result an earlier instance loaded; it is null only until the first successful load.
     */
    private static SpeedTestResult result = null;
    /**
     * Assigned only in onMapReady, so it stays null whenever the signal panel is shown instead of
     * the map.
     */
    private GoogleMap googleMap = null;

    /**
     * The skin flag is read before setContentView because it chooses both the theme and the
     * layout, and every later findViewById call depends on which layout was inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Main.modernSkin) {
            setTheme(R.style.SpeedTestTheme);
            setContentView(R.layout.activity_score_info);
        }

        else {
            setTheme(R.style.SpeedTestThemeClassic);
            setContentView(R.layout.activity_score_info_classic);
        }

        // The root layout gets a background image from assets, using a different file for the
        // classic skin and for the modern skin.
        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.result_info_root_layout);
        // On IOException the stack trace is printed and the root keeps the background declared in
        // the layout, so the screen still opens.
        try {

            if(!Main.modernSkin)
            rootLayout.setBackgroundDrawable(ImageLoader.loadClassicBackground(SpeedTestApp.getAppContext(), "tlo_classic_system_info.png", false));

            else
            rootLayout.setBackgroundDrawable(ImageLoader.loadBackground(SpeedTestApp.getAppContext(), "tlo.jpg", false));

        }

        catch(IOException e){ e.printStackTrace(); }

        // The header image may be missing from the inflated layout; when present, tapping it opens
        // a web page in whatever app handles ACTION_VIEW for that link.
        ImageView resultHeader = (ImageView) findViewById(R.id.result_info_header);

        if(resultHeader != null)
            resultHeader.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // If no installed app can handle the link, the exception is caught and
                    // ignored, so the tap simply does nothing.
                    try{
                        Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.nettest.example/android/"));
                        startActivity(nav);
                    }

                    catch (ActivityNotFoundException anfe) {

                    }
                }

            });

        // The launching intent is expected to carry the result as a Serializable extra under the
        // key "result_item".
        Bundle scoreInfoBundle = getIntent().getExtras();

        if(scoreInfoBundle != null)
            result = (SpeedTestResult) scoreInfoBundle.getSerializable("result_item");

        if(result != null) {

            // Both the map panel and the signal panel are sized and anchored below the buttons
            // panel, and then only one is made visible. Setting the other to GONE keeps it from
            // taking any space.
            LinearLayout mapLayout = (LinearLayout)findViewById(R.id.result_info_map_panel);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mapLayout.getLayoutParams());
            // The integer arithmetic multiplies before it divides, so a 1920-pixel-high screen
            // gives 1920 * 3 / 10 = 576 pixels for the map panel.
            final int mapLayoutHeight = Main.screenHeight(this) * 3 / 10;
            final int mapLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = mapLayoutHeight;
            params.width = mapLayoutWidth;
            // Each margin is 10 dp on the left, right and bottom, converted to pixels and
            // truncated by the int cast. At density 1.5 each margin is 15 px, and at 2.625 it is
            // 26 px.
            params.setMargins((int)dpToPx(getApplicationContext(), 10), 0, (int)dpToPx(getApplicationContext(), 10), (int)dpToPx(getApplicationContext(), 10));
            params.addRule(RelativeLayout.BELOW, R.id.result_info_buttons_panel);
            mapLayout.setLayoutParams(params);

            LinearLayout signalLayout = (LinearLayout)findViewById(R.id.result_info_signal_panel);
            RelativeLayout.LayoutParams signalParams = new RelativeLayout.LayoutParams(signalLayout.getLayoutParams());
            // The signal panel takes two tenths of the screen height, for example 1920 * 2 / 10 =
            // 384 pixels.
            final int signalLayoutHeight = Main.screenHeight(this) * 2 / 10;
            final int signalLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            signalParams.height = signalLayoutHeight;
            signalParams.width = signalLayoutWidth;
            signalParams.setMargins((int)dpToPx(getApplicationContext(), 10), 0, (int)dpToPx(getApplicationContext(), 10), (int)dpToPx(getApplicationContext(), 10));
            signalParams.addRule(RelativeLayout.BELOW, R.id.result_info_buttons_panel);
            signalLayout.setLayoutParams(signalParams);

            // 91.0 and 181.0 lie outside the valid latitude and longitude ranges, so a result
            // holding either value is treated as having no location. The map is then hidden and a
            // network icon is shown instead. Only these exact values take this branch; any other
            // value goes to the map branch.
            if(result.getLatitude() == 91.0 || result.getLongitude() == 181.0) {

                ImageView signalImg = (ImageView) findViewById(R.id.result_info_signal_signal_img);

                // The icon comes from getSignalIconRes using the result's network type code.
                if(signalImg != null)
                    signalImg.setImageDrawable(getResources().getDrawable(getSignalIconRes(result.getNetworkType())));

                //wykazanie panelu dla sygnalu
                mapLayout.setVisibility(LinearLayout.GONE);
                signalLayout.setVisibility(LinearLayout.VISIBLE);

                // The data scroll view fills the remaining space. It is anchored below the signal
                // panel here and below the map panel in the other branch, so it always sits under
                // whichever panel is visible.
                ScrollView scoreInfoContentLayout = (ScrollView)findViewById(R.id.result_info_data_content);
                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(scoreInfoContentLayout.getLayoutParams());
                final int scoreInfoContentLayoutHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
                final int scoreInfoContentLayoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
                contentParams.height = scoreInfoContentLayoutHeight;
                contentParams.width = scoreInfoContentLayoutWidth;
                contentParams.setMargins((int)dpToPx(getApplicationContext(), 10), 0, (int)dpToPx(getApplicationContext(), 10), (int)dpToPx(getApplicationContext(), 10));
                contentParams.addRule(RelativeLayout.BELOW, R.id.result_info_signal_panel);
                contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                scoreInfoContentLayout.setLayoutParams(contentParams);


            }

            else {

                //wykazanie panelu dla mapy
                mapLayout.setVisibility(LinearLayout.VISIBLE);
                signalLayout.setVisibility(LinearLayout.GONE);

                ScrollView scoreInfoContentLayout = (ScrollView)findViewById(R.id.result_info_data_content);
                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(scoreInfoContentLayout.getLayoutParams());
                final int scoreInfoContentLayoutHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
                final int scoreInfoContentLayoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
                contentParams.height = scoreInfoContentLayoutHeight;
                contentParams.width = scoreInfoContentLayoutWidth;
                contentParams.setMargins((int) dpToPx(getApplicationContext(), 10), 0, (int) dpToPx(getApplicationContext(), 10), (int) dpToPx(getApplicationContext(), 10));
                contentParams.addRule(RelativeLayout.BELOW, R.id.result_info_map_panel);
                contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                scoreInfoContentLayout.setLayoutParams(contentParams);

                // The map arrives asynchronously: getMapAsync later calls onMapReady on this
                // activity, which adds the marker and moves the camera.
                SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.result_info_map);
                mapFragment.getMapAsync(this);

            }

            // The remove and copy handlers are attached only when their buttons are found in the
            // inflated layout.
            ImageButton removeItemButton = (ImageButton)findViewById(R.id.result_info_remove_btn);
            ImageButton shareItemButton = (ImageButton)findViewById(R.id.result_info_share_btn);
            ImageButton copyInfoButton = (ImageButton)findViewById(R.id.result_info_copy_btn);

            // Sharing needs an id for the link, so the button is enabled only if the test id or
            // the Polish test id is positive. These are the two link forms built in shareResult.
            if(result.getTestId()>0 || result.getTestIdPl()>0) shareItemButton.setEnabled(true);

            else shareItemButton.setEnabled(false);

            if(removeItemButton != null) {
                removeItemButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Result code 3 with an empty intent tells the launching activity that the
                        // user asked to remove this result. This screen does not delete anything
                        // itself.
                        Intent returnIntent = new Intent();
                        setResult(3, returnIntent);
                        finish();
                    }
                });
            }

            if(shareItemButton != null) {
                shareItemButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A string resource is passed as the share subject; shareResult builds the
                        // link and the message.
                        shareResult(getResources().getString(pt.speedtest.ezreals.R.string.mojeWynikiTxt));
                    }
                });
            }

            if(copyInfoButton != null) {
                copyInfoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The clipboard receives the one-line summary from buildResultText rather
                        // than the HTML shown on screen. The custom toast then confirms the copy.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(buildResultText(result));
                        showCustomToast(getResources().getString(pt.speedtest.ezreals.R.string.raportSkopiowanyTxt));
                    }
                });
            }

            TextView dateTxt = (TextView)findViewById(R.id.result_info_date_txt);
            TextView dataTxt = (TextView)findViewById(R.id.result_info_data_txt);
            TextView signalTxt = (TextView)findViewById(R.id.result_info_signal_txt);
            // Both fonts are loaded from assets. The texts below are filled only when both
            // typefaces are non-null.
            Typeface typefaceNormal = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
            Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/arial-bold.ttf");

            if(typefaceNormal != null && typefaceBold != null) {

                if(dateTxt != null) { dateTxt.setTypeface(typefaceBold); dateTxt.setText(result.getDate()); }
                // Html.fromHtml turns the markup from buildResultHtml into styled text whose
                // values appear larger, bold and coloured.
                if(dataTxt != null) { dataTxt.setTypeface(typefaceNormal); dataTxt.setText(Html.fromHtml(buildResultHtml(result))); }
                // The signal text view only gets the bold font here; its text is not set in this
                // method.
                if(signalTxt != null) { signalTxt.setTypeface(typefaceBold); }

            }

        }

        else {
            // With no result there is nothing to show, so the screen returns result code 2 with an
            // empty intent and finishes.
            Intent returnIntent = new Intent();
            setResult(2, returnIntent);
            finish();
        }

        ((SpeedTestApp)getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("i_results_view").build());
    }

    /**
     * Multiplies by the display's density scale factor. For example, 10 dp at density 3.0 gives
     * 30.0 px; callers in this class cast the value to int, which truncates any fraction.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    };



    /**
     * Each time this screen leaves the foreground, Main.ready is set to true before the superclass
     * call.
     */
    @Override
    protected void onPause() {

        Main.ready = true;
        super.onPause();

        // Passing 0 for both the enter and exit animations turns off the transition animation.
        overridePendingTransition( 0, 0);

    }

    @Override
    protected void onDestroy() {

        // This activity is handed to Main.releaseViews before super.onDestroy, while its views
        // still exist.
        Main.releaseViews(ScoreInfoActivity.this);
        super.onDestroy();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {

            this.googleMap = googleMap;

            // All seven UI settings switches are applied before the marker is added; six are set
            // to true and the last to false.
            UiSettings settings = this.googleMap.getUiSettings();
            settings.a(true);
            settings.e(true);
            settings.f(true);
            settings.d(true);
            settings.g(true);
            settings.b(true);
            settings.c(false);

            // Clearing the map first ensures it shows only this result's marker, even if the
            // callback runs more than once.
            this.googleMap.clear();
            // The marker icon comes from getMapIconRes, which uses the same network type codes as
            // the signal icon.
            this.googleMap.addMarker(new MarkerOptions().position(new LatLng(result.getLatitude(), result.getLongitude())).icon(BitmapDescriptorFactory.fromResource(getMapIconRes(result.getNetworkType()))));

            // The camera is centred on the result's coordinates at zoom level 17.
            CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(result.getLatitude(), result.getLongitude()), 17f);

            // With animations enabled the camera glides there over 1500 ms with no completion
            // callback; otherwise it jumps straight to the position.
            if(Main.animationEnabled) this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, null);

            else this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }

    }

    //toast
    private void showCustomToast(CharSequence messageTxt) {

        // Inflates the toast layout that matches the current skin, writes the message into its
        // toastText view, and shows it for a short time at the bottom of the screen.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        if(Main.modernSkin)
        layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

        else
        layout = inflater.inflate(R.layout.custom_toast_layout_classic, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = (TextView)layout.findViewById(R.id.toastText);
        text.setText(messageTxt);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    //koniec toast

    public void shareResult(String shareTitle) {

        ((SpeedTestApp)getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("i_results_view_share").build());

        // The analytics event is sent first, and then a plain-text ACTION_SEND intent is built.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The link is first built from getTestId. The check below replaces it when getTestIdPl is
        // positive, so a result with both ids positive shares only the second link.
        String shareUrl="http://www.nettest.example/result/" + result.getTestId();

        // A positive Polish test id replaces the test id link.
        if(result.getTestIdPl() > 0)
            shareUrl="http://www.pomiar.example/wynik/" + result.getTestIdPl();

        final String shareMsg = getResources().getString(pt.speedtest.ezreals.R.string.share_score_txt);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        // The shared text is the resource message, one space, then the link. The subject field
        // carries the title passed in by the caller.
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg + " " + shareUrl);
        // A chooser lets the user pick the target app on each share. Its title comes from a string
        // resource.
        startActivity(Intent.createChooser(sendIntent, getResources().getString(pt.speedtest.ezreals.R.string.wybierzAkcjePublikacjiTxt)));
    }

    /**
     * The ones digit of the code selects the icon family: 1 gives a wlan icon, and 2 or 3 give a
     * mobile icon. The tens digit selects the numbered variant, so 21 gives icon_wlan2 and 43
     * gives icon_mobile4. Wlan variants go up to 3 and mobile variants up to 5. Any code that is
     * not listed, such as 0 or 41, falls to the default drawable.
     */
    public static int getSignalIconRes(int networkType) {

        switch(networkType) {

            case 1: return R.drawable.icon_wlan0;
            case 2: return R.drawable.icon_mobile0;
            case 3: return R.drawable.icon_mobile0;
            case 11: return R.drawable.icon_wlan1;
            case 21: return R.drawable.icon_wlan2;
            case 31: return R.drawable.icon_wlan3;
            case 12: return R.drawable.icon_mobile1;
            case 13: return R.drawable.icon_mobile1;
            case 22: return R.drawable.icon_mobile2;
            case 23: return R.drawable.icon_mobile2;
            case 32: return R.drawable.icon_mobile3;
            case 33: return R.drawable.icon_mobile3;
            case 42: return R.drawable.icon_mobile4;
            case 43: return R.drawable.icon_mobile4;
            case 52: return R.drawable.icon_mobile5;
            case 53: return R.drawable.icon_mobile5;

            default: return com.tdc.adservice.R.drawable.common_google_signin_btn_icon_light_focused;

        }

    }

    /**
     * Uses the same codes and digit pattern as getSignalIconRes, but returns map marker drawables;
     * codes that are not listed give map_blank.
     */
    public static int getMapIconRes(int networkType) {

        switch(networkType) {

            case 1: return R.drawable.map_icon_wlan0;
            case 2: return R.drawable.map_icon_mobile0;
            case 3: return R.drawable.map_icon_mobile0;
            case 11: return R.drawable.map_icon_wlan1;
            case 21: return R.drawable.map_icon_wlan2;
            case 31: return R.drawable.map_icon_wlan3;
            case 12: return R.drawable.map_icon_mobile1;
            case 13: return R.drawable.map_icon_mobile1;
            case 22: return R.drawable.map_icon_mobile2;
            case 23: return R.drawable.map_icon_mobile2;
            case 32: return R.drawable.map_icon_mobile3;
            case 33: return R.drawable.map_icon_mobile3;
            case 42: return R.drawable.map_icon_mobile4;
            case 43: return R.drawable.map_icon_mobile4;
            case 52: return R.drawable.map_icon_mobile5;
            case 53: return R.drawable.map_icon_mobile5;

            default: return R.drawable.map_blank;

        }

    }

    /**
     * Builds HTML in which each field is an upper-cased label, a line break, and then the value in
     * bold, enlarged twice and in the skin colour, with a blank line between fields. The fields
     * appear in this order: download, upload, ping, IP, ISP, org, network, connection type,
     * measurement method, server, latitude, longitude, data received and data sent.
     */
    public String buildResultHtml(SpeedTestResult result) {

        // This "no data" string is returned unchanged when Main.unit is neither 0 nor 1.
        String infoText = getString(pt.speedtest.ezreals.R.string.brakDanychTxt);
        // The "0.00" pattern always prints two decimals, and the separator is forced to '.'
        // whatever the device locale, so 5 becomes "5.00" even where a comma is the usual
        // separator.
        DecimalFormat formatter = new DecimalFormat("0.00");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(otherSymbols);
        // The modern skin colour is used unless the classic skin is active, in which case the line
        // below replaces it.
        String colourStartTag = "#0088D2";

        if(!Main.modernSkin)
        colourStartTag = "#FE0000";

        // Unit 0 prints the stored speeds unchanged with the kbps label.
        if(Main.unit == 0) {

            // The connection field shows TCP when isSocketMode is true and HTTP otherwise. The
            // method field shows the network-interface string when isTotalTraffic is true and the
            // application string otherwise. Ping, coordinates and megabyte amounts use the
            // result's own format methods.
            infoText = (getString(R.string.downloadTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + formatter.format(result.getDownloadSpeed()) + "</big></big></font></b> <font color='" + colourStartTag + "'>" + getResources().getString(pt.speedtest.ezreals.R.string.kbpsTxt) + "</font><br><br>" + getString(R.string.uploadTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + formatter.format(result.getUploadSpeed()) + "</big></big></font></b> <font color='" + colourStartTag + "'>" + getResources().getString(pt.speedtest.ezreals.R.string.kbpsTxt) + "</font><br><br>" + getString(R.string.pingTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatPing() + "</big></big></font></b> <font color='" + colourStartTag + "'>" + getResources().getString(pt.speedtest.ezreals.R.string.msTxt) + "</font><br><br>" + getString(R.string.ipTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getIp() + "</big></big></font></b><br><br>" + getString(R.string.ispTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getIsp() + "</big></big></font></b><br><br>" + getString(R.string.orgTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getOrg() + "</big></big></font></b><br><br>" + getString(R.string.siecUpperCaseTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getNetwork() + "</big></big></font></b><br><br>" + getString(R.string.rodzajPolaczeniaUstawieniaTxt1) + "<br><big><big><font color='" + colourStartTag + "'><b>" + (result.isSocketMode() ? "TCP" : "HTTP") + "</big></big></font></b><br><br>" + getString(R.string.metodaPomiaruUstawieniaTxt1) + "<br><big><big><font color='" + colourStartTag + "'><b>" + (result.isTotalTraffic() ? getString(R.string.interfejs_sieciowy_txt) : getString(R.string.aplikacja_txt)) + "</big></big></font></b><br><br>" + getString(R.string.serwerTxt) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getServerName() + "</big></big></font></b><br><br>" + getString(R.string.latitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatLatitude() + "</big></big></font></b><br><br>" + getString(R.string.longitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatLongitude() + "</big></big></font></b><br><br>" + getString(R.string.score_info_data_received).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatDownloadMb() + "</big></big></font></b> <font color='" + colourStartTag + "'>MB</font><br><br>" + getString(R.string.score_info_data_sent).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatUploadMb() + "</big></big></font></b> <font color='" + colourStartTag + "'>MB</font>");

        } else if(Main.unit == 1) {

            // Unit 1 divides the stored speeds by 1000 and uses the mbps label, so a stored
            // download of 12500 prints as "12.50".
            infoText = (getString(R.string.downloadTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + formatter.format(result.getDownloadSpeed() / 1000.0) + "</big></big></font></b> <font color='" + colourStartTag + "'>" + getResources().getString(pt.speedtest.ezreals.R.string.mbpsTxt) + "</font><br><br>" + getString(R.string.uploadTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + formatter.format(result.getUploadSpeed() / 1000.0) + "</big></big></font></b> <font color='" + colourStartTag + "'>" + getResources().getString(pt.speedtest.ezreals.R.string.mbpsTxt) + "</font><br><br>" + getString(R.string.pingTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatPing() + "</big></big></font></b> <font color='" + colourStartTag + "'>" + getResources().getString(pt.speedtest.ezreals.R.string.msTxt) + "</font><br><br>" + getString(R.string.ipTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getIp() + "</big></big></font></b><br><br>" + getString(R.string.ispTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getIsp() + "</big></big></font></b><br><br>" + getString(R.string.orgTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getOrg() + "</big></big></font></b><br><br>" + getString(R.string.siecUpperCaseTxt) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getNetwork() + "</big></big></font></b><br><br>" + getString(R.string.rodzajPolaczeniaUstawieniaTxt1) + "<br><big><big><font color='" + colourStartTag + "'><b>" + (result.isSocketMode() ? "TCP" : "HTTP") + "</big></big></font></b><br><br>" + getString(R.string.metodaPomiaruUstawieniaTxt1) + "<br><big><big><font color='" + colourStartTag + "'><b>" + (result.isTotalTraffic() ? getString(R.string.interfejs_sieciowy_txt) : getString(R.string.aplikacja_txt)) + "</big></big></font></b><br><br>" + getString(R.string.serwerTxt) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.getServerName() + "</big></big></font></b><br><br>" + getString(R.string.latitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatLatitude() + "</big></big></font></b><br><br>" + getString(R.string.longitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatLongitude() + "</big></big></font></b><br><br>" + getString(R.string.score_info_data_received).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatDownloadMb() + "</big></big></font></b> <font color='" + colourStartTag + "'>MB</font><br><br>" + getString(R.string.score_info_data_sent).toUpperCase(Locale.getDefault()) + "<br><big><big><font color='" + colourStartTag + "'><b>" + result.formatUploadMb() + "</big></big></font></b> <font color='" + colourStartTag + "'>MB</font>");

        }

        return infoText;

    }

    /**
     * Builds the plain one-line summary used by the copy button: download, upload and ping, each
     * written as label, colon, value and unit, and separated by " | ". Units and the fallback text
     * follow the same Main.unit rules as buildResultHtml.
     */
    public String buildResultText(SpeedTestResult result) {

        String infoText = getString(R.string.brakDanychTxt);
        DecimalFormat formatter = new DecimalFormat("0.00");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(otherSymbols);

        if(Main.unit == 0) {

            infoText = getString(R.string.downloadTxt) + ": " + formatter.format(result.getDownloadSpeed()) + " " + getResources().getString(pt.speedtest.ezreals.R.string.kbpsTxt) + " | " + getString(R.string.uploadTxt) + ": " + formatter.format(result.getUploadSpeed()) + " " + getResources().getString(pt.speedtest.ezreals.R.string.kbpsTxt) + " | " + getString(R.string.pingTxt) + ": " + result.formatPing() + " " + getResources().getString(pt.speedtest.ezreals.R.string.msTxt);

        } else if(Main.unit == 1) {

            // With unit 1, a stored download of 12500 and upload of 3000 appear as "12.50" and
            // "3.00", each followed by the mbps label.
            infoText = getString(R.string.downloadTxt) + ": " + formatter.format(result.getDownloadSpeed() / 1000.0) + " " + getResources().getString(pt.speedtest.ezreals.R.string.mbpsTxt) + " | " + getString(R.string.uploadTxt) + ": " + formatter.format(result.getUploadSpeed() / 1000.0) + " " + getResources().getString(pt.speedtest.ezreals.R.string.mbpsTxt) + " | " + getString(R.string.pingTxt) + ": " + result.formatPing() + " " + getResources().getString(pt.speedtest.ezreals.R.string.msTxt);

        }

        return infoText;

    }

}
