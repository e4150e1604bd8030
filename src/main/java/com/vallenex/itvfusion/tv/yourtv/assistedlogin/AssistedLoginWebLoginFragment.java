/*
 * Shows an activation code and a QR code for it, then polls a provisioning endpoint until the
 * server returns device credentials, at which point it logs the activity in. generateCode stops
 * both timers, cancels any pending request and posts to the getCode endpoint. getCodeCallback then
 * shows the code, draws the QR image and schedules pullRunnable and newCodeGenerationRunnable.
 * Each pull goes through startPull to the code endpoint, and its callback either reschedules
 * itself or starts the login. Timers live on a main-thread Handler, are removed in onStop and
 * re-posted in onStart from the elapsed time, and every failure ends in onErrorHandle.
 */
package com.vallenex.itvfusion.tv.yourtv.assistedlogin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrandedSupportFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.GetCodeResult;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ProvisionCredentialsResult;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistedLoginWebLoginFragment extends BrandedSupportFragment {
  public static final String TAG = "AssistedLoginWebLoginFragment";
  /**
   * Bound to the main looper, so both runnables run on the UI thread, where they touch views and
   * fragment state.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The value is in seconds; each use multiplies by 1000L so the millisecond product is computed
   * as a long.
   */
  private static final int CODE_TIME_INTERVAL = 600; // 10 minutes
  /**
   * Placed between the login URL resource and the activation code to build the QR content.
   */
  private static final String CODE = "?code=";
  private ImageView qrView;
  private TextView code;
  private Button generate;
  private String deviceIdValue;
  private Promise<GetCodeResult> getCodePromise;
  private Promise<JSONObject> codeProvisionCredentialsResultPromise;
  /**
   * Null until a code arrives and reset by clear; pullRunnable hands this to startPull.
   */
  private GetCodeResult getCodeResult;
  /**
   * Wall-clock milliseconds of the last code arrival, which onStart uses to work out how long the
   * code has left.
   */
  private long getCodeTimeStamp = 0;

  private final Promise.UICallback<GetCodeResult> getCodeCallback = new Promise.UICallback<GetCodeResult>(this) {
    @Override
    protected void onArrival(GetCodeResult getCodeResult) {
      AssistedLoginWebLoginFragment.this.getCodeResult = getCodeResult;
      getCodeTimeStamp = System.currentTimeMillis();
      code.setText(AssistedLoginWebLoginFragment.this.getCodeResult.getActivationCode());
      generateQRCOde(getCodeResult.getActivationCode());
      // Removing any pending pull first keeps only one pull scheduled at a time.
      handler.removeCallbacks(pullRunnable);
      // The server gives the interval in seconds, so a pull interval of 5 posts the first pull
      // after 5000 ms.
      handler.postDelayed(pullRunnable, getCodeResult.getPullInterval() * 1000L);
      // The regeneration timer needs no removal here because generateCode already called clear
      // before this request.
      handler.postDelayed(newCodeGenerationRunnable, CODE_TIME_INTERVAL * 1000L);
    }

    @Override
    protected void onError(Exception e) {
      onErrorHandle(e);
    }
  };

  private final Runnable pullRunnable = new Runnable() {
    @Override
    public void run() {
      startPull(getCodeResult);
    }
  };

  /**
   * When the code lifetime runs out, this replaces the code with a fresh one.
   */
  private final Runnable newCodeGenerationRunnable = AssistedLoginWebLoginFragment.this::generateCode;

  private final Promise.UICallback<JSONObject> codeProvisionCredentialsResultCallback = new Promise.UICallback<JSONObject>(this) {
    @Override
    protected void onArrival(JSONObject jsonObject) {
      try {
        // The pull response carries its own interval, so the next pull waits for that value rather
        // than the one from the first code.
        if (jsonObject.has("pullInterval")) { // continue Pull Request
          handler.removeCallbacks(pullRunnable);
          handler.postDelayed(pullRunnable, jsonObject.optInt("pullInterval") * 1000L);
        } else if (jsonObject.has("deviceToken") && jsonObject.has("deviceId") && jsonObject.has("accountId")) {
          SingleActivity activity = ((SingleActivity) getActivity());
          if (activity != null) {
            // Logs in against the predefined server with empty strings for the two text arguments,
            // passing the server's JSON wrapped as provisioning credentials.
            activity.login(activity.generateLoginData(activity.getPredefinedServer(), "", ""), null, false, true, new ProvisionCredentialsResult(jsonObject));
          }
        }
      } catch (JSONException ignored) {
      }
    }

    @Override
    protected void onError(Exception e) {
      onErrorHandle(e);
    }
  };


  /**
   * The device id is written straight to the field, so this must run before onCreateView reads it.
   */
  public static AssistedLoginWebLoginFragment newInstance(String deviceIdValue) {
    AssistedLoginWebLoginFragment f = new AssistedLoginWebLoginFragment();
    f.deviceIdValue = deviceIdValue;
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup root = (ConstraintLayout) inflater.inflate(R.layout.assisted_login_register_layout, container, false);
    installTitleView(inflater, root, savedInstanceState);
    ((BadgeTitleView) getTitleView()).showTitle(false);
    setBadgeDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null));
    code = root.findViewById(R.id.code);
    generate = root.findViewById(R.id.generate);
    generate.setOnClickListener(view -> generateCode());
    TextView deviceId = root.findViewById(R.id.device_id);
    if (!TextUtils.isEmpty(deviceIdValue)) {
      deviceId.setText(getString(R.string.generic_lbl_device_id) + " " + deviceIdValue);
      deviceId.setVisibility(View.VISIBLE);
    } else {
      deviceId.setVisibility(View.GONE);
    }
    qrView = root.findViewById(R.id.qr_code);
    // Every creation of the view starts a new code request.
    generateCode();
    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    // On the first start there is no code yet, and the request from onCreateView schedules the
    // timers when it arrives.
    if (getCodeResult != null) {
      long spentTime = System.currentTimeMillis() - getCodeTimeStamp;
      // For example, if 240000 ms have passed, regeneration is posted after 360000 ms, while the
      // next pull waits a full pull interval.
      if (spentTime < CODE_TIME_INTERVAL * 1000L) {
        handler.postDelayed(pullRunnable, getCodeResult.getPullInterval() * 1000L);
        handler.postDelayed(newCodeGenerationRunnable, CODE_TIME_INTERVAL * 1000L - spentTime);
      } else {
        // A code older than the interval has expired, so a new one is requested.
        generateCode();
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Both timers must stop while the fragment is not started; onStart restores them.
    handler.removeCallbacks(pullRunnable);
    handler.removeCallbacks(newCodeGenerationRunnable);
  }

  @Override
  public void onResume() {
    super.onResume();
    generate.requestFocus();
  }

  /**
   * Cancelling and unsubscribing the previous request stops a late reply from overwriting the code
   * being requested now.
   */
  private void generateCode() {
    clear();
    if (getCodePromise != null) {
      getCodePromise.cancel();
      getCodePromise.unsubscribe(getCodeCallback);
      getCodePromise = null;
    }
    getCodePromise = createAssistedLoginGetCodePromise();
    getCodePromise.subscribe(getCodeCallback);
  }

  private void clear() {
    getCodeResult = null;
    getCodeTimeStamp = 0;
    handler.removeCallbacks(pullRunnable);
    handler.removeCallbacks(newCodeGenerationRunnable);
  }

  private void generateQRCOde(final String value) {
    // The QR content is the login URL resource followed by "?code=" and the activation code.
    String qrCodeUrl = getString(R.string.assisted_login_login_url) + CODE + value;
    if (!TextUtils.isEmpty(qrCodeUrl)) {
      Writer writer = new QRCodeWriter();
      try {
        // A 560×560 matrix is requested; the loops below use the matrix's own dimensions.
        BitMatrix bitMatrix = writer.encode(qrCodeUrl, BarcodeFormat.QR_CODE, 560, 560);


        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        // RGB_565 is enough because every pixel is pure black or white.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
          for (int y = 0; y < height; y++) {
            // A set bit is a dark QR module.
            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
          }
        }
        qrView.setImageBitmap(bmp);
      } catch (WriterException ignored) {

      }
    }
  }

  /**
   * Only one pull request is kept alive; the old one is cancelled and unsubscribed before a new
   * one is made.
   */
  private void startPull(final GetCodeResult result) {
    if (codeProvisionCredentialsResultPromise != null) {
      codeProvisionCredentialsResultPromise.cancel();
      codeProvisionCredentialsResultPromise.unsubscribe(codeProvisionCredentialsResultCallback);
      codeProvisionCredentialsResultPromise = null;
    }
    codeProvisionCredentialsResultPromise = createAssistedLoginCodePromise(result);
    codeProvisionCredentialsResultPromise.subscribe(codeProvisionCredentialsResultCallback);
  }

  private URL getAssistedLoginGetCodeAddress() throws MalformedURLException {
    // getLoginAddress ends with "/", so the relative path is simply appended.
    return ItvEdgeManager.getURL(getLoginAddress() + "xtv-ws-client/api/v1/provision/getCode", null);
  }

  private URL getAssistedLoginCodeAddress() throws MalformedURLException {
    return ItvEdgeManager.getURL(getLoginAddress() + "xtv-ws-client/api/v1/provision/code", null);
  }

  public Promise<GetCodeResult> createAssistedLoginGetCodePromise() {
    return ItvSession.getInstance().getBus().network.makePromise(() -> {
      final Communicator.HttpResponse response = ItvSession.getInstance().getBus().http.post(
          getAssistedLoginGetCodeAddress(),
          getPostAuthHeadersMap(),
          getDeviceData().toString());
      // Any status of 400 or above becomes an EdgeCommException, which onErrorHandle treats
      // differently from other failures.
      if (response.code >= 400) {
        final EdgeCommError err = ItvEdgeManager.makeError(response.code, response.read());
        throw new EdgeCommException(err);
      }
      final String json = response.read();

      return Promise.forValue(new GetCodeResult(new JSONObject(json)));
    });
  }

  public Promise<JSONObject> createAssistedLoginCodePromise(GetCodeResult result) {
    return ItvSession.getInstance().getBus().network.makePromise(() -> {
      // The pull request body is the device provisioning JSON plus the activation code and pull
      // token from the current code result.
      JSONObject deviceData = getDeviceData();
      deviceData.put("activationCode", result.getActivationCode());
      deviceData.put("pullToken", result.getPullToken());
      return Promise.forValue(getAssistedLoginPullResult(deviceData));
    });
  }

  private JSONObject getAssistedLoginPullResult(JSONObject deviceData) throws IOException, JSONException, EdgeCommException {
    final Communicator.HttpResponse response = ItvSession.getInstance().getBus().http.post(
        getAssistedLoginCodeAddress(),
        getPostAuthHeadersMap(),
        deviceData.toString());
    if (response.code >= 400) {
      final EdgeCommError err = ItvEdgeManager.makeError(response.code, response.read());
      throw new EdgeCommException(err);
    }
    final String json = response.read();
    // The body is parsed twice: this object is returned whole, deviceToken included, because the
    // login needs it.
    JSONObject responseObject = new JSONObject(json);
    // the device token is a credential and is kept out of the log
    JSONObject loggedObject = new JSONObject(json);
    loggedObject.remove("deviceToken");
    // An indent of 2 spaces pretty-prints the stripped copy.
    ItvLog.d(TAG, loggedObject.toString(2));
    return responseObject;
  }

  /**
   * The only header sent is the JSON content type.
   */
  public Map<String, String> getPostAuthHeadersMap() {
    Map<String, String> headersMap = new HashMap<>();
    headersMap.put("Content-Type", "application/json; charset=UTF-8");
    return headersMap;
  }

  private JSONObject getDeviceData() throws IOException {
    return ItvSession.getInstance().getAssistedLoginData().provisionJSON();
  }

  private String getLoginAddress() {
    // The predefined server address is split into three parts and rebuilt in the order second,
    // third, first; this needs the fragment to be attached to a SingleActivity.
    Triple<Boolean, String, String> splitAddress = ItvEdgeManager.splitAddress(((SingleActivity) getActivity()).getPredefinedServer());
    return ItvEdgeManager.makeAddress(splitAddress.second, splitAddress.third, splitAddress.first) + "/";
  }

  private void onErrorHandle(Exception e) {
    // Clearing first stops any pull or regeneration from firing while an error is shown.
    clear();
    if (e instanceof EdgeCommException) {
      // Pops back to the back-stack entry named TAG, removing that entry too, before showing the
      // assisted-login error built from the exception.
      getActivity().getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      ((SingleActivity) getActivity()).showAssistedLoginErrorFragment(EdgeCommError.getAdditionalInfo(e), EdgeCommError.getMessageForError(e));
    } else {
      ((SingleActivity) getActivity()).showErrorFragmentInContainer(R.string.anlogin_msg_er_title, R.string.alogin_msg_code_err, 0, true, new ErrorFragment.Callbacks() {
        @Override
        public void onButtonClicked() {
          FragmentManager fm = getFragmentManager();
          if (fm != null) {
            fm.popBackStack();
            generateCode();
          }
        }

        @Override
        public void onDismissByBackKey() {
          FragmentManager fm = getFragmentManager();
          if (fm != null) {
            fm.popBackStack();
            generateCode();
          }
        }
      });
    }
  }
}
