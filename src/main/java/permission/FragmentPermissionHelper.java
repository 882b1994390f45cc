/*
 * Permission helper for an androidx Fragment, sending requests and rationale checks through the
 * fragment itself.
 */
package permission;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** PermissionHelper implementation for support Fragments. */
class FragmentPermissionHelper extends SupportPermissionHelper<Fragment> {

    public FragmentPermissionHelper(Fragment host) {
        super(host);
    }

    @Override
    public void requestPermissionsNow(int requestCode, String... perms) {
        // Requesting via the fragment routes the result to that fragment's
        // onRequestPermissionsResult.
        getHost().requestPermissions(perms, requestCode);
    }

    @Override
    public Context getContext() {
        // Null while the fragment is not attached to an activity.
        return getHost().getActivity();
    }

    @Override
    public boolean shouldShowRationale(String perm) {
        return getHost().shouldShowRequestPermissionRationale(perm);
    }

    @Override
    public FragmentManager getFragmentManager() {
        // Child manager, so the rationale dialog belongs to this fragment.
        return getHost().getChildFragmentManager();
    }
}
