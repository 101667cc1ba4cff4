// Stand-in for SoulPlanet's PlanetAdapter: supplies the item views a SoulPlanetsView spreads over its sphere.
package me.haowen.soulplanet.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class PlanetAdapter {

    /** Told by notifyDataSetChanged(); the planet view rebuilds its items. */
    public interface OnDataSetChangeListener {
        void onChange();
    }

    private OnDataSetChangeListener onDataSetChangeListener;

    public abstract int getCount();

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract Object getItem(int position);

    /** How prominent the item is; the planet view shows more popular items larger. */
    public int getPopularity(int position) {
        return 0;
    }

    /** The item moved nearer or farther; themeColor is the colour for its depth (bright in front, dim behind). */
    public void onThemeColorChanged(View view, int themeColor) {
    }

    public void notifyDataSetChanged() {
        if (onDataSetChangeListener != null) {
            onDataSetChangeListener.onChange();
        }
    }

    public void setOnDataSetChangeListener(OnDataSetChangeListener listener) {
        onDataSetChangeListener = listener;
    }
}
