/*
 * Base for permission helpers that wrap a host (Activity or Fragment) and decide between showing a
 * rationale and requesting permissions directly. The static factories pick the subclass: below
 * Android M a LowApiPermissionHelper, otherwise AppCompatPermissionHelper or
 * ActivityPermissionHelper for activities and FragmentPermissionHelper for fragments. Subclasses
 * supply the host-specific request, context, rationale check and dialog, and requestPermissions2
 * ties them together.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Sugar for getting the correct implementation of PermissionHelper for a given host object (Fragment or Activity).
 * This abstracts most of the differences between permissions-helper logic for platform and support library.
 */
public abstract class PermissionHelper<T> {

    private T host;

    public PermissionHelper(T host) {
        this.host = host;
    }

    public static PermissionHelper<? extends Activity> forActivity(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionHelper<>(activity);
        } else if (activity instanceof AppCompatActivity) {
            return new AppCompatPermissionHelper((AppCompatActivity) activity);
        } else {
            return new ActivityPermissionHelper(activity);
        }
    }

    public static PermissionHelper<Fragment> forFragment(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LowApiPermissionHelper<>(fragment);
        }

        return new FragmentPermissionHelper(fragment);
    }

    private boolean anyShouldShowRationale(String... perms) {
        // Stops at the first permission that wants a rationale; an empty list gives false.
        for (String perm : perms) {
            if (shouldShowRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    public T getHost() {
        return host;
    }

    public abstract void requestPermissionsNow(int requestCode, String... perms);

    public abstract Context getContext();

    public abstract boolean shouldShowRationale(String perm);

    public abstract void showRationaleDialog(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms);

    //判断是否需要出现允许权限的理由提示框，还是直接申请权限
    public void requestPermissions2(String rationale, String positiveButton, String negativeButton, int theme, int requestCode, String... perms) {
        // One permission needing a rationale is enough to show the dialog for the whole set;
        // otherwise all are requested at once with the given request code.
        if (anyShouldShowRationale(perms)) {
            showRationaleDialog(rationale, positiveButton, negativeButton, theme, requestCode, perms);
        } else {
            requestPermissionsNow(requestCode, perms);
        }
    }
}
