/*
 * Takes one photo with the device's camera app and saves it as a JPEG in the app's private files
 * directory, named after the order id passed to getInstance. When the view is created it checks
 * the camera permission and either launches the camera at once or asks for the permission first.
 * The same request code identifies both the permission result and the camera result. Every
 * outcome, whether a saved path, a cancelled capture or a refused permission, is reported through
 * the Listener set in getInstance.
 */
package com.dalnetia.janis.picking.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoCameraFragment extends Fragment {

    /**
     * Used both for the permission request and for the camera activity result, which are told
     * apart by the callback that receives them.
     */
    private static final int CAMERA_REQUEST_CODE = 1888;

    private Listener listener;
    /**
     * Static, so the most recent getInstance call decides the file name used by every instance.
     */
    private static String photoName;

    public PhotoCameraFragment() {
    }

    public static PhotoCameraFragment getInstance(Listener photoCameraFragmentListener, String orderId) {
        photoName = orderId;
        PhotoCameraFragment photoCameraFragment = new PhotoCameraFragment();
        photoCameraFragment.listener = photoCameraFragmentListener;
        return photoCameraFragment;
    }

    private void openPhotoCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
    }

    private void saveBitmapImage(Bitmap bitmapImage) {
        // For an order id of 123 the file is 123.jpeg in the app's files directory; quality 100
        // asks for the least JPEG compression.
        File imageFile = new File(JanisPickingApp.get().getFilesDir(),photoName + ".jpeg" );
        try (OutputStream os = new FileOutputStream(imageFile)) {
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            Log.d(Utils.LOG, "Image stored in: " + imageFile.getAbsolutePath());
        } catch (Exception e) {
            Log.d(Utils.LOG, "Error writing bitmap (converting it to file for storage)", e);
            e.printStackTrace();
        }
        listener.onPhotoTaken(imageFile.getAbsolutePath());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_camera, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            this.openPhotoCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // An image-capture intent sent without an output location returns a small bitmap
                // in the "data" extra, which is what gets saved here.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                saveBitmapImage(bitmap);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                listener.onCancelTakePhoto();
            }
        }
    }

    public interface Listener {
        void onPhotoTaken(String imagePath);
        void onCancelTakePhoto();
        void onPermissionsNotAccepted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            // An empty result array, as when the permission request is interrupted, is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.openPhotoCamera();
            } else {
                listener.onPermissionsNotAccepted();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
