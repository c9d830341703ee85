/*
 * Hosts the menu screens as child fragments, starting with MenuMainFragment, and owns the top bar
 * with its back button. Back presses go through handleBackPressed. When it returns false, because
 * the arguments ask to dismiss the whole menu on back or the base class cannot step back, the back
 * button closes the menu through the main activity. The top bar is shown only while
 * canHandleBackPressed is true, and hideKeyboard passes the request on to every child that
 * implements HideableKeyboard.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.R;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.epaper.base.NavigationFragment;

import java.util.List;

public class MenuFragment extends NavigationFragment implements View.OnClickListener {
    /**
     * Argument key; when it is true, back closes the whole menu instead of stepping back inside
     * it.
     */
    public static final String SHOULD_DISMISS_MENU_ON_BACK = "shouldDismissMenu";
    public static final String ACTION_SHOW_REGION = "showRegion";
    public static final String ACTION_SHOW_LOGIN = "showLogin";
    public static final String ACTION_SHOW_AUTO_DELETE = "showAutoDelete";

    private View mTopBar;

    @Override
    public Fragment getBaseFragment() {
        return new MenuMainFragment();
    }

    @Override
    public boolean handleBackPressed() {
        if(getArguments() != null
                && getArguments().getBoolean(SHOULD_DISMISS_MENU_ON_BACK, false)){
            // we only want to dismiss whole menu
            return false;
        }

        return super.handleBackPressed();
    }

    public void hideKeyboard(){
        // Every current child fragment is asked, not only the visible one.
        List<Fragment> children = getChildFragmentManager().getFragments();
        for(Fragment f : children){
            if(f instanceof HideableKeyboard){
                ((HideableKeyboard)f).hideKeyboard();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view == mBackButton){
            if(!handleBackPressed()){
                // could not handle backpress -> close menu
                getMainActivity().hideMenu(true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_fragment, container, false);
        mTopBar = v.findViewById(R.id.menu_topbar);
        mBackButton = v.findViewById(R.id.menu_backBtn);
        // The layout may have no back button; supportsBackPress reports that case.
        if(mBackButton != null) {
            mBackButton.setOnClickListener(this);
        }

        return v;
    }

    public boolean supportsBackPress() {
        return mBackButton != null;
    }

    @Override
    public void updateBackButton() {
        // The whole top bar, not just the button, is taken out of the layout (GONE) when
        // canHandleBackPressed is false.
        if(canHandleBackPressed()) {
            mTopBar.setVisibility(View.VISIBLE);
        }else{
            mTopBar.setVisibility(View.GONE);
        }
    }
}
