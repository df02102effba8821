/*
 * Builds an update prompt from the strVersionApp argument, showing only the text after the first
 * semicolon. Update opens the app's store page through AppUtils, and Later just closes the prompt.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

// A new version: versionApp is "<not 0>;<what is new>"; Update opens the store page
public class UpdateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set by whoever shows the dialog; a missing key gives an empty message.
        String versionApp = getArguments().getString("strVersionApp", "");
        // Without a semicolon indexOf returns -1, so +1 gives 0 and the whole string shows; for
        // "0;" the message is empty.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Update")
                .setMessage(versionApp.substring(versionApp.indexOf(';') + 1))
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openStoreUrl(getActivity(), "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    }
                })
                .setNegativeButton("Later", null)
                .create();
        // A touch outside leaves the prompt open; only the back key or a button closes it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
