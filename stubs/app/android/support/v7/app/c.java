// Stand-in for the support library's compat activity, under the obfuscated name the app calls:
// only the members MainActivity uses, handing on to android.app.Activity and its FragmentManager.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

public class c extends Activity {

    /** Makes the toolbar this activity's action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The fragment manager. */
    public Fragments f() {
        return new Fragments(getFragmentManager());
    }

    public static class Fragments {
        private final FragmentManager manager;

        Fragments(FragmentManager manager) {
            this.manager = manager;
        }

        /** Begins a transaction. */
        public Transaction a() {
            return new Transaction(manager.beginTransaction());
        }
    }

    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** Adds the fragment to the container under the tag. */
        public Transaction a(int containerId, Fragment fragment, String tag) {
            transaction.add(containerId, fragment, tag);
            return this;
        }

        /** Commits. */
        public int b() {
            return transaction.commit();
        }
    }
}
