/*
 * Permission helper for a platform Activity. Requests and rationale checks go through
 * ActivityCompat, and the rationale dialog is a platform RationaleDialogFragment added to the
 * activity's FragmentManager under a fixed tag.
 */
package permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import pub.devrel.easypermissions.RationaleDialogFragment;

/** PermissionHelper for platform Activities. */
class ActivityPermissionHelper extends PermissionHelper<Activity> {

    public ActivityPermissionHelper(Activity activity) {
        super(activity);
    }

    @Override
    public void requestPermissionsNow(int requestCode, String... perms) {
        ActivityCompat.requestPermissions(getHost(), perms, requestCode);
    }

    @Override
    public Context getContext() {
        return getHost();
    }

    @Override
    public boolean shouldShowRationale(String perm) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), perm);
    }

    @Override
    public void showRationaleDialog(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        // Check for existing dialog
        FragmentManager fm = getHost().getFragmentManager();
        // The tag lookup keeps a second rationale dialog from stacking on one already shown or
        // pending.
        Fragment fragment = fm.findFragmentByTag("RationaleDialogFragment");

        if (fragment instanceof RationaleDialogFragment) {
            Log.d("ActPermissionHelper", "Found existing fragment, not showing rationale.");
            return;
        }

        // showAllowingStateLoss commits even after the activity has saved its state, so a late
        // call does not throw.
        RationaleDialogFragment
                .newInstance(
                        positiveButton,
                        negativeButton,
                        rationale,
                        theme,
                        requestCode,
                        perms)
                .showAllowingStateLoss(fm, "RationaleDialogFragment");
    }
}
