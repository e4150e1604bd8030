/*
 * Shows a registration screen with a QR code for the register_url string resource and a next
 * button. Next pops the back stack by name, down through the entry tagged with this fragment's
 * TAG. It then asks SingleActivity to show the login fragment in the same container. ZXing encodes
 * the QR code as a bit matrix, and the code copies it pixel by pixel into a bitmap.
 */
package com.vallenex.itvfusion.tv.yourtv.anonymous;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.BadgeTitleView;

public class AnonymousRegisterFragment extends BrandedSupportFragment {

    public static final String TAG = "AnonymousRegisterFragment";

    private Button next;
    private String deviceIdValue;
    /**
     * Passed through to showLoginFragment, so the login screen opens in the container this screen
     * used.
     */
    private int containerViewId;

    public static AnonymousRegisterFragment newInstance(String deviceIdValue, int containerViewId) {
        AnonymousRegisterFragment fragment = new AnonymousRegisterFragment();
        fragment.deviceIdValue = deviceIdValue;
        fragment.containerViewId = containerViewId;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.anonymous_register_layout, container, false);

        installTitleView(inflater, view, savedInstanceState);
        BadgeTitleView title = (BadgeTitleView) getTitleView();
        title.showTitle(false);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.login_logo, null);
        setBadgeDrawable(drawable);

        next = view.findViewById(R.id.next);
        next.setOnClickListener(v -> {
            // POP_BACK_STACK_INCLUSIVE also removes the entry named TAG, which is the transaction
            // that opened this screen. The container goes back to its state before register, and
            // then login is shown.
            getActivity().getSupportFragmentManager().popBackStack(AnonymousRegisterFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ((SingleActivity) getActivity()).showLoginFragment(deviceIdValue, containerViewId);
        });

        TextView deviceId = view.findViewById(R.id.device_id);
        if (!TextUtils.isEmpty(deviceIdValue)) {
            deviceId.setText(getString(R.string.generic_lbl_device_id) + " " + deviceIdValue);
            deviceId.setVisibility(View.VISIBLE);
        } else {
            deviceId.setVisibility(View.GONE);
        }

        ImageView qrCode = view.findViewById(R.id.qr_code);
        // If the string is empty, QR generation is skipped and the ImageView keeps whatever the
        // layout gives it.
        String value = getString(R.string.register_url);
        if (!TextUtils.isEmpty(value)) {
            Writer writer = new QRCodeWriter();
            try {
                // 560 by 560 is the requested size. The loops below use the width and height read
                // from the matrix rather than these constants.
                BitMatrix matrix = writer.encode(value, BarcodeFormat.QR_CODE, 560, 560);

                int width = matrix.getWidth();
                int height = matrix.getHeight();
                // RGB_565 uses two bytes a pixel and no alpha, which is enough for black and
                // white: 560 × 560 × 2 = 627,200 bytes.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        // A set module becomes black and an unset one white, so the code reads
                        // dark on light.
                        bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }

                qrCode.setImageBitmap(bmp);
            } catch (WriterException e) {
                // Intentionally empty
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes to next on each resume.
        next.requestFocus();
    }
}
