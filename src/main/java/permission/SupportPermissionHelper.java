/*
 * Holds the rationale dialog logic shared by hosts that use an androidx FragmentManager.
 * Subclasses say which manager to use, and request and rationale-check methods stay abstract.
 */
package permission;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

/** Base PermissionHelper implementation for hosts with a support FragmentManager. */
public abstract class SupportPermissionHelper<T> extends PermissionHelper<T> {

    public SupportPermissionHelper(T host) {
        super(host);
    }

    @Override
    public void showRationaleDialog(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        FragmentManager fm = getFragmentManager();

        // If a RationaleDialogFragmentCompat is already under this tag, nothing new is shown, so
        // repeated calls do not stack dialogs.
        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragmentCompat");

        if (fragment instanceof RationaleDialogFragmentCompat) {
            Log.d("BSPermissionsHelper", "Found existing fragment, not showing rationale.");
            return;
        }

        // showAllowingStateLoss commits even after the host has saved its state, so late calls do
        // not throw.
        RationaleDialogFragmentCompat
                .newInstance(
                        rationale,
                        positiveButton,
                        negativeButton,
                        theme,
                        requestCode,
                        perms)
                .showAllowingStateLoss(fm, "RationaleDialogFragmentCompat");
    }

    /**
     * Get FragmentManager (support lib version) to add the rationale dialog to.
     *
     * @return associated FragmentManager.
     */
    public abstract FragmentManager getFragmentManager();
}
