/*
 * Permission helper for an AppCompatActivity. Requests and rationale checks go through
 * ActivityCompat, and the inherited rationale dialog is placed in the activity's support
 * FragmentManager.
 */
package permission;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

/** PermissionHelper implementation for AppCompatActivity (or support Activities). */
class AppCompatPermissionHelper extends SupportPermissionHelper<AppCompatActivity> {

    public AppCompatPermissionHelper(AppCompatActivity host) {
        super(host);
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
    public FragmentManager getFragmentManager() {
        // The support manager is needed because the compat rationale dialog is an androidx
        // fragment.
        return getHost().getSupportFragmentManager();
    }
}
