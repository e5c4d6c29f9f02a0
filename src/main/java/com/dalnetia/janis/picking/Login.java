/*
 * Runs the login screen of the picking app: a splash animation, then choosing a client, then
 * taking an employee code and loading that employee's work before opening OrderSummary. The client
 * comes from a saved hash or a scanned QR hash, and startClient builds the JanisApi from it and
 * starts a one-time app update check. Codes arrive from hardware key events, the ScannerWrapper
 * listener, the camera ScannerFragment, manual input or the login fragments, and all of them end
 * in checkBarCode. The flags inSplashScreen, inInputEan, loading and checkingForUpdates decide
 * what a scanned code means at each moment. Two layouts are handled: a small-screen one driven by
 * a ViewFlipper, and a large one that swaps QR and EAN login fragments in a container. Network
 * callbacks hand their results back to the UI thread through runOnUiThread.
 */
package com.dalnetia.janis.picking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bugfender.sdk.Bugfender;
import com.dalnetia.janis.picking.balance.BasicConfirmationDialog;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.fragments.BaseLoginFragment;
import com.dalnetia.janis.picking.fragments.BaseScannerFragment;
import com.dalnetia.janis.picking.fragments.ConnectionCloud;
import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.QRLoginFragment;
import com.dalnetia.janis.picking.fragments.ScannerFragment;
import com.dalnetia.janis.picking.scanner.ScannerWrapper;
import com.dalnetia.janis.picking.utils.ConnectionUtils;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.ExternalScannerAlarmManager;
import com.dalnetia.janis.picking.utils.ExternalScannerReceiver;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements
    ManualCode.OnFragmentInteractionListener,
    OverlayFragment.Listener,
    ConnectionCloud.OnFragmentInteractionListener,
    ScannerWrapper.Listener,
    BaseLoginFragment.LoginFragmentListener,
    BaseScannerFragment.Listener {

  /**
   * Package whose launch intent startAppUpdate looks for first; only when it is absent does the
   * update fall back to the market link.
   */
  private static final String APP_PACKAGE_JANIS_APPS_MANAGER = "com.dalnetia.janis.appsmanager";

  /**
   * Set by animateSplashScreen; on large screens it anchors most snackbars, and showLoginFragment
   * hides it.
   */
  private RelativeLayout splash;
  private ViewFlipper switcher;
  private ImageView scanner;
  private JanisApi api;
  private TextView submitCode;
  private Client client;
  private EditText manualInputEditText;
  /**
   * True while an order or pre-picking request is in flight; it stops duplicate getOrder calls and
   * decides whether toggleProgressBar shows the overlay and progress bar.
   */
  private boolean loading = false;
  /**
   * While true, a scan on the small layout is read as a client QR hash and a scan on the large
   * layout is ignored; showUpdateScreen() and showLoginFragment clear it.
   */
  private boolean inSplashScreen = true;
  /**
   * Guards against running two update checks at once and blocks employee scans until the check
   * settles.
   */
  private boolean checkingForUpdates = false;
  /**
   * Set only after a successful update response, so that later checkUpdate calls return at once; a
   * failed check leaves it false so the check can be retried.
   */
  private boolean updateChecked = false;
  /**
   * Set once the EAN fragment is loaded; on large screens it sends scans to the employee lookup
   * instead of the client QR path, and it picks the fragment restored after the camera closes.
   */
  private boolean inInputEan = false;
  private boolean showingSnackBar = false;
  /**
   * Decides the whole flow; it is fixed in onCreate from the layout in use.
   */
  private boolean usingSmallScreen = false;
  private ExternalScannerReceiver externalScannerReceiver;
  /**
   * Shown while the manual input has focus or while loading is true.
   */
  private RelativeLayout overlayKeyboard;
  /**
   * Makes showLogin flip the ViewFlipper at most once, even if both update-check callbacks reach
   * it.
   */
  private boolean inLogin = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    windowSettings();
    setContentView(R.layout.activity_login);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    overlayKeyboard = findViewById(R.id.overlayKeyboard);


    // The small-screen layout has no submit_code view, so its absence is what selects the
    // small-screen flow.
    usingSmallScreen = findViewById(R.id.submit_code) == null;
    if (usingSmallScreen) {
      if (Utils.isBetaBuild()) {
        findViewById(R.id.betaWarning).setVisibility(View.VISIBLE);
      }
      animateSplashScreenSmall();
      switcher = (ViewFlipper) findViewById(R.id.ui_switcher);
      scanner = (ImageView) findViewById(R.id.scanner);
      // The saved client is restored with save=false so the stored value is not written again; if
      // it cannot be parsed, startClient returns false and the screen waits for a QR scan while
      // inSplashScreen is true.
      String savedClient = Client.getSavedClient(this);
      if (getResources().getBoolean(R.bool.portrait_only)) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      animateSplashScreen();
      startClient(savedClient, false);
    } else {
      animateSplashScreen();
      submitCode = (TextView) findViewById(R.id.submit_code);
      manualInputEditText = findViewById(R.id.manual_input_edit_text);
      // An empty field shows a snackbar instead of submitting, so checkBarCode never receives "".
      findViewById(R.id.submit_code).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (manualInputEditText.getText().toString().equals("")) {
            Snackbar.make(splash, getString(R.string.empty_input), Snackbar.LENGTH_LONG).show();
          }else{
            codeScanned(manualInputEditText.getText().toString());
          }
        }
      });

      manualInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          overlayKeyboard.setVisibility(hasFocus ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        }
      });
      // Only the button colour reflects whether text is present; the click handler above still
      // performs its own empty check.
      manualInputEditText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
          if (manualInputEditText.getText().toString().length() > 0) {
            submitCode.setBackgroundColor(getResources().getColor(R.color.login_accent));
          } else {
            submitCode.setBackgroundColor(getResources().getColor(R.color.validateCodeDisabled));
          }
        }
      });
    }
  }

  /**
   * Landscape is chosen only when the device reports landscape and the portrait_only resource does
   * not force portrait; every other case locks the screen to portrait.
   */
  private void windowSettings() {
    if (Utils.inLandscapeMode(getBaseContext()) &&
        !getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    Point size = new Point();
    getWindowManager().getDefaultDisplay().getSize(size);
    this.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
  }


  /**
   * Back never closes this screen: large screens ignore it, and small screens only dismiss the
   * keyboard.
   */
  @Override
  public void onBackPressed() {
    if(!usingSmallScreen) return;
    ManualCode.dismissKeyboard(this);
  }

  /**
   * One-shot 500 ms timer; the QR hint appears only if the screen is still in the splash stage
   * when the timer fires.
   */
  private void showQRHint () {
    new CountDownTimer(500, 500) {
      public void onTick(long millisUntilFinished) {}
      public void onFinish() {
        if(Login.this.inSplashScreen) {
          findViewById(R.id.QR).setVisibility(View.VISIBLE);
        }
      }
    }.start();
  }

  /**
   * Advances the ViewFlipper from the splash view to the login view, guarded by inLogin.
   */
  private void showLogin () {
    if (this.inLogin) return;
    this.inLogin = true;
    switcher.showNext();
  }

  private void showUpdateScreen () {
    inSplashScreen = false;
    switcher.showNext();
  }

  /**
   * Clears loading so that coming back from OrderSummary accepts scans again; with loading false,
   * toggleProgressBar hides the overlay and the progress bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    loading = false;
    if(usingSmallScreen) {
      findViewById(R.id.loading).setVisibility(View.GONE);
      findViewById(R.id.codeImage).setVisibility(View.VISIBLE);
    }
    else
    {
      toggleProgressBar();
    }
    Log.d(Utils.LOG, "START LOGIN");
  }

  /**
   * The scanner listener and the external scanner alarm live only while the activity is in the
   * foreground; onPause undoes both, so scans reach whichever screen is resumed.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if(this.externalScannerReceiver!=null) ExternalScannerAlarmManager.setAlarm(Login.this, this.externalScannerReceiver);
    ScannerWrapper.getInstance(this.getApplicationContext()).setListener(this);
  }

  @Override
  protected void onPause() {
    if(this.externalScannerReceiver!=null) ExternalScannerAlarmManager.cancelAlarm(Login.this);
    ScannerWrapper.getInstance(this.getApplicationContext()).removeListener();
    super.onPause();
  }

  /**
   * Always returns true, so every key is consumed. On ACTION_DOWN each valid key's character is
   * passed to Utils.readBarcode, and the code that its callback reports goes through checkBarCode.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    super.onKeyDown(keyCode, event);

    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      char pressedKey = (char) event.getUnicodeChar();
      String character = String.valueOf(pressedKey);
      if (Utils.isValidKey(keyCode)) {
        Utils.readBarcode(character, new Utils.Runnable<String>() {
          @Override
          public void run(String result) {
            checkBarCode(result);
          }
        });
      }
    }
    return true;
  }



  /**
   * Chained small-screen intro: the logo alpha goes 0 to 0.1 over 1000 ms after a 500 ms delay,
   * then the scanner image runs up_out. When that starts, the logo fades from 0.1 to 1; when it
   * ends, the scanner fades out over 400 ms and the QR hint is scheduled. The scanner field is
   * assigned in onCreate after this call, but it is first used about 1500 ms later, by which time
   * it is set.
   */
  private void animateSplashScreenSmall() {
    final LinearLayout logo = findViewById(R.id.logo);
    final Animation a = AnimationUtils.loadAnimation(Login.this, R.anim.up_out);
    a.setFillAfter(true);
    AlphaAnimation fadeOutAnimation = new AlphaAnimation(0.0f, 0.1f);
    fadeOutAnimation.setDuration(1000);
    fadeOutAnimation.setStartOffset(500);
    fadeOutAnimation.setFillAfter(true);

    logo.startAnimation(fadeOutAnimation);

    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        scanner.setVisibility(View.VISIBLE);
        scanner.startAnimation(a);
      }
      public void onAnimationRepeat(Animation animation) {}
      public void onAnimationStart(Animation animation) {}
    });

    a.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(400);
        fadeOutAnimation.setStartOffset(0);
        fadeOutAnimation.setFillAfter(true);
        scanner.startAnimation(fadeOutAnimation);
        showQRHint();
      }
      public void onAnimationRepeat(Animation animation) {}
      public void onAnimationStart(Animation animation) {
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setStartOffset(100);
        fadeInAnimation.setFillAfter(true);
        logo.startAnimation(fadeInAnimation);
      }
    });
  }

  /**
   * Fades the splash in (500 ms delay, 1000 ms), then fades it out over the same timings while the
   * app bar and manual input appear. The end of the fade-out calls onSplashScreenEnd, about 3 s
   * after start.
   */
  private void animateSplashScreen() {
    final RelativeLayout splash = (RelativeLayout) findViewById(R.id.splash);
    this.splash = splash;

    final AlphaAnimation start = new AlphaAnimation(0.0f, 1.0f);
    start.setDuration(1000); start.setStartOffset(500);

    final AlphaAnimation end = new AlphaAnimation(1.0f, 0.0f);
    end.setDuration(1000); end.setStartOffset(500);

    start.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        splash.startAnimation(end);
        findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.manual_input).setVisibility(View.VISIBLE);
        // The listener is removed before start is reused on the app bar; otherwise that second run
        // would restart the splash fade-out and call onSplashScreenEnd again.
        start.setAnimationListener(null);
        findViewById(R.id.appBarLayout).startAnimation(start);
      }
      public void onAnimationRepeat(Animation animation) {}
      public void onAnimationStart(Animation animation) {}
    });

    end.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationEnd(Animation animation) {
        onSplashScreenEnd();
      }
      public void onAnimationRepeat(Animation animation) {}
      public void onAnimationStart(Animation animation) {}
    });

    // With no splash view in the layout, no animation starts, so onSplashScreenEnd is not reached
    // through this path.
    if(splash!=null) {
      splash.startAnimation(start);
    }
  }

  /**
   * Requires client to be set; the base URL comes from the client's getAPIUrl call.
   */
  private void startApi() {
    api = new JanisApi(this, (String) client.call("getAPIUrl"), client);
  }

  /**
   * Shows or hides the updating indicator; the QR and EAN fragment loaders hide it.
   */
  private void showUpdateScreen(boolean val) {
    findViewById(R.id.updating).setVisibility(val ? View.VISIBLE : View.GONE);
  }


  /**
   * Returns false if any step throws, which includes a client hash that Client rejects. The API is
   * built before checkUpdate because checkUpdate does nothing while api is null. hideKeyboard is
   * skipped on small screens because it uses manualInputEditText, which only the large layout has.
   */
  private boolean startClient(String clientName, boolean save) {
    try {
      client = new Client(clientName);
      DataHolder.getInstance().setClientHash(clientName);

      if(!usingSmallScreen) {
        hideKeyboard();
      }

      Bugfender.setDeviceString("client.hash", clientName);
      Bugfender.setDeviceString("client.name", client.getClientClassName());
      if (save) {
        Client.saveClient(this, clientName);
      }
      startApi();
      showUpdateScreen(true);
      checkUpdate();
      Utils.setPicassoInstance(this);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Single dispatch point for every code source; the two layouts read the same code differently.
   */
  private void checkBarCode (String code) {
    if(usingSmallScreen) checkBarCodeSmallScreen(code);
    else checkBarCodeLargeScreen(code);
  }

  /**
   * In the splash stage the code is a client QR hash and is saved on success. After that it is an
   * employee code, blocked while an update check runs or the network is down. When the client's
   * showCurrentClient call returns true, the code is not looked up. Otherwise the spinner replaces
   * the code image and getOrder runs only if no request is already loading.
   */
  private void checkBarCodeSmallScreen (final String code) {
    if(!this.inSplashScreen) {
      if (checkingForUpdates) {
        Snackbar.make(scanner, getResources().getString(R.string.checkingUpdates), Snackbar.LENGTH_LONG).show();
        return;
      }
      boolean hasConnection = ConnectionUtils.getInstance(this).isNetworkAvailable();
      if(!hasConnection) {
        Snackbar.make(findViewById(R.id.manual), getResources().getString(R.string.noConnection), Snackbar.LENGTH_LONG).show();
      }
      else if(!(boolean) this.client.call("showCurrentClient",code,this)) {
        if(!loading) getOrder(code);
        loading = true;
        findViewById(R.id.codeImage).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
      }
    } else {
      //QR Hash
      Log.d(Utils.LOG, "QR:" + code);
      if (!startClient(code, true)) {
        Snackbar.make(scanner, getResources().getString(R.string.invalidQR), Snackbar.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Large screens: after the splash, but before the EAN fragment is in place, a scan is a client
   * QR hash. Once inInputEan is true it is an employee code. During the splash it is ignored.
   */
  private void checkBarCodeLargeScreen (final String code) {
    if (!this.inSplashScreen && !this.inInputEan) {
      //QR Hash
      Log.d(Utils.LOG, "QR:" + code);
      // showingSnackBar stops repeated bad scans from stacking invalid-QR snackbars; it is reset
      // when the current snackbar is dismissed.
      if (!startClient(code, true) && !this.showingSnackBar) {
        Snackbar snackbar = Snackbar.make(this.splash, getResources().getString(R.string.invalidQR), Snackbar.LENGTH_LONG);
        snackbar.setCallback(new Snackbar.Callback(){
                               @Override
                               public void onShown(Snackbar snackbar) {}

                               @Override
                               public void onDismissed(Snackbar snackbar, int event) {
                                 Login.this.showingSnackBar = false;
                               }
                             }
        );
        snackbar.show();
        this.showingSnackBar = true;
      }
    } else if (!inSplashScreen) {
      if (checkingForUpdates) {
        Snackbar.make(this.splash, getResources().getString(R.string.checkingUpdates), Snackbar.LENGTH_LONG).show();
        return;
      }
      boolean hasConnection = ConnectionUtils.getInstance(this).isNetworkAvailable();
      if (!hasConnection) {
        Snackbar.make(findViewById(R.id.updating), getResources().getString(R.string.noConnection), Snackbar.LENGTH_LONG).show();
      } else if (!(boolean) this.client.call("showCurrentClient", code, this) && !loading) {
        getOrder(code);
      }
    }
  }

  /**
   * The employee id is recorded in DataHolder, in the Bugfender device data and in the API before
   * the request, so later calls use it. Both callbacks end in handleResponse with
   * isGetOrderRequest=true.
   */
  private void getOrder(final String code) {
    loading = true;
    toggleProgressBar();
    DataHolder.getInstance().setEmployeeId(code);
    Bugfender.setDeviceString("client.employee_id", code);
    api.setEmployeeId(code);
    api.getOrder(code, new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Login.this.loading = false;
        Log.d(Utils.LOG, "ERROR GETTING ORDERS: " + e.getMessage());
        // A transport failure is reported with code 17 and the connection_error text.
        Login.this.handleResponse(null, 17, getResources().getString(R.string.connection_error), true);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        Login.this.loading = false;
        String data = null;
        // Code 14 stays in place when the body cannot be read or lacks code or message; in that
        // case the message becomes unexpected_error. Example: a body {"code":X,"message":"m"}
        // leads to handleResponse(body, X, "m", true). The JSON code field, not the HTTP status,
        // decides the outcome.
        int code = 14;
        String message = null;
        try {
          data = response.body().string();
          JSONObject json = new JSONObject(data);
          int responseCode = json.getInt("code");
          message = json.getString("message");
          Log.d(Utils.LOG, "Get-Order Response: " + data);
          Log.d(Utils.LOG, "Get-Order Code: " + response.code());
          code = responseCode;
        } catch (JSONException ex) {
          Utils.log(ex.getMessage());
          message = getResources().getString(R.string.unexpected_error);
        } catch (Exception e) {
          Utils.log(e.getMessage());
          message = getResources().getString(R.string.unexpected_error);
        }

        Login.this.handleResponse(data, code, message, true);
        response.body().close();
      }
    });
  }

  /**
   * Same request shape as getOrder, but with isGetOrderRequest=false, so a failure here never
   * chains into another request and goes straight to the error branch.
   */
  private void getPrePickingRounds() {
    loading = true;
    api.getPrePickingRounds(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Login.this.loading = false;
        Log.d(Utils.LOG, "ERROR GETTING PRE-PICKING ROUNDS: " + e.getMessage());
        Login.this.handleResponse(null, 17, getResources().getString(R.string.connection_error), false);
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        String data = null;
        int code = 14;
        String message = null;
        try {
          data = response.body().string();
          JSONObject json = new JSONObject(data);
          int responseCode = json.getInt("code");
          message = json.getString("message");
          Log.d(Utils.LOG, "Get-Pre-Picking-Rounds Response: " + data);
          Log.d(Utils.LOG, "Get-Pre-Picking-Rounds Code: " + response.code());
          code = responseCode;
        } catch (JSONException ex) {
          Utils.log(ex.getMessage());
          message = getResources().getString(R.string.unexpected_error);
        } catch (Exception e) {
          Utils.log(e.getMessage());
          message = getResources().getString(R.string.unexpected_error);
        }

        Login.this.handleResponse(data, code, message, false);
        response.body().close();
      }
    });
  }

  /**
   * Runs on the UI thread whichever thread the callback came from.
   */
  private void handleResponse (final String data, final int code, final String message, final boolean isGetOrderRequest) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // On success the raw body goes to DataHolder, and the scanner listener is detached before
        // OrderSummary starts so the next screen owns the scanner.
        if(code==JanisApi.RESPONSE_OK) {
          DataHolder.getInstance().setData(data);
          // Se establece si la respuesta exitosa al endpoint de get-order, solo contiene rondas de preprocesamiento
          DataHolder.getInstance().setHasOnlyPrePickingRounds(!isGetOrderRequest);
          Intent intent = new Intent(Login.this, OrderSummary.class);
          ScannerWrapper.getInstance(Login.this.getApplicationContext()).removeListener();
          startActivity(intent);
        } else if (isGetOrderRequest && (Boolean) Login.this.client.call("isPrePickingRoundsEnabled")) {
          getPrePickingRounds();
        } else {
          // The error branch resets loading before restoring the UI, because toggleProgressBar
          // reads that flag.
          Login.this.loading = false;
          Snackbar.make(usingSmallScreen ? scanner : splash, message, Snackbar.LENGTH_LONG).show();
          if(usingSmallScreen) {
            findViewById(R.id.codeImage).setVisibility(View.VISIBLE);
            findViewById(R.id.loading).setVisibility(View.GONE);
          } else {
            toggleProgressBar();
          }
          if (code == JanisApi.RESPONSE_NO_ORDERS && (Boolean) Login.this.client.call("isBasketsAssignmentEnabled")) {
            showBasketsAssignmentDialog();
          }
        }
      }
    });
  }

  /**
   * Accepting opens BasketsAssignment; cancelling leaves the user on the login screen.
   */
  private void showBasketsAssignmentDialog() {
    new BasicConfirmationDialog()
      .setListener(new BasicConfirmationDialog.Listener() {
        @Override
        public void onAccept() {
          BasketsAssignment.start(Login.this);
        }

        @Override
        public void onCancel() {

        }
      })
      .setMessage(getString(R.string.login_baskets_assignment_dialog))
      .show(getSupportFragmentManager(), BasicConfirmationDialog.TAG);
  }

  /**
   * The connectivity value is not used; checkUpdate's own flags make repeat calls return early
   * once a check has succeeded or while one is running.
   */
  @Override
  public void onConnectionCloudChange (boolean hasConnection) {
   checkUpdate();
  }

  /**
   * Runs the update request at most once successfully. The login UI is shown after success or
   * failure, so a failed check never blocks login.
   */
  private void checkUpdate() {
    if(updateChecked) {
      this.checkingForUpdates = false;
      return;
    }
    if(this.checkingForUpdates) return;
    if(api!=null) {
        this.checkingForUpdates = true;
        this.api.checkUpdate(this, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              // updateChecked stays false here, so a later connection change retries the check. On
              // large screens showLoginFragment is used, and it returns early if the EAN fragment
              // is already showing.
              Login.this.checkingForUpdates = false;
              Login.this.runOnUiThread(new Runnable() {
                public void run() {
                  if(Login.this.usingSmallScreen) {
                    Login.this.showLogin();
                  }
                  else Login.this.showLoginFragment();
                }
              });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              // The version check posts its own UI work first, so an update overlay can appear
              // over the login view that the next runnable shows.
              checkBuildVersion(response);
              runOnUiThread(new Runnable() {
                public void run() {
                  if(Login.this.usingSmallScreen) {
                    Login.this.showLogin();
                  }
                  else Login.this.loadEANLoginFragment();
                }
              });
              Login.this.updateChecked = true;
              Login.this.checkingForUpdates = false;
            }
        });
    }
  }

  /**
   * The body is a JSON array of app entries; the first entry whose appId equals this package is
   * used. With no matching entry nothing changes. Missing numbers read as 0 through optLong, which
   * never counts as newer.
   */
  private void checkBuildVersion(Response response) throws IOException {
    try {
      String body = response.body() != null ? response.body().string() : "";
      JSONArray list = new JSONArray(body);
      String packageName = getPackageName();
      JSONObject janisInfo = null;
      for(int i=0;i<list.length() && janisInfo==null;++i) {
        JSONObject object = list.getJSONObject(i);
        if(packageName.equals(object.optString("appId"))) {
          janisInfo = object;
        }
      }
      if(janisInfo==null) return;
      final long currentBuildNumber = janisInfo.optLong("currentBuildNumber");
      final long minBuildNumber = janisInfo.optLong("minBuildNumber");
      final String currentVersion = janisInfo.optString("currentVersion");

      //Cambiar este build number por el del nuevo release
      final long localBuildNumber = 3094;

      // The colour and overlay changes are posted to the UI thread because this runs inside a
      // network callback.
      runOnUiThread(new Runnable() {
        public void run() {
          if (localBuildNumber < currentBuildNumber) {
            //Hay una version nueva, mostrar cartel de actualizar
            if(usingSmallScreen) {
              ((TextView)findViewById(R.id.versionName)).setTextColor(getResources().getColor(R.color.redPrimary));
              ((TextView)findViewById(R.id.versionNameSuffix)).setTextColor(getResources().getColor(R.color.redPrimary));
            }
            // Example: if currentBuildNumber is the local build plus 5 and minBuildNumber is the
            // local build plus 1, the overlay is the blocked type; if minBuildNumber does not
            // exceed the local build, it is optional.
            boolean manual = localBuildNumber < minBuildNumber;
            showUpdateOverlay(manual, currentVersion, currentBuildNumber );
          } else {
            //Actualizado
            if(usingSmallScreen) {
              ((TextView)findViewById(R.id.versionName)).setTextColor(getResources().getColor(R.color.greenPrimary));
              ((TextView)findViewById(R.id.versionNameSuffix)).setTextColor(getResources().getColor(R.color.greenPrimary));
            }
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The text combines the local version name and build number with the server's version and build,
   * in the order the updateText format string expects.
   */
  private void showUpdateOverlay(boolean manual, String buildVersion, long buildNumber) {
    String subtitle = getString(R.string.updateSubtitle);

    //Cambiar esta version por el nombre de la nueva version
    String localVersionName = "5.29.1";

    //Cambiar este build number por el numero de build del nuevo release
    int localBuildNumber = 3094;

    String text = getString(R.string.updateText, localVersionName, localBuildNumber, buildVersion, buildNumber);
    // Overlay type 5: forced update, 4: optional update
    OverlayFragment overlayFragment = OverlayFragment.newInstance(
        getString(R.string.notice), subtitle, text, "icn_reset_button", getString(R.string.update),
        null, manual ? OverlayFragment.OVERLAY_UPDATE_BLOCKED : OverlayFragment.OVERLAY_UPDATE
    );
    // Only the optional update gets the second "understood" button, so the blocked overlay can be
    // left only through its update action.
    if (!manual) {
      overlayFragment.setMid(getString(R.string.understood));
    }
    // Added rather than replaced; the error overlay in startAppUpdate later replaces whatever is
    // in overlayContainer.
    getSupportFragmentManager().beginTransaction().add(R.id.overlayContainer, overlayFragment, "overlay").commit();
  }

  /**
   * Of the overlay callbacks, only overlayOnConfirm acts; the others are left empty.
   */
  @Override
  public void overlayOnOpen(int type) {
  }

  @Override
  public void overlayOnFAB(int type) {
  }

  @Override
  public void overlayOnBack(int type) {
  }

  @Override
  public void overlayOnClose(int type, boolean back) {
  }


  @Override
  public void overlayOnMid(int type) {
  }

  @Override
  public void overlayOnCancel(int type) {

  }

  /**
   * Only the update and error types react; an overlay created with type 0 does nothing on confirm.
   */
  @Override
  public void overlayOnConfirm(int type) {
    if(type==OverlayFragment.OVERLAY_UPDATE) {
      startAppUpdate(false);
    } else if(type==OverlayFragment.OVERLAY_UPDATE_BLOCKED) {
      startAppUpdate(true);
    } else if(type==OverlayFragment.OVERLAY_FORCED_UPDATE_ERROR) {
      // Forced update without an apps manager available
      finish();
    }
  }

  /**
   * The apps manager is tried first, and the scanner listener is detached before leaving the
   * screen. Otherwise the market link is opened. If no activity can handle it, an error overlay
   * appears; its type closes the app on confirm only when the update was forced. The finish flag
   * matters only in that last case.
   */
  private void startAppUpdate(boolean finish) {
    PackageManager manager = getPackageManager();
    Intent i = manager.getLaunchIntentForPackage(APP_PACKAGE_JANIS_APPS_MANAGER);
    if (i != null) {
      ScannerWrapper.getInstance(this.getApplicationContext()).removeListener();
      startActivity(i);
    } else {
      // Opens Play Store to download the app
      final String appPackageName = this.getPackageName();
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
      } catch (ActivityNotFoundException ignored) {
        OverlayFragment overlayFragment = OverlayFragment.newInstance(
                getResources().getString(R.string.notice),
                getResources().getString(R.string.update_error_no_manager_installed),
                null,
                "icn_reset_button",
                getResources().getString(R.string.accept),
                null,
                finish ? OverlayFragment.OVERLAY_FORCED_UPDATE_ERROR : 0
        );
        getSupportFragmentManager().beginTransaction().replace(R.id.overlayContainer, overlayFragment, "overlay").commit();
      }
    }
  }

  /**
   * Shared entry for codes coming from the scanner and the login fragments.
   */
  @Override
  public void codeScanned(String 	code) {
    checkBarCode(code);
  }

  /**
   * Used when no client is known. It leaves inInputEan false and sets the manual input to plain
   * text so QR hashes can be typed.
   */
  private void loadQRLoginFragment() {
    showUpdateScreen(false);
    QRLoginFragment fragment = new QRLoginFragment();
    fragment.setListener(this);
    getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container, fragment)
            .commit();
    this.manualInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
  }

  /**
   * The scanner fragment replaces the login fragment; onCloseScannerFragment restores the right
   * one using inInputEan.
   */
  @Override
  public void openCamera(String type) {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.container, ScannerFragment.getLoginInstance(type))
        .commit();
  }

  /**
   * Clearing focus in hideKeyboard also fires the focus listener, which hides this overlay.
   */
  public void onOverlayClicked(View view) {
    hideKeyboard();
  }

  @Override
  public void onCodeScanned(String code) {
    codeScanned(code);
  }

  @Override
  public void onCloseScannerFragment() {
    if(inInputEan){
      loadEANLoginFragment();
    }else {
      loadQRLoginFragment();
    }
  }

  /**
   * Old text is cleared so a previous client hash is not submitted as an employee code.
   */
  private void loadEANLoginFragment() {
    showUpdateScreen(false);
    hideKeyboard();
    manualInputEditText.setText("");
    EANLoginFragment fragment = new EANLoginFragment();
    fragment.setListener(this);

    // A commit after the activity has saved its state throws IllegalStateException. This method
    // can be reached from a posted network callback, so the error is only logged, and the flag and
    // input type below are still set.
    try {
      getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.container, fragment)
              .commit();
    }catch(IllegalStateException e){
      e.printStackTrace();
    }

    this.inInputEan = true;
    // Employee codes use the phone keypad unless the client allows alphanumeric login input.
    if (!(boolean) client.call("isAlphanumericLoginInputText")) {
      manualInputEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    } else {
      manualInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    }
  }

  /**
   * Despite its name, it does not flip anything: it applies the current loading value, so callers
   * must set loading first. Posting to the UI thread makes it callable from any thread.
   */
  private void toggleProgressBar() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Login.this.overlayKeyboard.setVisibility(Login.this.loading ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        if(!usingSmallScreen) findViewById(R.id.progressBar).setVisibility(
            Login.this.loading ? View.VISIBLE : View.GONE
        );
      }
    });
  }

  private void onSplashScreenEnd () {
    showLoginFragment();
  }

  /**
   * Uses manualInputEditText, so it is meant for the large layout only.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    if(getCurrentFocus()!=null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    this.manualInputEditText.clearFocus();
  }

  @Override
  public void onManualCodeSubmit(String code) {
    checkBarCode(code);
  }

  /**
   * Skipped if the EAN fragment is already in place, for example when the update check finished
   * first. With no usable saved client, the QR fragment asks for one. After either path the splash
   * is hidden and scans are routed past the splash stage.
   */
  private void showLoginFragment() {
    if(this.inInputEan) return;
    if(!startClient(Client.getSavedClient(this), false)) {
      loadQRLoginFragment();
    } else {
      loadEANLoginFragment();
    }

    inSplashScreen = false;
    splash.setVisibility(View.GONE);
  }
}
