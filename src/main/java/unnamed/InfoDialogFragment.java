/*
 * Builds an alert dialog showing the app_name string resource and the installed package's
 * versionName, which it reads from the PackageManager. The dialog has one Ok button, and its null
 * listener just dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mitara.songfree.R;

// The app's name and version
public class InfoDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays empty if the package lookup fails. The message then ends with "Version " and
        // nothing after it.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Info")
                .setMessage(getString(R.string.app_name) + "\nVersion " + version)
                .setPositiveButton("Ok", null)
                .create();
    }
}
