/*
 * Shows a camera barcode scanner and acts on each decoded text. onCreate checks the camera
 * permission on Android 6.0 and later and requests it when missing; canUseCamera then gates
 * QRScanner, which creates the ZXingScannerView, and the camera start and stop in onResume and
 * onPause. The permission result either builds the scanner or finishes with a toast. handleResult
 * stops the camera, opens text containing an http or https scheme in a viewer and finishes, and
 * otherwise shows the text in a dialog whose closing restarts scanning.
 */
package com.lannotro.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQRActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler{
    private ZXingScannerView mScannerView;
    private String strCode;
    private boolean canUseCamera;
    @Override
    protected  void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_scanqr);
        setTitle(getString(R.string.title));
        // Greater than LOLLIPOP_MR1 means API 23 and later, where the camera permission is granted
        // at runtime; earlier versions grant it at install.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            canUseCamera = checkIfAlreadyhavePermission();
            if(!canUseCamera){
                requestForSpecificPermission();
            }
        }
        else{
            canUseCamera = true;
        }
        // While a request is pending, canUseCamera stays false, so onResume and onPause skip
        // mScannerView, which is still null at that point.
        if(canUseCamera)
            QRScanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after onCreate, so with permission already granted the camera is started
        // both in QRScanner and here.
        if(canUseCamera) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
            mScannerView.setAutoFocus(true);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(canUseCamera) {
            mScannerView.stopCamera();
        }
    }

    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        // The same request code 101 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                // An empty grantResults array, as from an interrupted request, is treated as a
                // denial and closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //granted
                    canUseCamera = true;
                    QRScanner();
                }
                else{
                    //not granted
                    canUseCamera = false;
                    Toast.makeText(this, getString(R.string.camera_permission), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Adds a new scanner view to content_frame on each call; it is reached only once per instance,
     * from onCreate or from the permission result.
     */
    public void QRScanner(){
        ViewGroup relativeQRView = (ViewGroup) findViewById(R.id.content_frame);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        relativeQRView.addView(mScannerView);
        mScannerView.setFocusableInTouchMode(true);
        mScannerView.requestFocus();
        mScannerView.setAutoFocus(true);
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();
    }

    @Override
    public void handleResult(Result result) {
        // The camera is stopped before acting, so no further results arrive until scanning is
        // restarted.
        strCode = result.getText();
        mScannerView.stopCamera();
        Toast.makeText(this, strCode, Toast.LENGTH_LONG).show();
        // The scheme may appear anywhere in the text, and the whole text, not just the link, is
        // parsed as the URI handed to ACTION_VIEW.
        if(strCode.contains("http://") || strCode.contains("https://")) {
             try {
                 final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(strCode));
                 startActivity(intent);
             } catch (ActivityNotFoundException e) {
                 Toast.makeText(this, "No application can handle this request."
                         + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                 e.printStackTrace();
             }
             // Runs even when no viewer was found, so a link always closes the scanner and returns
             // to the previous screen.
             finish();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_code));
            builder.setMessage(strCode);
            builder.setPositiveButton(getString(R.string.action_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resume scanning after the dialog is closed
                    mScannerView.setResultHandler(ScanQRActivity.this);
                    mScannerView.startCamera();
                    mScannerView.setAutoFocus(true);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or a tap outside closes the dialog too: resume scanning as well
                    mScannerView.setResultHandler(ScanQRActivity.this);
                    mScannerView.startCamera();
                    mScannerView.setAutoFocus(true);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
