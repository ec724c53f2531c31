package com.telritra.quickbrowser;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The barcode scanner's capture screen, locked to portrait in the manifest. */
public class PortraitCaptureActivity extends CaptureActivity {
}
