package com.beldario.appid903.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * FragmentStatePagerAdapter whose pages belong to an item with a server id. The state a page saved
 * at a position is given back only to a page of the same item, so after the data changes to
 * another item its pages start fresh.
 */
public abstract class StatePagerBase extends FragmentStatePagerAdapter {

    /** Server id of the item each position last showed. */
    private final SparseArray<String> shownIds = new SparseArray<>();

    public StatePagerBase(FragmentManager fm) {
        super(fm);
    }

    /**
     * Server id of the item whose page is at this position.
     */
    public abstract String getServerId(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        String serverId = getServerId(position);
        String shownId = shownIds.get(position);
        // A new page has not been added yet, so its initial state can still be replaced.
        if (!fragment.isAdded() && shownId != null && !shownId.equals(serverId)) {
            fragment.setInitialSavedState(null);
        }
        shownIds.put(position, serverId);
        return fragment;
    }
}
