/*
 * An abstract fragment for custom back handling. onCreate requires the host Activity to implement
 * BackHandler and throws ClassCastException otherwise. Every onStart registers the fragment with
 * that host, and subclasses implement onBackPressed.
 */
package app.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BackHandledFragment extends Fragment {
    protected BackHandler backHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!(this.getActivity() instanceof BackHandler)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        }

        this.backHandler = (BackHandler)this.getActivity();

    }

    @Override
    public void onStart() {
        super.onStart();
        this.backHandler.registerFragment(this);
    }

    public abstract boolean onBackPressed();
}
