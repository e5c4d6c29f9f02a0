/*
 * Base for login screens: each subclass supplies a layout and a string resource naming the kind of
 * code to scan. The base adds a beta warning and, on devices that have a camera, a button that
 * asks the listener to open the camera for that code type. The listener must be set through
 * setListener before the button is tapped, because onClick uses it directly.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;

public abstract class BaseLoginFragment extends Fragment {

    protected LoginFragmentListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutID(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The subclass layout must contain a betaWarning view, or this line throws on beta builds.
        if (Utils.isBetaBuild()) view.findViewById(R.id.betaWarning).setVisibility(View.VISIBLE);

        // On devices without a camera the button keeps the visibility the layout gives it. When a
        // camera is present, the layout must contain openCameraButton.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            LinearLayout openCameraButton = view.findViewById(R.id.openCameraButton);
            openCameraButton.setVisibility(View.VISIBLE);
            openCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resolves the subclass's resource id to text, so the listener receives a
                    // readable code type rather than an id.
                    listener.openCamera(getString(getCodeTypeResId()));
                }
            });
        }

    }

    public void setListener(LoginFragmentListener listener) {
        this.listener = listener;
    }

    abstract int getLayoutID();

    abstract int getCodeTypeResId();

    public interface LoginFragmentListener {

        void openCamera(String codeType);

    }

}
