/*
 * Builds the TV home screen as two Leanback rows: a Things row of sorted things drawn by
 * ThingCardPresenter, and a Settings row of action cards. Action cards carry string resource ids.
 * ActionPresenter picks each card's title and icon from its id and routes clicks to refresh,
 * setup, the full grid, or the switch back to the phone interface. A TVRefresher shares the things
 * list and the Things row adapter. onResume reloads things and feeds them to the refresher's data
 * callback before starting it, and onPause stops it.
 */
package com.tortelor.stwidgets.tv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.LauncherActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SharpTools;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.GetThingsTask;
import com.tortelor.stwidgets.tv.presenter.ThingCardPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class TVMainFragment extends BrowseFragment {

  private Presenter rowPresenter;
  private androidx.leanback.widget.ArrayObjectAdapter rowsAdapter;
  private Presenter thingPresenter;
  private androidx.leanback.widget.ArrayObjectAdapter thingsAdapter;

  /**
   * Replaced in setupRows and in onResume by a freshly loaded, sorted list.
   */
  private List<Thing> things = new ArrayList<>();
  private TVRefresher refresher;

  /**
   * Renders Integer string resource ids as clickable image cards.
   */
  private class ActionPresenter extends Presenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder( ViewGroup parent ) {
      ImageCardView actionItem = new ImageCardView(
        parent.getContext() );
      actionItem.setFocusable( true );
      actionItem.setFocusableInTouchMode( true );
      // Uses a 200 by 100 image area, and FIT_CENTER keeps icons at their aspect ratio.
      actionItem.setMainImageDimensions( 200, 100 );
      actionItem.setMainImageScaleType( ImageView.ScaleType.FIT_CENTER );
      return new Presenter.ViewHolder( actionItem );
    }

    @Override
    public void onBindViewHolder( Presenter.ViewHolder viewHolder, Object object ) {
      ImageCardView card = ( ImageCardView ) viewHolder.view;
      // Items are the string resource ids added in setupRows; each id serves as both the card
      // title and the click action.
      final int action = ( int ) object;
      card.setTitleText( getActivity().getString( action ) );

      if( action == R.string.refresh ) {
        card.setMainImage( getResources().getDrawable( R.drawable.ic_sync ) );
      } else if( action == R.string.configure ) {
        card.setMainImage( getResources().getDrawable( R.drawable.ic_settings ) );
      } else if( action == R.string.view_all_things ) {
        card.setMainImage( getResources().getDrawable( R.drawable.ic_apps ) );
      } else if( action == R.string.mobile_view ) {
        card.setMainImage( getResources().getDrawable( R.drawable.ic_cellphone_android ) );
      } else {
        card.setMainImage( getResources().getDrawable( R.drawable.ic_file_document ) );
      }

      // A new listener is set on each bind, so a recycled card always acts on its current id.
      card.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          switch( action ) {
          case R.string.refresh:
            // Fetches things in the background and passes the result to the refresher's data
            // callback. The refresher is assigned in onActivityCreated in the same main-thread
            // call that builds the rows, so it exists before any click.
            new GetThingsTask(card.getContext(), refresher.dataCallback).execute();
            Toast.makeText( card.getContext(), "Refreshing", Toast.LENGTH_SHORT).show();
            break;
          case R.string.configure:
            openSetup();
            break;
          case R.string.view_all_things:
            openAllThings();
            break;
          case R.string.mobile_view:
            // Turns television mode off, then relaunches LauncherActivity in a cleared task so no
            // TV screen stays on the back stack.
            AppSettings.getInstance(TVMainFragment.this.getActivity()).setTelevisionMode(false);
            Intent intent = new Intent(TVMainFragment.this.getActivity(), LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            break;
          default:
            Toast.makeText( card.getContext(), "Not implemented", Toast.LENGTH_LONG ).show();
            break;
          }
        }
      } );
    }

    @Override
    public void onUnbindViewHolder( Presenter.ViewHolder viewHolder ) {

    }
  }

  /**
   * The Things row has header id 0 and the Settings row header id 1. The mobile view card is added
   * only when SharpTools.isTelevisionMode() returns false.
   */
  private void setupRows( ) {
    rowPresenter = new ListRowPresenter();
    rowsAdapter = new androidx.leanback.widget.ArrayObjectAdapter(rowPresenter);

    things = new ThingsHelper(getActivity()).getAllThings(true);
    Collections.sort(things, AppSettings.getInstance(getActivity()).getComparator());

    thingPresenter = new ThingCardPresenter(getActivity());
    thingsAdapter = new androidx.leanback.widget.ArrayObjectAdapter(thingPresenter);
    thingsAdapter.addAll(0, things);

    ListRow thingsRow = new ListRow(new androidx.leanback.widget.HeaderItem( 0, "Things" ), thingsAdapter );
    rowsAdapter.add( thingsRow );

    androidx.leanback.widget.ArrayObjectAdapter
      adapter =
      new androidx.leanback.widget.ArrayObjectAdapter( new ActionPresenter() );
    adapter.add( R.string.view_all_things );
    adapter.add( R.string.refresh );
    adapter.add( R.string.configure );
    if (!SharpTools.isTelevisionMode()) {
    adapter.add( R.string.mobile_view );
    }
    ListRow row =
            new ListRow( new androidx.leanback.widget.HeaderItem( 1, "Settings" ), adapter );
 rowsAdapter.add( row );
    setAdapter( rowsAdapter );
  }

  /**
   * Opens TVGridActivity, starting it from the application context.
   */
  private void openAllThings( ) {
    Intent intent = new Intent( getActivity().getApplicationContext(),
            TVGridActivity.class );
    intent.putExtras(
      androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation( getActivity() ).toBundle() );
    startActivity( intent );
  }

  private void openSetup( ) {
    Intent intent = new Intent( getActivity().getApplicationContext(),
      TVSetup.class );
    startActivity( intent );
  }

  @Override
  public void onActivityCreated( Bundle savedInstanceState ) {
    super.onActivityCreated( savedInstanceState );
    setTitle(getString(R.string.app_name));
    AppSettings appSettings = AppSettings.getInstance(getActivity());

    boolean hasAccessToken = appSettings.hasAccessToken();
    boolean hasBaseUri = appSettings.hasSelectedLocationId();

    // The location check uses hasSelectedLocationId. With neither value set, the log reads ">
    // Access token is not set <  > Base URI is not set < ". Setup opens, yet rows and the
    // refresher are still built, so onPause and onResume find a refresher when the user returns.
    if (!hasAccessToken || !hasBaseUri) {
      String logMessage = "";
      logMessage += hasAccessToken ? "" : "> Access token is not set < ";
      logMessage += hasBaseUri ? "" : " > Base URI is not set < ";
      Timber.tag("TVMain").log(Log.DEBUG, logMessage);
      openSetup();
    }

    setupRows();
    // Receives thingsAdapter, the Things row's adapter, not rowsAdapter.
    refresher = new TVRefresher(getActivity(), things, thingsAdapter);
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
    // Reloads from ThingsHelper on every resume, so the row reflects stored things before the
    // refresher starts.
    things = new ThingsHelper(getActivity()).getAllThings(true);
    Collections.sort(things, AppSettings.getInstance(getActivity()).getComparator());
    // Pushes the fresh list through the same callback the refresh action uses, then starts the
    // refresher.
    refresher.dataCallback.onResult(things);
    refresher.startRefresh();
    super.onResume();
  }
}
