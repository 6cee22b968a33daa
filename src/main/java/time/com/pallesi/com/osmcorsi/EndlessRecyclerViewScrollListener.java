package time.com.pallesi.com.osmcorsi;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page once the list is scrolled to within a few rows of its end. It asks again
 * only after the list has grown past the size it had when it last asked.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many rows before the end the next page is asked for.
     */
    private static final int SOGLIA = 5;

    private final LinearLayoutManager layoutManager;
    private int page = 0;
    private int countRichiesta = 0;
    private boolean loading = false;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();

        if (loading && itemCount > countRichiesta)
            loading = false;

        if (!loading && layoutManager.findLastVisibleItemPosition() + SOGLIA >= itemCount) {
            loading = true;
            countRichiesta = itemCount;
            onLoadMore(++page, itemCount, view);
        }
    }

    /**
     * Loads page (1 for the first call) of further items; totalItemsCount is how many the list
     * holds now.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
