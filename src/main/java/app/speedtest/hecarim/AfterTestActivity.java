/*
 * Shows the outcome of one speed test and compares the user's download and upload rates with
 * averages passed in alongside them. onCreate copies the intent extras into fields, using -1 where
 * a value is missing. It then sizes every panel as a fraction of a 1440×2560 reference screen,
 * formats the values in the unit chosen by Main.unit, colours the signal and CPU indicators, and
 * wires the continue and share buttons. onResume reads the fields and the barMaxWidth computed in
 * onCreate, and sets the four comparison bar widths either animated or at once. The static flags
 * in Main (modernSkin, unit, animationEnabled, ready) are state shared with the rest of the app.
 */
package app.speedtest.hecarim;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.speedtest.ezreals.R;

public class AfterTestActivity extends Activity {
   /**
    * Pixel width given to whichever of the four bar values is largest. onCreate sets it to 65%
    * (modern skin) or 55% (classic) of the comparison panel width, and onResume scales every bar
    * against it. It stays 0 until onCreate has run.
    */
   private float barMaxWidth;
   /**
    * Measured download rate, which the display code treats as kbps; -1 means no value was passed.
    * In Mbps mode it is divided by 1000, so 12340 is shown as "12.34".
    */
   private int downloadResult;
   private int uploadResult;
   /**
    * Latency in milliseconds; -1 shows "-", and 3001 is shown as "> 3000" followed by the ms unit.
    */
   private int latencyResult;
   /**
    * Average download and upload rates used for the lower bars; -1 shows "!" instead of "-".
    */
   private int avgDownload;
   private int avgUpload;
   /**
    * Appended in parentheses to the average legend text; an empty value yields " ()".
    */
   private String countryName;
   /**
    * Connection type: 1 selects the wlan icons and a warning threshold of 2; 2 or 3 select the
    * mobile icons and a threshold of 3; any other value, including -1, gets a neutral icon and the
    * "good signal" text.
    */
   private int testType;
   /**
    * Load as a percentage, graded at 20 and 50; defaults to 0, which is graded good.
    */
   private int cpuLoad;
   /**
    * Signal bar count; the icons cover 0–3 for type 1 and 0–5 for types 2 and 3, and any other
    * value falls back to the level-0 icon.
    */
   private int signalLevel;
   /**
    * Result identifiers; the share button appears only if at least one passes IdChecker, and when
    * both are valid the second one supplies the shared link.
    */
   private String testId;
   private String testIdPl;
   /**
    * Wall-clock time of the latest onResume of any instance, because the field is static and
    * public.
    */
   public static long lastResumeMillis = 0;
   
   
   /**
    * Multiplies by the display density, e.g. 10 dp at density 2.0 gives 20 px; callers cast the
    * float result to int, which truncates.
    */
   public static float dpToPx (Context context, float dp) {
      return dp * context.getResources().getDisplayMetrics().density;
   }
   
   
   /**
    * Sends the "a_share" analytics event, then builds an ACTION_SEND intent whose subject is title
    * and whose text is the share string resource followed by the result link. It hands the intent
    * to a chooser. The link is built from testId without checking it here; the share button is
    * only visible when a valid id exists.
    */
   public void share (String title) {
      //Pobranie trackera Google Analytics i wysłanie zdarzenia
      ((SpeedTestApp)getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("a_share").build());
      
      //Utworzenie intencji publikowania wyniku
      Intent intent = new Intent(Intent.ACTION_SEND);
      // A plain-text MIME type lets the chooser offer every app that accepts shared text.
      intent.setType("text/plain");
      
      //Domyślny adres url wyniku testu
      String urlField = "http://www.results-eu.example/result/" + testId;
      
      //Sprawdzenie czy test zostal przeprowadzony na serwerze polskim
      if ((! TextUtils.isEmpty(testIdPl)) && (IdChecker.isValid(testIdPl))) {
         // Overrides the default link, so when both ids are valid the one from testIdPl wins.
         urlField = "http://www.results-pl.example/wynik/" + testIdPl;
      }
      //Dodajemy tytuł wpisu
      intent.putExtra(Intent.EXTRA_SUBJECT, title);
      //Dodajemy tekst wpisu (adres URL wyniku testu)
      intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt) + " " + urlField);
      //Wyświetla menu wyboru aplikacji do wykonania zadania
      startActivity(Intent.createChooser(intent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
      
   }
   

   /**
    * The steps must run in this order. Fields and extras come first, because later layout and text
    * steps read them. The results panel is sized before its three text views and the comparison
    * panel before its title, legend, bars and icons, since their sizes are derived from those
    * panels' computed params. barMaxWidth is set here because onResume, which runs after onCreate,
    * scales the bars with it.
    */
   @Override
   protected void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_after_test);
      
      // Every field is reset before the extras are read, so a missing key or a missing extras
      // bundle shows "-" or "!" rather than a stale number.
      barMaxWidth = 0;
      
      //Domyślne atrybuty wyników testu
      downloadResult = -1;
      uploadResult = -1;
      latencyResult = -1;
      avgDownload = -1;
      avgUpload = -1;
      countryName = "";
      testType = -1;
     cpuLoad = 0;
     signalLevel = 0;
     testId = "";
     testIdPl = "";
     
     //Przypisujemy nowe wartości atrybutom klasy
     Bundle extras = getIntent().getExtras();

     // With no extras bundle at all, the defaults above stay; with a bundle, each getter falls
     // back to the same default when its key is absent.
     if (extras != null) {
        downloadResult = extras.getInt("result_download", -1);
        uploadResult = extras.getInt("result_upload", -1);
        latencyResult = extras.getInt("result_latency", -1);
        avgDownload = extras.getInt("avg_download", -1);
        avgUpload = extras.getInt("avg_upload", -1);
        // A missing or null country name leaves countryName empty, as with no extras.
        countryName = extras.getString("country_name", "");
        testType = extras.getInt("test_type", -1);
        cpuLoad = extras.getInt("cpu_load", 0);
        signalLevel = extras.getInt("signal_level", 0);
        testId = extras.getString("test_id", "");
        testIdPl = extras.getString("test_id_pl", "");
      }
      
     // A failed asset load leaves the ImageView without a drawable; the exception is only logged.
     ImageView backgroundImg = (ImageView)findViewById(R.id.after_test_background_img);
     
      
     if (backgroundImg != null) {
         //Obrazek tła
         try {
            // The modern and classic skins load different asset files with the same loader call.
            if (Main.modernSkin) backgroundImg.setImageDrawable(ImageLoader.loadDrawable(getApplicationContext(), "new_after_test_main_bg.png", false));
            else backgroundImg.setImageDrawable(ImageLoader.loadDrawable(getApplicationContext(), "classic_after_test_main_bg.png", false));
         } 
         catch (IOException e) {
            // Logging only; layout setup continues even if the background is missing.
            e.printStackTrace();
         }
      }
     
      
      //Panel zawierający wyniki pomiarowe
      RelativeLayout resultsPanel = (RelativeLayout)findViewById(R.id.after_test_results_panel);
      
      // New params copy the existing ones, so fields not overwritten here are kept. Sizes scale
      // from the 1440×2560 reference with integer maths, multiplying before dividing. On a
      // 1080×1920 screen with the modern skin: height 1920*380/2560 = 285, side margins
      // 1080*50/1440 = 37 (37.5 truncated), top margin 37.
      RelativeLayout.LayoutParams resultsPanelParams = new RelativeLayout.LayoutParams(resultsPanel.getLayoutParams());
      if (Main.modernSkin) {
         resultsPanelParams.height = Main.screenHeight(this) * 380 / 2560;
         resultsPanelParams.width = Main.screenWidth(this);
         resultsPanelParams.leftMargin = Main.screenWidth(this) * 50 / 1440;
         resultsPanelParams.rightMargin = Main.screenWidth(this) * 50 / 1440;
         resultsPanelParams.topMargin = Main.screenHeight(this) * 50 / 2560;
         resultsPanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         resultsPanelParams.addRule(RelativeLayout.CENTER_VERTICAL);
      } 
      else {
         // The classic skin has no side margins and a shorter panel, e.g. 1920*300/2560 = 225 px.
         resultsPanelParams.height = Main.screenHeight(this) * 300 / 2560;
         resultsPanelParams.width = Main.screenWidth(this);
         resultsPanelParams.topMargin = Main.screenHeight(this) * 50 / 2560;
         resultsPanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         resultsPanelParams.addRule(RelativeLayout.CENTER_VERTICAL);
      }
      resultsPanel.setLayoutParams(resultsPanelParams);
      
      
      //ImageView tła panelu wyników
      ImageView resultsBg = (ImageView)findViewById(R.id.after_test_results_bg);
      
      // The background image always takes the panel's computed size, so it must be sized after
      // resultsPanelParams is final.
      RelativeLayout.LayoutParams resultsBgParams = new RelativeLayout.LayoutParams(resultsBg.getLayoutParams());
      if (Main.modernSkin) {
         resultsBgParams.height = resultsPanelParams.height;
         resultsBgParams.width = resultsPanelParams.width;
      } 
      else {
         resultsBgParams.height = resultsPanelParams.height;
         resultsBgParams.width = resultsPanelParams.width;
      }   
      
      // The image is set only when the view is found; the layout params above have already been
      // applied.
      resultsBg.setLayoutParams(resultsBgParams);
      
      if (resultsBg != null) {
         //Obrazek tła panelu wyników
         try {
            if (Main.modernSkin) resultsBg.setImageDrawable(ImageLoader.loadDrawable(getApplicationContext(), "new_after_test_results_bg.png", false));
            else resultsBg.setImageDrawable(ImageLoader.loadDrawable(getApplicationContext(), "classic_after_test_results_bg.png", false));
         } 
         catch (IOException e) {
            // A failed load is only logged, leaving the panel without its background image.
            e.printStackTrace();
         }
      }
      
      
      //TextView wyniku pobrania strony testowej (ping)
      TextView pingTxt = (TextView)findViewById(R.id.after_test_ping_txt);
      
      // Modern skin: 87/143 of the panel height, and 165/512 of the width left after both margins.
      // With a 285 px panel and 1080−37−37 = 1006: height 24795/143 = 173, width 165990/512 = 324,
      // so three such views fit across.
      RelativeLayout.LayoutParams pingTxtParams = new RelativeLayout.LayoutParams(pingTxt.getLayoutParams());
      if (Main.modernSkin) {
         pingTxtParams.height = (resultsPanelParams.height * 87) / 143;
         pingTxtParams.width = ((resultsPanelParams.width - resultsPanelParams.leftMargin - resultsPanelParams.rightMargin) * 165) / 512;
      }
      else {
         // Classic skin: 192/300 of the panel height. Ping takes 470/1440 of the width and the
         // other two take 485/1440 each; at 1080 that is 352 + 363 + 363 = 1078 px.
         pingTxtParams.height = (resultsPanelParams.height * 192) / 300;
         pingTxtParams.width = (resultsPanelParams.width * 470) / 1440;
      }
      // All three values sit on the panel's bottom edge: ping on the left, download centred and
      // upload on the right.
      pingTxtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      pingTxtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      // Applying the params replaces whatever size the layout file gave this view.
      pingTxt.setLayoutParams(pingTxtParams);
      
      
      //TextView wyniku pobrania
      TextView downloadTxt = (TextView)findViewById(R.id.after_test_download_txt);
      
      // Same height rule as ping; only the classic width ratio differs.
      RelativeLayout.LayoutParams downloadTxtParams = new RelativeLayout.LayoutParams(downloadTxt.getLayoutParams());
      if (Main.modernSkin) {
         downloadTxtParams.height = (resultsPanelParams.height * 87) / 143;
         downloadTxtParams.width = ((resultsPanelParams.width - resultsPanelParams.leftMargin - resultsPanelParams.rightMargin) * 165) / 512;
      }
      else {
         downloadTxtParams.height = (resultsPanelParams.height * 192) / 300;
         downloadTxtParams.width = (resultsPanelParams.width * 485) / 1440;
      }
      // Centring keeps the download value midway between the ping and upload values.
      downloadTxtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      downloadTxtParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      downloadTxt.setLayoutParams(downloadTxtParams);
      
      
      //TextView wyniku wysłania
      TextView uploadTxt = (TextView)findViewById(R.id.after_test_upload_txt);
      
      // Mirrors the download sizing, with the view anchored to the right edge.
      RelativeLayout.LayoutParams uploadTxtParams = new RelativeLayout.LayoutParams(uploadTxt.getLayoutParams());
      if (Main.modernSkin) {
         uploadTxtParams.height = (resultsPanelParams.height * 87) / 143;
         uploadTxtParams.width = ((resultsPanelParams.width - resultsPanelParams.leftMargin - resultsPanelParams.rightMargin) * 165) / 512;
      }
      else {
         uploadTxtParams.height = (resultsPanelParams.height * 192) / 300;
         uploadTxtParams.width = (resultsPanelParams.width * 485) / 1440;
      }
      uploadTxtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      uploadTxtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      uploadTxt.setLayoutParams(uploadTxtParams);
      
      
      //Panel zawierający przycisk "Kontynuuj"
      RelativeLayout continueBtn = (RelativeLayout)findViewById(R.id.after_test_continue_btn);
      
      // The container keeps its layout-file size and is pinned to the bottom with a 80/2560
      // screen-height gap; the comparison panel is anchored above it.
      RelativeLayout.LayoutParams continueBtnParams = new RelativeLayout.LayoutParams(continueBtn.getLayoutParams());
      continueBtnParams.bottomMargin = Main.screenHeight(this) * 80 / 2560;
      continueBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      continueBtn.setLayoutParams(continueBtnParams);
      
      
      //ImageView przycisku "Kontynuuj"
      ImageView continueBtnImg = (ImageView)findViewById(R.id.after_test_continue_btn_img);
      
      // Height 300/2560 of the screen and width in a 512:120 ratio; at a height of 1920 that gives
      // 225 px tall and 225*512/120 = 960 px wide. Both skins use the same ratio.
      RelativeLayout.LayoutParams continueBtnImgParams = new RelativeLayout.LayoutParams(continueBtnImg.getLayoutParams());
      continueBtnImgParams.height = Main.screenHeight(this) * 300 / 2560;
      if (Main.modernSkin) {
         continueBtnImgParams.width = (continueBtnImgParams.height * 512) / 120;
      }
      else {
         continueBtnImgParams.width = (continueBtnImgParams.height * 512) / 120;
      }
      continueBtnImgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      continueBtnImg.setLayoutParams(continueBtnImgParams);
      
      // A StateListDrawable shows the first entry whose state set matches the view's current
      // state. The empty set matches any state, so it must be added last to act as the default; if
      // it came first, the hover image would never appear. The two one-attribute sets share the
      // hover image.
      StateListDrawable continueBtnDrawable = new StateListDrawable();
      if (Main.modernSkin) {
         // Modern skin uses the app's own button images.
         continueBtnDrawable.addState(new int[] { 16842919 }, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
         continueBtnDrawable.addState(new int[] { 16842908 }, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
         continueBtnDrawable.addState(new int[0], getResources().getDrawable(R.drawable.new_after_test_button_bg));
      }
      else {
         // Classic skin uses drawables from a bundled library package.
         continueBtnDrawable.addState(new int[] { 16842919 }, getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_text_light_normal_background));
         continueBtnDrawable.addState(new int[] { 16842908 }, getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_text_light_normal_background));
         continueBtnDrawable.addState(new int[0], getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_text_light_normal));
      }
      continueBtnImg.setImageDrawable(continueBtnDrawable);
      // Continue sends the "a_continue" analytics event and returns RESULT_OK with an empty
      // intent, so the calling activity receives no data, only the result code.
      continueBtnImg.setOnClickListener(new View.OnClickListener() {
         //Przycisk "Kontynuuj"
         @Override
         public void onClick (View v) {
            //Pobranie trackera Google Analytics i utworzenie zdarzenia
            ((SpeedTestApp)getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("a_continue").build());
            
            //Utworzenie intencji zakończenia bieżącej aktywności
            Intent intent = new Intent();
            // The result must be set before finish() for the caller to receive it.
            setResult(Activity.RESULT_OK, intent);
            finish();
         }
      });
      
      
      //Panel zawierający porównanie wyników testu
      RelativeLayout comparsionPanel = (RelativeLayout)findViewById(R.id.after_test_comparsion_panel);
      
      // Modern: full width, 700/2560 of the screen height, with small top and bottom margins.
      // Classic: 1250/1440 of the width, 780/2560 of the height and a 150/2560 bottom margin. Both
      // skins anchor it above the continue button and centre it.
      RelativeLayout.LayoutParams comparsionPanelParams = new RelativeLayout.LayoutParams(comparsionPanel.getLayoutParams());
      if (Main.modernSkin) {
         comparsionPanelParams.height = Main.screenHeight(this) * 700 / 2560;
         comparsionPanelParams.width = Main.screenWidth(this);
         comparsionPanelParams.topMargin = Main.screenHeight(this) * 50 / 2560;
         comparsionPanelParams.bottomMargin = Main.screenHeight(this) * 20 / 2560;
      } 
      else {
         comparsionPanelParams.height = (Main.screenHeight(this) * 780) / 2560;
         comparsionPanelParams.width = Main.screenWidth(this) * 1250 / 1440;
         comparsionPanelParams.bottomMargin = Main.screenHeight(this) * 150 / 2560;
      }
      comparsionPanelParams.addRule(RelativeLayout.ABOVE, R.id.after_test_continue_btn);
      comparsionPanelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      comparsionPanel.setLayoutParams(comparsionPanelParams);
      
      
      //ImageView zawierający tło porównania wyników testu
      ImageView comparsionPanelBg = (ImageView)findViewById(R.id.after_test_comparsion_panel_bg);
      
      // The background copies the panel's final size, so this must come after
      // comparsionPanelParams is complete.
      RelativeLayout.LayoutParams comparsionPanelBgParams = new RelativeLayout.LayoutParams(comparsionPanelBg.getLayoutParams());
      if (Main.modernSkin) {
         comparsionPanelBgParams.height = comparsionPanelParams.height;
         comparsionPanelBgParams.width = comparsionPanelParams.width;
      } 
      else {
         comparsionPanelBgParams.height = comparsionPanelParams.height;
         comparsionPanelBgParams.width = comparsionPanelParams.width;
      }
      
      comparsionPanelBg.setLayoutParams(comparsionPanelBgParams);
      
      // As with the other backgrounds, a load failure leaves the image empty and is only logged.
      if (comparsionPanelBg != null) {
         //Obrazek tła dla porównania wyników testu
         try {
            if (Main.modernSkin) comparsionPanelBg.setImageDrawable(ImageLoader.loadDrawable(getApplicationContext(), "new_after_test_netinfo_bg.png", false));
            else comparsionPanelBg.setImageDrawable(ImageLoader.loadDrawable(getApplicationContext(), "classic_after_test_netinfo_bg.png", false));
         } 
         catch (IOException e) {
            e.printStackTrace();
         }
      }
      
  
      //TextView nagłówka porównania wyników testu
      TextView comparsionTitleTxt = (TextView)findViewById(R.id.after_test_comparsion_title_txt);
      
      // Heights of the children are measured in 782nds of the comparison panel height. Classic on
      // 1920 px: panel 1920*780/2560 = 585, title 585*120/782 = 89.
      LinearLayout.LayoutParams comparsionTitleTxtParams = new LinearLayout.LayoutParams(comparsionTitleTxt.getLayoutParams());
      if (Main.modernSkin) {
        comparsionTitleTxtParams.height = comparsionPanelParams.height * 100 / 782;
      } 
      else {
        comparsionTitleTxtParams.height = comparsionPanelParams.height * 120 / 782;
      }
      comparsionTitleTxtParams.width = comparsionPanelParams.width;
      comparsionTitleTxt.setLayoutParams(comparsionTitleTxtParams);
      
      
      //Panel zawierający opisy poszczególnych pasków porównania wyników
      LinearLayout legendPanel = (LinearLayout)findViewById(R.id.comparsion_legend_panel);
      
      // The legend row takes the same height as the title in each skin.
      LinearLayout.LayoutParams legendPanelParams = new LinearLayout.LayoutParams(legendPanel.getLayoutParams());
      if (Main.modernSkin) {
        legendPanelParams.height = comparsionPanelParams.height * 100 / 782;
      } 
      else {
        legendPanelParams.height = comparsionPanelParams.height * 120 / 782;
      }
      legendPanelParams.width = comparsionPanelParams.width;
      // The gravity on the params places the legend within its parent; the setGravity call below
      // places the legend's own children. Both are set per skin so the two stay consistent.
      if (Main.modernSkin) {
        legendPanelParams.gravity = Gravity.CENTER;
      } 
      else {
        legendPanelParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      }
      legendPanel.setLayoutParams(legendPanelParams);
      if (Main.modernSkin) {
         legendPanel.setGravity(Gravity.CENTER);
      }
      else {
         legendPanel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      }
      
      //Ustalenie maksymalnej szerokości pasków porównania wyników
      if (Main.modernSkin) barMaxWidth = comparsionPanelParams.width * 65 / 100;
      else barMaxWidth = comparsionPanelParams.width * 55 / 100;
      
      
      //Panel zawierający udokumentowanie na wykresie wynik pobrania
      LinearLayout downloadBarsPanel = (LinearLayout)findViewById(R.id.download_bars_panel);
      
      // Each bar group fills the row width with a 10 dp left inset; download has 100/782 above and
      // 50/782 below, upload has 50/782 above.
      LinearLayout.LayoutParams downloadBarsPanelParams = new LinearLayout.LayoutParams(downloadBarsPanel.getLayoutParams());
      downloadBarsPanelParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      downloadBarsPanelParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
      downloadBarsPanelParams.setMargins((int)dpToPx(getApplicationContext(), 10),  comparsionPanelParams.height * 100 / 782, 0, comparsionPanelParams.height * 50 / 782);
      downloadBarsPanel.setLayoutParams(downloadBarsPanelParams);
      
      //Panel zawierający udokumentowanie na wykresie wynik wysłania
      LinearLayout uploadBarsPanel = (LinearLayout)findViewById(R.id.upload_bars_panel);
      
      LinearLayout.LayoutParams uploadBarsPanelParams = new LinearLayout.LayoutParams(uploadBarsPanel.getLayoutParams());
      uploadBarsPanelParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      uploadBarsPanelParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
      uploadBarsPanelParams.setMargins((int)dpToPx(getApplicationContext(), 10),  comparsionPanelParams.height * 50 / 782, 0, 0);
      uploadBarsPanel.setLayoutParams(uploadBarsPanelParams);
      
      
      //Paski podsumowujące wynik pobrania
      View downloadBarUp = (View)findViewById(R.id.download_bar_up);
      // Bars start at zero width; onResume widens them to their scaled values, either through
      // animation or all at once.
      LinearLayout.LayoutParams downloadBarUpParams = new LinearLayout.LayoutParams(downloadBarUp.getLayoutParams());
      downloadBarUpParams.height = comparsionPanelParams.height * 50 / 782;
      downloadBarUpParams.width = 0;
      downloadBarUpParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      downloadBarUp.setLayoutParams(downloadBarUpParams);

      // The lower download bar holds the average value and has the same height as the upper one.
      View downloadBarDown = (View)findViewById(R.id.download_bar_down);
      LinearLayout.LayoutParams downloadBarDownParams = new LinearLayout.LayoutParams(downloadBarDown.getLayoutParams());
      downloadBarDownParams.height = comparsionPanelParams.height * 50 / 782;
      downloadBarDownParams.width = 0;
      downloadBarDownParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      downloadBarDown.setLayoutParams(downloadBarDownParams);
      
      
      //Paski podsumowujące wynik wysłania
      View uploadBarUp = (View)findViewById(R.id.upload_bar_up);
      // The upload bars repeat the download sizing.
      LinearLayout.LayoutParams uploadBarUpParams = new LinearLayout.LayoutParams(uploadBarUp.getLayoutParams());
      uploadBarUpParams.height = comparsionPanelParams.height * 50 / 782;
      uploadBarUpParams.width = 0;
      uploadBarUpParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      uploadBarUp.setLayoutParams(uploadBarUpParams);
      
      View uploadBarDown = (View)findViewById(R.id.upload_bar_down);
      LinearLayout.LayoutParams uploadBarDownParams = new LinearLayout.LayoutParams(uploadBarDown.getLayoutParams());
      uploadBarDownParams.height = comparsionPanelParams.height * 50 / 782;
      uploadBarDownParams.width = 0;
      uploadBarDownParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
      uploadBarDown.setLayoutParams(uploadBarDownParams);
      
      
      //Ikona pasków pobrania
      ImageView downloadBarsImage = (ImageView)findViewById(R.id.download_bars_image);
      // The icon is square, with sides of 100/782 of the comparison panel height, twice the height
      // of one bar.
      LinearLayout.LayoutParams downloadBarsImageParams = new LinearLayout.LayoutParams(downloadBarDown.getLayoutParams());
      downloadBarsImageParams.height = comparsionPanelParams.height * 100 / 782;
      downloadBarsImageParams.width = downloadBarsImageParams.height;
      downloadBarsImageParams.gravity = Gravity.CENTER;
      downloadBarsImage.setLayoutParams(downloadBarsImageParams);
      
      // The icon for each bar group is chosen by skin from drawables in the bundled library
      // package.
      if (Main.modernSkin) downloadBarsImage.setImageDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_full_open_on_phone));
      else downloadBarsImage.setImageDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_dark));
      
      //Ikona pasków wysłania
      ImageView uploadBarsImage = (ImageView)findViewById(R.id.upload_bars_image);
      // Same square sizing as the download icon.
      LinearLayout.LayoutParams uploadBarsImageParams = new LinearLayout.LayoutParams(uploadBarDown.getLayoutParams());
      uploadBarsImageParams.height = comparsionPanelParams.height * 100 / 782;
      uploadBarsImageParams.width = uploadBarsImageParams.height;
      uploadBarsImageParams.gravity = Gravity.CENTER;
      uploadBarsImage.setLayoutParams(uploadBarsImageParams);
      
      if (Main.modernSkin) uploadBarsImage.setImageDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_dark_focused));
      else uploadBarsImage.setImageDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_dark_normal));

      
      //Przycisk "Podziel się wynikiem"
      ImageView shareBtnImg = (ImageView)findViewById(R.id.after_test_share_btn_img);
      
      // Button height is 160/2560 of the screen height; its width grows with the length of the
      // localized button label.
      RelativeLayout.LayoutParams shareBtnImgParams = new RelativeLayout.LayoutParams(shareBtnImg.getLayoutParams());
      shareBtnImgParams.height = Main.screenHeight(this) * 160 / 2560;
      int txtLength = getResources().getString(R.string.podzielSieWynikiemTxt).length();
      
      //Szerokość przycisku zależna od długości tekstu, najwyżej 80% szerokości ekranu
      int imgWidth = shareBtnImgParams.height * Math.round(((float)txtLength / 3));
      // Example at 1080×1920: height 120. A 20-character label gives round(6.67) = 7, so 840 px,
      // under the 864 px cap. A 25-character label gives 8, so 960 px, which is cut to 864.
      shareBtnImgParams.width = ((imgWidth >= (Main.screenWidth(this) * 8 / 10)) ? (Main.screenWidth(this) * 8 / 10) : imgWidth);
      shareBtnImgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      shareBtnImg.setLayoutParams(shareBtnImgParams);
      
      // Same three-entry state list as the continue button, with the default entry added last.
      StateListDrawable shareBtnDrawable = new StateListDrawable();
      if (Main.modernSkin) {
         shareBtnDrawable.addState(new int[] { 16842919 }, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
         shareBtnDrawable.addState(new int[] { 16842908 }, getResources().getDrawable(R.drawable.new_after_test_button_hover_bg));
         shareBtnDrawable.addState(new int[0], getResources().getDrawable(R.drawable.new_after_test_button_bg));
      }
      else {
         shareBtnDrawable.addState(new int[] { 16842919 }, getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_text_light_normal_background));
         shareBtnDrawable.addState(new int[] { 16842908 }, getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_text_light_normal_background));
         shareBtnDrawable.addState(new int[0], getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_text_light_normal));
      }
      shareBtnImg.setImageDrawable(shareBtnDrawable);
      
      
      //Kontener przycisku "Podziel się wynikiem"
      RelativeLayout shareBtn = (RelativeLayout)findViewById(R.id.after_test_share_btn);
      
      // The container spans the full width directly below the results panel, and is taller in the
      // modern skin (340/2560 against 240/2560).
      RelativeLayout.LayoutParams shareBtnParams = new RelativeLayout.LayoutParams(shareBtn.getLayoutParams());
      if (Main.modernSkin) {
         shareBtnParams.height = Main.screenHeight(this) * 340 / 2560;
      }
      else {
         shareBtnParams.height = Main.screenHeight(this) * 240 / 2560;
      }
      shareBtnParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
      shareBtnParams.addRule(RelativeLayout.BELOW, R.id.after_test_results_panel);
      shareBtn.setLayoutParams(shareBtnParams);
      
      //Wyświetl przycisk udostępniania tylko, gdy uzyskano poprawne id testu
      if (((! TextUtils.isEmpty(testId)) && (IdChecker.isValid(testId))) || ((! TextUtils.isEmpty(testIdPl)) && (IdChecker.isValid(testIdPl)))) {
         shareBtn.setVisibility(View.VISIBLE);
      }
      else {
         // GONE, unlike INVISIBLE, removes the view from layout, so the views below it move up.
         shareBtn.setVisibility(View.GONE);
         LinearLayout systemDataPanel = (LinearLayout)findViewById(R.id.after_test_system_data_panel);
         systemDataPanel.setGravity(Gravity.CENTER);
      }
      
      // The share title comes from a string resource; share() picks the link.
      shareBtnImg.setOnClickListener(new View.OnClickListener() {
         //Akcja kliknięcia "Podziel się wynikiem"
         @Override
         public void onClick(View view) {
            share(getResources().getString(R.string.mojeWynikiTxt));
         }
      });
      
      
      //Definiowanie formatu wartości dziesiętnej
      DecimalFormat numberFormat = new DecimalFormat("0.00");
      DecimalFormatSymbols symbols = new DecimalFormatSymbols();
      symbols.setDecimalSeparator('.');
      numberFormat.setDecimalFormatSymbols(symbols);
      numberFormat.setMinimumFractionDigits(2);
      
      // "#" prints a whole number with no decimals and no grouping, e.g. 8421 becomes "8421".
      DecimalFormat properFormat = new DecimalFormat("#");
      
      
      //Inicjacja atrybutów Stringa
      String downloadTxtValue = "-";
      String uploadTxtValue = "-";
      String pingTxtValue = "-";
      String avgDownloadTxtValue = "!";
      String avgUploadTxtValue = "!";
      
      
      // In kbps mode the stored value is printed as is; the 0 case is written out separately from
      // the formatter path.
      if (Main.unit == 0) { // units - kbps
         //Wynik pobrania
         if (downloadResult == -1) downloadTxtValue = "-";
         else if (downloadResult == 0) downloadTxtValue = "0 " + getResources().getString(R.string.kbpsTxt);
         else downloadTxtValue = properFormat.format(downloadResult) + " " + getResources().getString(R.string.kbpsTxt);
         
         //Wynik wysłania
         if (uploadResult == -1) uploadTxtValue = "-";
         else if (uploadResult == 0) uploadTxtValue = "0 " + getResources().getString(R.string.kbpsTxt);
         else uploadTxtValue = properFormat.format(uploadResult) + " " + getResources().getString(R.string.kbpsTxt);

         //Średni wynik pobrania dla bieżącego kraju i typu sieci
         if (avgDownload == -1) avgDownloadTxtValue = "!";
         else if (avgDownload == 0) avgDownloadTxtValue = "0 " + getResources().getString(R.string.kbpsTxt);
         else avgDownloadTxtValue = properFormat.format(avgDownload) + " " + getResources().getString(R.string.kbpsTxt);
         
         //Średni wynik wysłania dla bieżącego kraju i typu sieci
         if (avgUpload == -1) avgUploadTxtValue = "!";
         else if (avgUpload == 0) avgUploadTxtValue = "0 " + getResources().getString(R.string.kbpsTxt);
         else avgUploadTxtValue = properFormat.format(avgUpload) + " " + getResources().getString(R.string.kbpsTxt);
      }
      else if (Main.unit == 1) { // units - Mbps
         //Wynik pobrania
         if (downloadResult == -1) downloadTxtValue = "-";
         else if (downloadResult == 0) downloadTxtValue = "0 " + getResources().getString(R.string.mbpsTxt);
         else if (((double)downloadResult / 1000) < 0.01) downloadTxtValue = "< " + "0.01" + " " + getResources().getString(R.string.mbpsTxt);
         else downloadTxtValue = numberFormat.format((double)downloadResult / 1000) + " " + getResources().getString(R.string.mbpsTxt);
         
         //Wynik wysłania
         if (uploadResult == -1) uploadTxtValue = "-";
         else if (uploadResult == 0) uploadTxtValue = "0 " + getResources().getString(R.string.mbpsTxt);
         else if (((double)uploadResult / 1000) < 0.01) uploadTxtValue = "< " + "0.01" + " " + getResources().getString(R.string.mbpsTxt);
         else uploadTxtValue = numberFormat.format((double)uploadResult / 1000) + " " + getResources().getString(R.string.mbpsTxt);
         
         //Średni wynik pobrania dla bieżącego kraju i typu sieci
         if (avgDownload == -1) avgDownloadTxtValue = "!";
         else if (avgDownload == 0) avgDownloadTxtValue = "0 " + getResources().getString(R.string.mbpsTxt);
         else if (((double)avgDownload / 1000) < 0.01) avgDownloadTxtValue = "< " + "0.01" + " " + getResources().getString(R.string.mbpsTxt);
         else avgDownloadTxtValue = numberFormat.format((double)avgDownload / 1000) + " " + getResources().getString(R.string.mbpsTxt);
         
         //Średni wynik wysłania dla bieżącego kraju i typu sieci
         if (avgUpload == -1) avgUploadTxtValue = "!";
         else if (avgUpload == 0) avgUploadTxtValue = "0 " + getResources().getString(R.string.mbpsTxt);
         else if (((double)avgUpload / 1000) < 0.01) avgUploadTxtValue = "< " + "0.01" + " " + getResources().getString(R.string.mbpsTxt);
         else avgUploadTxtValue = numberFormat.format((double)avgUpload / 1000) + " " + getResources().getString(R.string.mbpsTxt);
      }
      
      //Wynik pomiaru pingu
      if (latencyResult == -1) pingTxtValue = "-";
      else if (latencyResult == 3001) pingTxtValue = "> 3000 " + getResources().getString(R.string.msTxt);
      else pingTxtValue = String.valueOf(latencyResult) + " " + getResources().getString(R.string.msTxt);
      
      
      // Each lookup may return null if the layout lacks the id; every later use of these views is
      // guarded.
      TextView shareBtnTxt = (TextView)findViewById(R.id.after_test_share_btn_txt); 
      TextView continueBtnTxt = (TextView)findViewById(R.id.after_test_continue_btn_txt);
      TextView signalTitleTxt = (TextView)findViewById(R.id.after_test_signal_title_txt);
      TextView signalDataTxt = (TextView)findViewById(R.id.after_test_signal_data_txt);
      TextView cpuValueTxt = (TextView)findViewById(R.id.after_test_cpu_value_txt);
      TextView cpuTitleTxt = (TextView)findViewById(R.id.after_test_cpu_title_txt);
      TextView cpuDataTxt = (TextView)findViewById(R.id.after_test_cpu_data_txt);
      TextView downloadBarUpTxt = (TextView)findViewById(R.id.download_bar_up_txt);
      TextView downloadBarDownTxt = (TextView)findViewById(R.id.download_bar_down_txt);
      TextView uploadBarUpTxt = (TextView)findViewById(R.id.upload_bar_up_txt);
      TextView uploadBarDownTxt = (TextView)findViewById(R.id.upload_bar_down_txt);
      TextView userLegendTxt = (TextView)findViewById(R.id.user_legend_txt);
      TextView averageLegendTxt = (TextView)findViewById(R.id.average_legend_txt);
      
      //Tworzenie czcionek
      Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/" + "arial.ttf");
      Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/" + "arial-bold.ttf");
      
      
      // Every label is bold except the two descriptive data texts, which use the regular face.
      if ((regularFont != null) && (boldFont != null)) {
         if (shareBtnTxt != null) {
            shareBtnTxt.setTypeface(boldFont);
         }
         
         if (continueBtnTxt != null) {
            continueBtnTxt.setTypeface(boldFont);
         }
         
         if (pingTxt != null) {
            pingTxt.setTypeface(boldFont);
         }
         
         if (downloadTxt != null) {
            downloadTxt.setTypeface(boldFont);
         }
         
         if (uploadTxt != null) {
            uploadTxt.setTypeface(boldFont);
         }
         
         if (signalTitleTxt != null) {
            signalTitleTxt.setTypeface(boldFont);
         }
         
         if (signalDataTxt != null) {
            signalDataTxt.setTypeface(regularFont);
         }
         
         if (cpuValueTxt != null) {
            cpuValueTxt.setTypeface(boldFont);
         }
         
         if (cpuTitleTxt != null) {
            cpuTitleTxt.setTypeface(boldFont);
         }
         
         if(cpuDataTxt != null) {
            cpuDataTxt.setTypeface(regularFont);
         }
         
         if (downloadBarUpTxt != null) {
            downloadBarUpTxt.setTypeface(boldFont);
         }
         
         if (downloadBarDownTxt != null) {
            downloadBarDownTxt.setTypeface(boldFont);
         }
         
         if (uploadBarUpTxt != null) {
            uploadBarUpTxt.setTypeface(boldFont);
         }
         
         if (uploadBarDownTxt != null) {
            uploadBarDownTxt.setTypeface(boldFont);
         }
         
         if (userLegendTxt != null) {
            userLegendTxt.setTypeface(boldFont);
         }
         
         if (averageLegendTxt != null) {
            averageLegendTxt.setTypeface(boldFont);
         }
      }
      
      
      // The colour and swatch depend on the skin. The label text depends on testType: 2 or 3 get
      // the mobile wording, and every other value, including -1, gets the wifi wording.
      if (averageLegendTxt != null) {
         if (Main.modernSkin) {
          averageLegendTxt.setTextColor(getResources().getColor(R.color.average_color));
          
          // The legend swatch uses the same drawable as the average bars, so the legend matches
          // them.
          View averageLegend = (View)findViewById(R.id.average_legend);
          if (averageLegend != null) {
            averageLegend.setBackgroundDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_dark_normal_background));
          }
        } 
        else {
          averageLegendTxt.setTextColor(getResources().getColor(R.color.average_classic_color));
          
          View averageLegend = (View)findViewById(R.id.average_legend);
          if (averageLegend != null) {
            averageLegend.setBackgroundDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_disabled));
          }
        }
         
         //Opis średnich wyników zależnie od typu sieci
         if ((testType == 2) || (testType == 3)) {
            averageLegendTxt.setText(getResources().getString(R.string.sredniWynikiMobileTxt) + " (" + countryName + ")");
         } else {
            averageLegendTxt.setText(getResources().getString(R.string.sredniWynikiWifiTxt) + " (" + countryName + ")");
         }
      }
      
      
      // The user legend has fixed colours regardless of skin, matching the upper bars set below.
      if (userLegendTxt != null) {
         userLegendTxt.setTextColor(getResources().getColor(R.color.user_color));
         
         View userLegend = (View)findViewById(R.id.user_legend);
         if (userLegend != null) {
            userLegend.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_bar_bg));
         }
      }
      
      
      // The upper bar of each pair shows the user's value and the lower one the average; both the
      // text and the bar background are set only when the text view exists.
      if (downloadBarUpTxt != null) {
         downloadBarUpTxt.setText(downloadTxtValue);
         downloadBarUpTxt.setTextColor(getResources().getColor(R.color.user_color));
         
         if (downloadBarUp != null) {
            downloadBarUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_bar_bg));
         }
      }
      
      
      // The average bar colours switch with the skin in the same way as the average legend.
      if (downloadBarDownTxt != null) {
         downloadBarDownTxt.setText(avgDownloadTxtValue);
         if (Main.modernSkin) {
          downloadBarDownTxt.setTextColor(getResources().getColor(R.color.average_color));
          
          if (downloadBarDown != null) {
            downloadBarDown.setBackgroundDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_dark_normal_background));
          }
        } 
        else {
          downloadBarDownTxt.setTextColor(getResources().getColor(R.color.average_classic_color));
          
          if (downloadBarDown != null) {
            downloadBarDown.setBackgroundDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_disabled));
          } 
        }
      }
      
      // Upload repeats the download pattern: the user's value goes above, in the user colour.
      if (uploadBarUpTxt != null) {
         uploadBarUpTxt.setText(uploadTxtValue);
         uploadBarUpTxt.setTextColor(getResources().getColor(R.color.user_color));
         
         if (uploadBarUp != null) {
            uploadBarUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_bar_bg));
         }
      }
      
      
      // The lower upload bar shows the formatted average, or "!" when it was missing.
      if (uploadBarDownTxt != null) {
         uploadBarDownTxt.setText(avgUploadTxtValue);
         if (Main.modernSkin) {
          uploadBarDownTxt.setTextColor(getResources().getColor(R.color.average_color));
          
          if (uploadBarDown != null) {
            uploadBarDown.setBackgroundDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_dark_normal_background));
          }
        } 
        else {
          uploadBarDownTxt.setTextColor(getResources().getColor(R.color.average_classic_color));
          
          if (uploadBarDown != null) {
            uploadBarDown.setBackgroundDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_disabled));
          }
        }
      }

      
      // The three headline values are recoloured white only in the modern skin; the classic skin
      // keeps the colours from the layout.
      if (pingTxt != null) {
         pingTxt.setText(pingTxtValue);
         if (Main.modernSkin) {
            pingTxt.setTextColor(getResources().getColor(R.color.white_color));
         }
      }
      
      
      if (downloadTxt != null) {
         downloadTxt.setText(downloadTxtValue);
         if (Main.modernSkin) {
            downloadTxt.setTextColor(getResources().getColor(R.color.white_color));
         }
      }
      
      
      if (uploadTxt != null) {
         uploadTxt.setText(uploadTxtValue);
         if (Main.modernSkin) {
            uploadTxt.setTextColor(getResources().getColor(R.color.white_color));
         }
      }
      
      
      // Mobile (types 2 and 3) is bad below level 3 and a warning at 3; wifi (type 1) is bad below
      // 2 and a warning at 2; everything else is good. The warning case uses the same weak-signal
      // text as the bad case; only the colour differs. For example, type 1 at level 2 is a
      // warning, and at level 3 it is good.
      if (signalTitleTxt != null) {
         if (((signalLevel < 3) && ((testType == 2) || (testType == 3))) || ((signalLevel < 2) && (testType == 1))) {
            signalTitleTxt.setText(getResources().getString(R.string.slabySygnalTxt));
            signalTitleTxt.setTextColor(getResources().getColor(R.color.bad_color));
         }
         else if (((signalLevel == 3) && ((testType == 2) || (testType == 3))) || ((signalLevel == 2) && (testType == 1))) {
            signalTitleTxt.setText(getResources().getString(R.string.slabySygnalTxt));
            signalTitleTxt.setTextColor(getResources().getColor(R.color.warning_color));
         }
         else {
            signalTitleTxt.setText(getResources().getString(R.string.dobrySygnalTxt));
            signalTitleTxt.setTextColor(getResources().getColor(R.color.good_color));
         }
      }
      
      
      // Load of 50% or more is shown as loaded in the bad colour. Load from 20 to 49 uses the
      // not-loaded text in the warning colour, and below 20 uses it in the good colour. For
      // example, 35 shows "35%" in the warning colour.
      if ((cpuTitleTxt != null) && (cpuValueTxt != null)) {
        if (cpuLoad >= 50) {
          cpuTitleTxt.setText(getResources().getString(R.string.systemObciazonyTxt));
          cpuValueTxt.setText(cpuLoad + "%");
          cpuTitleTxt.setTextColor(getResources().getColor(R.color.bad_color));
          cpuValueTxt.setTextColor(getResources().getColor(R.color.bad_color));
        }
        else if ((cpuLoad >= 20) && (cpuLoad < 50)) {
          cpuTitleTxt.setText(getResources().getString(R.string.systemNieobciazonyTxt));
          cpuValueTxt.setText(cpuLoad + "%");
          cpuTitleTxt.setTextColor(getResources().getColor(R.color.warning_color));
          cpuValueTxt.setTextColor(getResources().getColor(R.color.warning_color));
        }
        else {
          cpuTitleTxt.setText(getResources().getString(R.string.systemNieobciazonyTxt));
          cpuValueTxt.setText(cpuLoad + "%");
          cpuTitleTxt.setTextColor(getResources().getColor(R.color.good_color));
          cpuValueTxt.setTextColor(getResources().getColor(R.color.good_color));
        }
      }
      
      
      // The icon set follows testType: type 1 maps levels 0–3 and types 2 and 3 map levels 0–5. An
      // out-of-range level shows the level-0 icon, and any other type gets a neutral icon.
      ImageView signalImg = (ImageView)findViewById(R.id.after_test_signal_img);
      if (signalImg != null) {
         //Przypisanie odpowiedniego obrazka zależnie od wybranego typu połączenia
         if (testType == 1) {
            //Przypisanie odpowiedniego obrazu indykatora siły sygnału dla połączenia non-mobile
            switch (signalLevel) {
               case 0: { 
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan0));
                  break;
               }

               case 1: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan1));
                  break;
               }

               case 2: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan2));
                  break;
               }

               case 3: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan3));
                  break;
               }

               default: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_wlan0));
               }
            }
         }
         else if ((testType == 2) || (testType == 3)) {
            //Przypisanie odpowiedniego obrazu indykatora siły sygnału dla połączenia mobile
            switch (signalLevel) {
               case 0: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile0));
                  break;
               }

               case 1: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile1));
                  break;
               }

               case 2: { 
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile2));
                  break;
               }

               case 3: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile3));
                  break;
               }

               case 4: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile4));
                  break;
               }

               case 5: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile5));
                  break;
               }

               default: {
                  signalImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_mobile0));
               }
            }
         }
         else {
            signalImg.setImageDrawable(getResources().getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_light_focused));
         }
      }

      
      //Pobranie trackera Google Analytics i utworzenie zdarzenia
      ((SpeedTestApp)getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("a_results").build());
      
   }
   
   
   /**
    * Sets the shared Main.ready flag each time this screen is paused. overridePendingTransition(0,
    * 0) turns off the window transition animation for the change that follows.
    */
   @Override
   protected void onPause() {
      Main.ready = true;
      super.onPause();
      overridePendingTransition(0, 0);
   }
   
   
   /**
    * Runs after onCreate and again on every return to the foreground, so the bars are recomputed
    * from the fields and, when animation is on, they grow again from zero.
    */
   @SuppressLint("NewApi")
   @Override
   protected void onResume() {
      super.onResume();
      
      // Records the time of each resume in the shared static field.
      lastResumeMillis = System.currentTimeMillis();
      
      //Określenie, który z czterech pasków ma największą wartość
      List<Integer> valuesList = new ArrayList<Integer>();
      valuesList.add(avgDownload);
      valuesList.add(avgUpload);
      valuesList.add(downloadResult);
      valuesList.add(uploadResult);
      
      // The list always holds four entries, so Collections.max never meets an empty collection.
      int maxValue = Collections.max(valuesList);
      
      int downloadBarPosValue = downloadResult;
      int downloadBarNegValue = avgDownload;
      int uploadBarPosValue = uploadResult;
      int uploadBarNegValue = avgUpload;
      
      // When every value is 0 or -1 the scaling is skipped, which avoids a division by zero, and
      // the bars keep the zero width set in onCreate.
      if (maxValue > 0) {
         // Animated and static paths compute the same final widths; only the way they are reached
         // differs.
         if (Main.animationEnabled) {
            View downloadBarUp = (View)findViewById(R.id.download_bar_up);
            if (downloadBarUp != null) {
               //Animacja paska wyniku pobrania
               final View finalDownloadBarUp = downloadBarUp;
               
               // Animates an int from 0 to the scaled width over 2000 ms with deceleration. Each
               // frame writes the width into the view's LinearLayout params and reapplies them,
               // which triggers a new layout pass. The final copy lets the anonymous listener
               // capture the view.
               ValueAnimator valueAnimator = ValueAnimator.ofInt(0, Math.round(((float)downloadBarPosValue * barMaxWidth / (float)maxValue)));
               valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animation) {
                     int animatedValue = (Integer)animation.getAnimatedValue();
                     
                     LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)finalDownloadBarUp.getLayoutParams();
                     params.width = animatedValue;
                     finalDownloadBarUp.setLayoutParams(params);
                  }
               });
               
               valueAnimator.setInterpolator(new DecelerateInterpolator());
               valueAnimator.setDuration(2000);
               valueAnimator.start();
            }
            
            View downloadBarDown = (View)findViewById(R.id.download_bar_down);
            if (downloadBarDown != null) {
               //Animacja paska średniego wyniku pobrania
               final View finalDownloadBarDown = downloadBarDown;
               
               // Lower download bar: the same animation, targeting the scaled average.
               ValueAnimator valueAnimator = ValueAnimator.ofInt(0, Math.round(((float)downloadBarNegValue * barMaxWidth / (float)maxValue)));
               valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animation) {
                     int animatedValue = (Integer)animation.getAnimatedValue();
                     
                     LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)finalDownloadBarDown.getLayoutParams();
                     params.width = animatedValue;
                     finalDownloadBarDown.setLayoutParams(params);
                  }
               });
               
               valueAnimator.setInterpolator(new DecelerateInterpolator());
               valueAnimator.setDuration(2000);
               valueAnimator.start();
            }
            
            View uploadBarUp = (View)findViewById(R.id.upload_bar_up);
            if (uploadBarUp != null) {
               //Animacja paska wyniku wysłania
               final View finalUploadBarUp = uploadBarUp;
               
               // Upper upload bar: the same animation, targeting the scaled upload result.
               ValueAnimator valueAnimator = ValueAnimator.ofInt(0, Math.round(((float)uploadBarPosValue * barMaxWidth / (float)maxValue)));
               valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animation) {
                     int animatedValue = (Integer)animation.getAnimatedValue();
                     
                     LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)finalUploadBarUp.getLayoutParams();
                     params.width = animatedValue;
                     finalUploadBarUp.setLayoutParams(params);
                  }
               });
               
               valueAnimator.setInterpolator(new DecelerateInterpolator());
               valueAnimator.setDuration(2000);
               valueAnimator.start();
            }
            
            View uploadBarDown = (View)findViewById(R.id.upload_bar_down);
            if (uploadBarDown != null) {
               //Animacja paska średniego wyniku wysłania
               final View finalUploadBarDown = uploadBarDown;
               
               // Lower upload bar: the same animation, targeting the scaled upload average.
               ValueAnimator valueAnimator = ValueAnimator.ofInt(0, Math.round(((float)uploadBarNegValue * barMaxWidth / (float)maxValue)));
               valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animation) {
                     int animatedValue = (Integer)animation.getAnimatedValue();
                     
                     LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)finalUploadBarDown.getLayoutParams();
                     params.width = animatedValue;
                     finalUploadBarDown.setLayoutParams(params);
                  }
               });
               
               valueAnimator.setInterpolator(new DecelerateInterpolator());
               valueAnimator.setDuration(2000);
               valueAnimator.start();
            }
         }
         else {
            //Bez animacji
            View downloadBarUp = (View)findViewById(R.id.download_bar_up);
            // Without animation, each bar gets its final scaled width in a single layout update.
            if (downloadBarUp != null) {
               //Szerokość paska wyniku pobrania
               LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)downloadBarUp.getLayoutParams();
               params.width = Math.round(((float)downloadBarPosValue * barMaxWidth / (float)maxValue));
               downloadBarUp.setLayoutParams(params);
            }
            
            View downloadBarDown = (View)findViewById(R.id.download_bar_down);
            if (downloadBarDown != null) {
               //Szerokość paska średniego wyniku pobrania
               LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)downloadBarDown.getLayoutParams();
               // The same rounding formula as the animated path, so both paths end at identical
               // widths.
               params.width = Math.round(((float)downloadBarNegValue * barMaxWidth / (float)maxValue));
               downloadBarDown.setLayoutParams(params);
            }
            
            View uploadBarUp = (View)findViewById(R.id.upload_bar_up);
            if (uploadBarUp != null) {
               //Szerokość paska wyniku wysłania
               LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)uploadBarUp.getLayoutParams();
               params.width = Math.round(((float)uploadBarPosValue * barMaxWidth / (float)maxValue));
               uploadBarUp.setLayoutParams(params);
            }
            
            View uploadBarDown = (View)findViewById(R.id.upload_bar_down);
            if (uploadBarDown != null) {
               //Szerokość paska średniego wyniku wysłania
               LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)uploadBarDown.getLayoutParams();
               // The last of the four bars; all four share the same maxValue and barMaxWidth.
               params.width = Math.round(((float)uploadBarNegValue * barMaxWidth / (float)maxValue));
               uploadBarDown.setLayoutParams(params);
            }
         }
      }
   }
}
