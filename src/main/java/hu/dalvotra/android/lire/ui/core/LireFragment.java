/*
 * Fragment base that registers itself as a login-state listener with a hosting LireActivity from
 * attach to detach, so it gets no callbacks while detached. The login callbacks are empty for
 * subclasses to override. Font helpers and the host getter read the current activity, so they work
 * only while the fragment is attached.
 */
package hu.dalvotra.android.lire.ui.core;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;

import hu.dalvotra.android.lire.backend.authentication.AuthenticationUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class LireFragment extends Fragment implements AuthenticationUtil.OnLoginStateChangeListener {
	
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		
		if( activity instanceof LireActivity ) {
			((LireActivity)activity).addLoginStateChangeListener( this );
		}
	}
	
	@Override
	public void onDetach() {
		// Unregisters before super.onDetach, while getActivity still returns the host.
		if( getActivity() instanceof LireActivity ) {
			((LireActivity)getActivity()).removeLoginStateChangeListener( this );
		}
		
		super.onDetach();
	}

	@Override
	public void onLoginFinished() {
		// noop
	}

    @Override
    public void onExplicitLogoutFinished() {
        // noop
    }

	@Override
	public void onLogoutFinished() {
		// noop
	}
	
    @Override
	public void onLoginFailed() {
		// noop
	}
	
	@Override
	public void onLoginRequired() {
		// noop
	}

	public Typeface getRegularTypeface() {
		return TypefaceUtil.getInstance(getActivity()).getRegularTypeface();
	}

	public Typeface getBoldTypeface() {
		return TypefaceUtil.getInstance(getActivity()).getBoldTypeface();
	}
	
	/**
	 * Throws ClassCastException if the host is not a LireActivity.
	 */
	public LireActivity getLireActivity() {
        return (LireActivity)getActivity();
    }
}
