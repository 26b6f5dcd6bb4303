package app.ui.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Routes content-view, menu, title and lifecycle calls through one delegate instead of the
 * platform PreferenceActivity implementation.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    public b.b.k.n delegate;

    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().a(view, layoutParams);
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().a(configuration);
    }

    /**
     * Both delegate calls run before super.onCreate. Keep that order when adding setup here.
     */
    public void onCreate(Bundle bundle) {
        getDelegate().b();
        getDelegate().a(bundle);
        super.onCreate(bundle);
    }

    public void onDestroy() {
        super.onDestroy();
        getDelegate().d();
    }

    public void onPostCreate(Bundle bundle) {
        // This cast, like the one in onPostResume, assumes getDelegate() returned a b.b.k.o. Any
        // other delegate type throws ClassCastException.
        super.onPostCreate(bundle);
        ((b.b.k.o) getDelegate()).h();
    }

    public void onPostResume() {
        super.onPostResume();
        b.b.k.o delegateImpl = (b.b.k.o) getDelegate();
        delegateImpl.n();
        // Re-enable the action bar's show/hide animation once it exists
        b.b.k.a_2 actionBar = delegateImpl.i_3;
        if (actionBar != null) {
            actionBar.c(true);
        }
    }

    public void onStop() {
        super.onStop();
        getDelegate().e();
    }

    public void onTitleChanged(CharSequence charSequence, int i) {
        super.onTitleChanged(charSequence, i);
        getDelegate().a(charSequence);
    }

    public MenuInflater getMenuInflater() {
        return getDelegate().a();
    }

    public void invalidateOptionsMenu() {
        getDelegate().c();
    }

    public void setContentView(int i) {
        getDelegate().b(i);
    }

    public void setContentView(View view) {
        getDelegate().a(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().b(view, layoutParams);
    }

    /**
     * Created on first use by whichever method calls first, so no method here can assume onCreate
     * already ran. Creation is not synchronized.
     */
    public final b.b.k.n getDelegate() {
        if (this.delegate == null) {
            this.delegate = b.b.k.n.a(this, null);
        }
        return this.delegate;
    }
}
