// Stand-in for the support library's Fragment (android.support.v4.app). Each one rides on a
// framework android.app.Fragment (Host), which the framework's FragmentManager adds, lays out and
// takes through its life cycle; the Host hands every callback on to this fragment.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private static final String CLASS_KEY = "android.support.v4.app.Fragment.class";

    private Host mHost;
    /** Wraps the Host's child manager; made again when cleared (callers reset it by reflection). */
    FragmentManager mChildFragmentManager;
    private boolean mUserVisibleHint = true;

    public Fragment() {
    }

    /** The framework fragment that carries this one. */
    Host host() {
        if (mHost == null) {
            mHost = new Host();
            mHost.fragment = this;
            Bundle args = new Bundle();
            args.putString(CLASS_KEY, getClass().getName());
            mHost.setArguments(args);
        }
        return mHost;
    }

    static Fragment of(android.app.Fragment f) {
        return f instanceof Host ? ((Host) f).fragment : null;
    }

    /**
     * Copies the entries into the Host's Bundle, beside the class entry, instead of keeping the
     * given Bundle as the support library does, and skips its IllegalStateException for an already
     * active fragment.
     */
    public void setArguments(Bundle args) {
        Bundle all = host().getArguments();
        String cls = all.getString(CLASS_KEY);
        all.clear();
        if (args != null) {
            all.putAll(args);
        }
        all.putString(CLASS_KEY, cls);
    }

    /**
     * Never null and always holds the class entry, unlike the support library, which gives null
     * when no arguments were set.
     */
    public final Bundle getArguments() {
        return host().getArguments();
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host().getActivity();
    }

    public Context getContext() {
        return host().getContext();
    }

    public final Resources getResources() {
        return host().getResources();
    }

    public final String getString(int resId) {
        return host().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return host().getString(resId, formatArgs);
    }

    public final int getId() {
        return host().getId();
    }

    public final String getTag() {
        return host().getTag();
    }

    public View getView() {
        return host().getView();
    }

    public final boolean isAdded() {
        return host().isAdded();
    }

    public final boolean isResumed() {
        return host().isResumed();
    }

    public final boolean isHidden() {
        return host().isHidden();
    }

    public final boolean isVisible() {
        return host().isVisible();
    }

    public final FragmentManager getFragmentManager() {
        android.app.FragmentManager fm = host().getFragmentManager();
        // A new wrapper on every call, so two results are not ==, unlike the support library's
        // single manager.
        return fm == null ? null : new FragmentManager(fm);
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(host().getChildFragmentManager());
        }
        return mChildFragmentManager;
    }

    public final Fragment getParentFragment() {
        return of(host().getParentFragment());
    }

    /**
     * Only stored; the support library also defers starting a fragment whose hint is false until
     * it turns true, which the Host here never does.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        mUserVisibleHint = isVisibleToUser;
    }

    public boolean getUserVisibleHint() {
        return mUserVisibleHint;
    }

    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Any request code goes to the framework fragment; the support library throws
        // IllegalArgumentException for codes beyond the lower 16 bits.
        host().startActivityForResult(intent, requestCode);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        host().requestPermissions(permissions, requestCode);
    }

    // Life cycle, called by the Host.

    public void onAttach(Context context) {
        if (context instanceof android.app.Activity) {
            onAttach((android.app.Activity) context);
        }
    }

    /** As the support library: called from onAttach(Context) (Glide's request-manager fragment overrides it). */
    public void onAttach(android.app.Activity activity) {
    }

    public void onLowMemory() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /** The framework fragment that carries a support Fragment; public so the framework can re-create it. */
    public static class Host extends android.app.Fragment {
        Fragment fragment;

        public Host() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (fragment == null) {
                // Re-created by the framework from saved state: make the support fragment again.
                try {
                    fragment = (Fragment) Class.forName(getArguments().getString(CLASS_KEY)).newInstance();
                } catch (ReflectiveOperationException e) {
                    // The support library's Fragment.instantiate reports the same failures as
                    // Fragment.InstantiationException instead.
                    throw new IllegalStateException("cannot re-create fragment", e);
                }
                fragment.mHost = this;
            }
            fragment.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            fragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return fragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            fragment.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            fragment.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            fragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            fragment.onResume();
        }

        @Override
        public void onPause() {
            fragment.onPause();
            super.onPause();
        }

        @Override
        public void onStop() {
            fragment.onStop();
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            fragment.onDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            fragment.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            fragment.onDetach();
            super.onDetach();
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            fragment.onHiddenChanged(hidden);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            fragment.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
