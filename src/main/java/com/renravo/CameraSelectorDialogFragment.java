/*
 * A dialog fragment whose nested listener receives the chosen camera id.
 */
package com.renravo;

import android.support.v4.app.DialogFragment;

public class CameraSelectorDialogFragment extends DialogFragment {

    public interface CameraSelectorDialogListener {
        void onCameraSelected(int cameraId);
    }
}
