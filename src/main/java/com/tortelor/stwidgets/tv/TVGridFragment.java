/*
 * Shows every thing in a ten-column Leanback grid, sorted by the app's chosen comparator, with a
 * delayed entrance transition. The list and adapter built in setupGrid are handed to a
 * TVRefresher, which onResume starts and onPause stops.
 */
package com.tortelor.stwidgets.tv;

import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VerticalGridFragment;
import androidx.leanback.widget.VerticalGridPresenter;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tv.presenter.ThingCardPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TVGridFragment extends VerticalGridFragment {

  private androidx.leanback.widget.ArrayObjectAdapter adapter;

  private List<Thing> things = new ArrayList<>();
  private TVRefresher refresher;

  /**
   * Loads and sorts things before filling the adapter, so the list given to the refresher and the
   * grid start with the same items.
   */
  private void setupGrid( ) {
    VerticalGridPresenter gridRowPresenter = new VerticalGridPresenter( );
    gridRowPresenter.setNumberOfColumns(10);
    setGridPresenter( gridRowPresenter );

    things = new ThingsHelper(getActivity()).getAllThings(true);
    Collections.sort(things, AppSettings.getInstance(getActivity()).getComparator());

    adapter =
      new androidx.leanback.widget.ArrayObjectAdapter( new ThingCardPresenter( getActivity() ) );
    adapter.addAll(0, things);

    setAdapter( adapter );
    // Starts the entrance transition half a second after the adapter is set, pairing with
    // prepareEntranceTransition in onCreate.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        startEntranceTransition();
      }
    }, 500);
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setTitle(getString(R.string.app_name));
    AppSettings.getInstance(getActivity());
    // The transition is prepared only on a fresh start, not when restoring saved state.
    if( savedInstanceState == null ) {
      prepareEntranceTransition();
    }
    setupGrid();
    // Must follow setupGrid, which creates the list and adapter the refresher receives; onPause
    // and onResume dereference this field.
    refresher = new TVRefresher(getActivity(), things, adapter);
  }

  @Override
  public void onDestroy() {
    refresher = null;
    super.onDestroy();
  }

  @Override
  public void onPause() {
    refresher.stopRefresh();
    super.onPause();
  }

  @Override
  public void onResume() {
    refresher.startRefresh();
    super.onResume();
  }
}
