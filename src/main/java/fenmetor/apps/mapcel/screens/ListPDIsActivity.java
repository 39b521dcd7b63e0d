/*
 * Shows the points of interest of one category (0 means all of them), loaded from
 * PointOfInterestDS, as a searchable list with four sort orders, a map panel that can be hidden,
 * and distances from fused location updates. The activity's _items list is passed by reference
 * into ListAdapter, so sorting, distances, markers and filter flags are all held on the same Item
 * objects that the list and the map read. Each re-sort or category change builds a new adapter,
 * applies the current search text again and registers a data observer, which keeps marker
 * visibility in step with the search. The map is filled with markers only after onMapReady has set
 * _map and the panel has been laid out at its shown height.
 */
package fenmetor.apps.mapcel.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import fenmetor.apps.mapcel.Common;
import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.PointOfInterestDS.PDI;

/**
 * Also serves as a picker: launched with SELECTITEM, a tapped row returns its code to the caller
 * and the activity finishes.
 */
public class ListPDIsActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Sort modes stored in _sort. SORT_ROUTE means the order the data source returned, restored
     * through each item's 1-based index.
     */
    private final int SORT_ROUTE = 1;
    private final int SORT_CODE = 2;
    private final int SORT_NAME = 3;
    private final int SORT_DISTANCE = 4;
    /**
     * Request codes that onActivityResult uses to tell the detail screen from the category picker.
     */
    private final int ACTIVITY_PDI_DETAIL = 100;
    private final int ACTIVITY_CHANGE_CATEGORY = 101;
    /**
     * Category being listed. 0 lists every point and titles the screen with the "all" label
     * instead of a category name.
     */
    private int _catId;
    /**
     * Category saved in preferences. The current-category menu item appears only while _catId
     * differs from this value, and choosing it switches back.
     */
    private int _defaultCategory;
    private boolean _selectItem;
    private int _sort = SORT_ROUTE;
    /**
     * Same list object the adapter first receives as its original list. populateItems replaces it
     * with a new list, and comparators sort it in place.
     */
    private ArrayList<ListAdapter.Item> _items;
    private ListAdapter _adapter;
    /**
     * Flipped at the end of showMap. It tells whether the map panel currently has a non-zero
     * height.
     */
    private boolean _isShowingMap = false;
    private GoogleMap _map;
    /**
     * True once initializeMap has placed markers for the current _items. It is reset when the
     * items are reloaded while the map is hidden, so the next showMap rebuilds the markers.
     */
    private boolean _isMapInitialized = false;
    private Toolbar _mapToolbar;
    /**
     * Item whose marker was last clicked or shown. The directions button in the map toolbar uses
     * it, and closing the info window clears it.
     */
    private ListAdapter.Item _selectedItem = null;
    private FusedLocationProviderClient _fusedLocationClient;
    private LocationCallback _locationCallback;
    /**
     * Whether the user has location on. onPause and onResume use it to drop and request updates
     * without changing it.
     */
    private boolean _requestingLocationUpdates = false;
    /**
     * Options menu kept from onCreateOptionsMenu. It stays null until then, which is why
     * handleSortMenu and the location methods check it.
     */
    private Menu _menu;
    private SearchView _searchView;
    /**
     * Last fix from the callback. populateItems uses it so that reloaded items get distances right
     * away rather than waiting for the next update.
     */
    private Location _location;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pdis);

        // Both category fields come from the same preference. A saved state can then move _catId
        // away while _defaultCategory stays at the preference value.
        _selectItem = getIntent().getBooleanExtra("SELECTITEM", false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        _catId = preferences.getInt("CATPDI_CURRENT_CATEGORY", 0);
        _defaultCategory = preferences.getInt("CATPDI_CURRENT_CATEGORY", 0);

        // Only after a configuration change or process restore. It brings back the sort and
        // category written in onSaveInstanceState.
        if (savedInstanceState != null) {
            _sort = savedInstanceState.getInt("SORT_TYPE", SORT_ROUTE);
            _catId = savedInstanceState.getInt("CATEGORY", _catId);
        }

        setTitle();

        getSupportActionBar().setLogo(R.mipmap.contacts_list);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // No fix yet, so populateItems leaves every distance null.
        _location = null;
        // Must run before the adapter is built, because the adapter keeps a reference to _items.
        populateItems();

        _adapter = new ListAdapter(this, _items, this);
        ListView list = findViewById(R.id.lvItems);
        list.setAdapter(_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPdiSelected(position);
            }
        });
        // Any notifyDataSetChanged, including the one a finished search publishes, runs
        // onDataChanged so that markers follow the items' filtered flags.
        _adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onDataChanged();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later. Until it is, _map is null and showMap cannot set up markers.
        mapFragment.getMapAsync(this);

        _fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Recomputes the distance of every item from each new fix. Items with a zero latitude or
        // longitude are treated as having no position, so they get a null distance.
        _locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                Location loc = locationResult.getLastLocation();
                _location = loc;

                for (int i = 0; i < _items.size(); i++) {
                    if (_items.get(i).getPdi().getLatitude() != 0 && _items.get(i).getPdi().getLongitude() != 0) {
                        _items.get(i).setDistance(Common.distance(_items.get(i).getPdi().getLatitude(), _items.get(i).getPdi().getLongitude(),
                                loc.getLatitude(), loc.getLongitude()));
                    } else {
                        _items.get(i).setDistance(null);
                    }
                }
                // Distances change in place, so the list is redrawn but not re-sorted. A distance
                // sort keeps its earlier order until distance sorting is chosen again.
                _adapter.notifyDataSetChanged();
            }
        };

        _mapToolbar = findViewById(R.id.toolBar1);
        _mapToolbar.inflateMenu(R.menu.map_toolbar);
        _searchView = findViewById(R.id.svSearch);

        // Must come after the toolbar menu is inflated, because startLocationUpdates changes the
        // location button's icon.
        startLocationUpdates();

        _mapToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mnLocation) {
                    // The location button toggles updates. When the map is visible it also toggles
                    // the map's own my-location layer.
                    if (!_requestingLocationUpdates) {
                        startLocationUpdates();
                    } else {
                        stopLocationUpdates();
                    }

                    if (_isShowingMap) {
                        _map.setMyLocationEnabled(!_map.isMyLocationEnabled());
                    }
                } else if (item.getItemId() == R.id.mnMap) {
                    // Opens an external map app on the selected marker. With Locale.ENGLISH,
                    // latitude 10.5 and longitude -20.25 become
                    // "geo:10.500000,-20.250000?q=10.500000,-20.250000(name)" with a decimal point
                    // in any device locale. The name is URL-encoded, so a space becomes "+".
                    if (_selectedItem != null) {
                        String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                                _selectedItem.getPdi().getLatitude(), _selectedItem.getPdi().getLongitude(), _selectedItem.getPdi().getLatitude(),
                                _selectedItem.getPdi().getLongitude(), URLEncoder.encode(_selectedItem.getPdi().getName()));

                        Log.d("TEST", "URI: " + geoUri);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                        startActivity(intent);
                    }
                } else if (item.getItemId() == R.id.mnZoomToFit) {
                    if (_isShowingMap) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        boolean hasMarkers = false;

                        // Every item that has a marker is included, even markers hidden by the
                        // search. With no marker at all there is nothing to fit.
                        for (int i = 0; i < _items.size(); i++) {
                            if (_items.get(i).getMarker() != null) {
                                builder.include(_items.get(i).getMarker().getPosition());
                                hasMarkers = true;
                            }
                        }

                        if (hasMarkers) {
                            // Same 48 dp padding as initializeMap, but animated over 200 ms.
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), Math.round(Common.convertDpToPixel(48, ListPDIsActivity.this)));
                            _map.animateCamera(cu, 200, null);
                        }
                    }
                }


                // Returning false leaves the click unconsumed for other handlers.
                return false;
            }
        });

        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                _adapter.getItemFilter().filter(newText);
                return false;
            }
        });
    }

    /**
     * With a category selected, this opens the data source just long enough to read that
     * category's name for the title.
     */
    private void setTitle() {
        String catName = "";

        if (_catId == 0) {
            catName = "TODAS";
        } else {
            PointOfInterestDS ds = new PointOfInterestDS(this);
            ds.open();
            catName = ds.getCategoryById(_catId).getName();
            ds.close();
        }

        this.setTitle(" Listado PDI: " + catName);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate. The default category is taken from preferences again instead of
        // being saved here.
        outState.putInt("SORT_TYPE", _sort);
        outState.putInt("CATEGORY", _catId);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listpdis, menu);

        // Stored so that the sort check marks and the visibility of the distance sort and
        // current-category items can be changed later.
        _menu = menu;

        handleSortMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // showMap flips _isShowingMap, so the title is chosen from the new state: the hide label
        // while the map is shown, the show label otherwise.
        if (item.getItemId() == R.id.mnShowMap) {
            showMap();
            if (_isShowingMap) {
                item.setTitle("Ocultar mapa");
            } else
                item.setTitle("Mostrar mapa");
        } else if (item.getItemId() == R.id.mnChangeCategory) {
            startActivityForResult(new Intent(this, ChangeCategoryActivity.class), ACTIVITY_CHANGE_CATEGORY);
        } else if (item.getItemId() == R.id.mnCurrentCategory) {
            _catId = _defaultCategory;
            onCategoryChanged();
        } else if (item.getItemId() == R.id.mnSortRoute) {
            _sort = SORT_ROUTE;
            Collections.sort(_items, new ListAdapter.Item.SequenceComparator());
            _adapter = new ListAdapter(this, _items, this);
            _adapter.getItemFilter().filter(_searchView.getQuery());
            ListView list = findViewById(R.id.lvItems);
            list.setAdapter(_adapter);
            _adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    onDataChanged();
                }
            });
        } else if (item.getItemId() == R.id.mnSortCode) {
            _sort = SORT_CODE;
            Collections.sort(_items, new ListAdapter.Item.CodeComparator());
            _adapter = new ListAdapter(this, _items, this);
            _adapter.getItemFilter().filter(_searchView.getQuery());
            ListView list = findViewById(R.id.lvItems);
            list.setAdapter(_adapter);
            _adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    onDataChanged();
                }
            });
        } else if (item.getItemId() == R.id.mnSortName) {
            _sort = SORT_NAME;
            Collections.sort(_items, new ListAdapter.Item.NameComparator());
            _adapter = new ListAdapter(this, _items, this);
            _adapter.getItemFilter().filter(_searchView.getQuery());
            ListView list = findViewById(R.id.lvItems);
            list.setAdapter(_adapter);
            _adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    onDataChanged();
                }
            });
        } else if (item.getItemId() == R.id.mnSortDistance) {
            Log.d("TEST", "DISTANCE!");
            _sort = SORT_DISTANCE;
            Collections.sort(_items, new ListAdapter.Item.DistanceComparator());
            _adapter = new ListAdapter(this, _items, this);
            _adapter.getItemFilter().filter(_searchView.getQuery());
            ListView list = findViewById(R.id.lvItems);
            list.setAdapter(_adapter);
            _adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    onDataChanged();
                }
            });
        }
        // Marks the checked item from _sort after every menu action, whether or not it was a sort.
        handleSortMenu();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen may have changed points. The reloaded items are copied into the
        // adapter's own original list instead of building a new adapter, and then the current
        // search is run again over them.
        if (requestCode == ACTIVITY_PDI_DETAIL) {
            populateItems();
            _adapter.getItemsOriginal().clear();
            _adapter.getItemsOriginal().addAll(_items);
            _adapter.getItemFilter().filter(_searchView.getQuery());

            // Markers still refer to the old Item objects. They are rebuilt now if the map is
            // showing, otherwise the next showMap rebuilds them.
            if (_isShowingMap && _isMapInitialized && _map != null) {
                initializeMap();
            } else {
                _isMapInitialized = false;
            }
        } else if (requestCode == ACTIVITY_CHANGE_CATEGORY) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen category id in SELECTED. 0 means all categories.
                _catId = data.getIntExtra("SELECTED", 0);
                onCategoryChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while in the background but leaves the flag set, so onResume knows whether
        // to request them again.
        if (_requestingLocationUpdates) {
            _fusedLocationClient.removeLocationUpdates(_locationCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_requestingLocationUpdates) {
            // Same request as startLocationUpdates: at most one update every 30 s, normally every
            // 60 s, balanced power.
            LocationRequest req = new LocationRequest();
            req.setInterval(60000L);
            req.setFastestInterval(30000L);
            req.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            _fusedLocationClient.requestLocationUpdates(req, _locationCallback, null);
        }
    }

    /**
     * Outside picker mode, tapping a row does nothing. The options button opens the popup menu
     * instead.
     */
    private void onPdiSelected(int position) {
        if (_selectItem) {
            // Position indexes the filtered list, so getItem returns the row that was tapped even
            // while a search hides rows.
            PDI pdi = _adapter.getItem(position).getPdi();
            Intent intent = getIntent();
            // The result goes back on the launching intent with the point's code under CODE.
            intent.putExtra("CODE", pdi.getCode());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Called by the adapter's options button. position is the row in the filtered list.
     */
    public void onShowOptions(final int position, View view) {
        PDI pdi = _adapter.getItem(position).getPdi();
        final int id = pdi.getId();

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.pdi_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mnDetails) {
                    Intent i = new Intent(ListPDIsActivity.this, PDIDetailActivity.class);
                    i.putExtra("ID", id);
                    startActivityForResult(i, ACTIVITY_PDI_DETAIL);
                } else if (item.getItemId() == R.id.mnShowOnMap) {
                    showOnMap(_adapter.getItem(position));
                }
                return true;
            }
        });

        Menu menu = popup.getMenu();

        // Show-on-map is offered only while the map is visible and the point has a position other
        // than 0,0.
        if (!_isShowingMap || (pdi.getLatitude() == 0 && pdi.getLongitude() == 0)) {
            menu.findItem(R.id.mnShowOnMap).setVisible(false);
        }

        // MenuPopupHelper is used in place of popup.show() so that the menu icons can be forced
        // visible.
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) menu, view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Called after the category changes through the picker or the current-category item. It
     * reloads the items and replaces the adapter in the same way the sort branches do.
     */
    private void onCategoryChanged() {
        if (_catId != _defaultCategory) {
            _menu.findItem(R.id.mnCurrentCategory).setVisible(true);
        } else {
            _menu.findItem(R.id.mnCurrentCategory).setVisible(false);
        }

        setTitle();
        // Builds a new _items list without markers, so the map must be rebuilt or marked as not
        // initialized below.
        populateItems();
        _adapter = new ListAdapter(this, _items, this);
        _adapter.getItemFilter().filter(_searchView.getQuery());
        ListView list = findViewById(R.id.lvItems);
        list.setAdapter(_adapter);

        if (_isShowingMap && _isMapInitialized && _map != null) {
            initializeMap();
        } else {
            _isMapInitialized = false;
        }

        _adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onDataChanged();
            }
        });
    }

    /**
     * Loads the points of the current category and wraps each one in an Item. The 1-based index
     * records the data source order, so SORT_ROUTE needs no sort here and SequenceComparator can
     * restore that order later.
     */
    private void populateItems() {
        PointOfInterestDS ds = new PointOfInterestDS(this);
        ArrayList<PDI> pdis;
        ds.open();

        if (_catId == 0) {
            pdis = ds.getPdis();
        } else {
            pdis = ds.getPdisByCategory(_catId);
        }

        ds.close();

        _items = new ArrayList<ListAdapter.Item>();
        for (int i = 0; i < pdis.size(); i++) {
            ListAdapter.Item item = new ListAdapter.Item();
            item.setPdi(pdis.get(i));
            item.setIndex(i + 1);
            // Every item starts as matching the search. The filter run by each caller then sets
            // the real flags.
            item.setFiltered(true);
            item.setMarker(null);

            // Uses the last fix if there is one. Points with a zero latitude or longitude get no
            // distance.
            if (_location != null && item.getPdi().getLatitude() != 0 && item.getPdi().getLongitude() != 0) {
                item.setDistance(Common.distance(_location.getLatitude(), _location.getLongitude(),
                        item.getPdi().getLatitude(), item.getPdi().getLongitude()));
            } else {
                item.setDistance(null);
            }

            _items.add(item);
        }

        if (_sort == SORT_CODE) {
            Collections.sort(_items, new ListAdapter.Item.CodeComparator());
        } else if (_sort == SORT_NAME) {
            Collections.sort(_items, new ListAdapter.Item.NameComparator());
        } else if (_sort == SORT_DISTANCE) {
            Collections.sort(_items, new ListAdapter.Item.DistanceComparator());
        }

        handleSortMenu();
    }

    /**
     * Does nothing before the options menu exists. Any value other than code, name or distance
     * checks the route item.
     */
    private void handleSortMenu() {
        if (_menu == null) return;
        if (_sort == SORT_CODE) {
            _menu.findItem(R.id.mnSortCode).setChecked(true);
        } else if (_sort == SORT_NAME) {
            _menu.findItem(R.id.mnSortName).setChecked(true);
        } else if (_sort == SORT_DISTANCE) {
            _menu.findItem(R.id.mnSortDistance).setChecked(true);
        } else {
            _menu.findItem(R.id.mnSortRoute).setChecked(true);
        }
    }

    /**
     * Requests updates and then records that they are on. The distance sort item is shown only
     * while updates are on.
     */
    private void startLocationUpdates() {
        LocationRequest req = new LocationRequest();
        req.setInterval(60000L);
        req.setFastestInterval(30000L);
        req.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        _fusedLocationClient.requestLocationUpdates(req, _locationCallback, null);
        _requestingLocationUpdates = true;

        _mapToolbar.getMenu().findItem(R.id.mnLocation).setIcon(R.drawable.ic_my_location_24dp_active);
        if (_menu != null) {
            _menu.findItem(R.id.mnSortDistance).setVisible(true);
        }
    }

    private void stopLocationUpdates() {
        _fusedLocationClient.removeLocationUpdates(_locationCallback);
        _requestingLocationUpdates = false;

        _mapToolbar.getMenu().findItem(R.id.mnLocation).setIcon(R.drawable.ic_my_location_24dp);

        // Clears every distance so the list stops showing stale values.
        for (int i = 0; i < _items.size(); i++) {
            _items.get(i).setDistance(null);
        }

        // A distance sort makes no sense without distances, so it falls back to route order and
        // rebuilds the adapter as the sort menu does.
        if (_sort == SORT_DISTANCE) {
            _sort = SORT_ROUTE;
            Collections.sort(_items, new ListAdapter.Item.SequenceComparator());
            _adapter = new ListAdapter(this, _items, this);
            _adapter.getItemFilter().filter(_searchView.getQuery());
            ListView list = findViewById(R.id.lvItems);
            list.setAdapter(_adapter);
            _adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    onDataChanged();
                }
            });
            _menu.findItem(R.id.mnSortRoute).setChecked(true);
        } else {
            _adapter.notifyDataSetChanged();
        }

        if (_menu != null) {
            _menu.findItem(R.id.mnSortDistance).setVisible(false);
        }
    }

    /**
     * Works only when the item has a marker and the map is both visible and initialized. It keeps
     * the current zoom, centers on the marker over 200 ms, opens its info window and selects it.
     */
    public void showOnMap(final ListAdapter.Item item) {
        if (item.getMarker() != null && _isShowingMap && _isMapInitialized) {
            if (_map != null) {
                float zoom = _map.getCameraPosition().zoom;
                _map.animateCamera(CameraUpdateFactory.newLatLngZoom(item.getMarker().getPosition(), zoom), 200, null);
                item.getMarker().showInfoWindow();
                onMarkerSelected(item);
            }
        }
    }

    public void showMap() {
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        DisplayMetrics dm = this.getResources().getDisplayMetrics();

        // Hiding the map only sets its height to 0. The markers stay, so showing it again does not
        // rebuild them unless the items were reloaded.
        if (_isShowingMap) {
            ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
            params.height = 0;
            mapFragment.getView().setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
            // The shown panel is 35% of the screen height, for example 700 px on a 2000 px screen.
            int height = Math.round(dm.heightPixels * 0.35f);
            params.height = height;

            mapFragment.getView().setLayoutParams(params);

            // Markers are placed once per set of items, and only after onMapReady. If the map is
            // not ready yet, nothing is placed here.
            if (!_isMapInitialized && _map != null) {
                mapFragment.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // the map needs its final size before the camera can be fitted to the markers
                        initializeMap();
                        // Removing the listener makes the setup run only for the first layout
                        // after showing.
                        mapFragment.getView().removeOnLayoutChangeListener(this);
                    }
                });
            }
        }

        // The flag is flipped only after the branch above, which was chosen by the old state.
        _isShowingMap = !_isShowingMap;

        _mapToolbar.getMenu().findItem(R.id.mnZoomToFit).setIcon(_isShowingMap ? R.drawable.ic_zoom_out_map_24dp : R.drawable.ic_zoom_out_map_24dp_disabled);
        if (_map != null) {
            // The my-location layer is on only while the map is shown and location updates are on.
            _map.setMyLocationEnabled(_isShowingMap && _requestingLocationUpdates);
        }

        // Any open info window is closed and the selection is dropped whenever the panel is
        // toggled.
        if (_selectedItem != null) {
            _selectedItem.getMarker().hideInfoWindow();
            _selectedItem = null;
        }
    }

    /**
     * Replaces every marker with one per item that has a non-zero latitude and longitude, and fits
     * the camera to all of them. Callers must make sure _map is set.
     */
    private void initializeMap() {
        Log.w("TEST", "INITIALIZING MAP");

        // Removes the old markers from the map. Items without a position get a null marker below.
        _map.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasMarkers = false;

        for (int i = 0; i < _items.size(); i++) {
            PDI pdi = _items.get(i).getPdi();

            if (pdi.getLatitude() != 0 && pdi.getLongitude() != 0) {
                MarkerOptions markerOptions;

                // Processed points get green markers and the rest get red ones. The title uses the
                // same "index. PDI: code" text as the list row.
                if (pdi.isProcessed()) {
                    markerOptions = new MarkerOptions().position(new LatLng(pdi.getLatitude(), pdi.getLongitude()))
                            .title(_items.get(i).getIndex() + ". PDI: " + pdi.getCode()).snippet(pdi.getName())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                } else {
                    markerOptions = new MarkerOptions().position(new LatLng(pdi.getLatitude(), pdi.getLongitude()))
                            .title(_items.get(i).getIndex() + ". PDI: " + pdi.getCode()).snippet(pdi.getName())
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                }

                _items.get(i).setMarker(_map.addMarker(markerOptions));

                // A marker created while a search is active starts hidden if its item does not
                // match.
                _items.get(i).getMarker().setVisible(_items.get(i).isFiltered());
                // The tag is the item itself, so the marker click listener in onMapReady finds it
                // whatever order a later sort gives _items.
                _items.get(i).getMarker().setTag(_items.get(i));
                builder.include(new LatLng(pdi.getLatitude(), pdi.getLongitude()));
                hasMarkers = true;
            } else {
                _items.get(i).setMarker(null);
            }
        }

        // moveCamera jumps straight to the result without animating. The padding is 48 dp
        // converted to pixels. With no marker the camera stays where it is.
        if (hasMarkers) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), Math.round(Common.convertDpToPixel(48, ListPDIsActivity.this)));
            _map.moveCamera(cu);
        }

        _isMapInitialized = true;
    }

    /**
     * Called once the map fragment has its map. It stores the map for later setup and wires marker
     * selection to the directions button.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.w("TEST", "MAP READY");
        _map = googleMap;

        _map.getUiSettings().setMapToolbarEnabled(false);

        _map.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                onMarkerUnselected();
            }
        });

        _map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default behavior of centering on the marker and
                // opening its info window.
                onMarkerSelected((ListAdapter.Item) marker.getTag());
                return false;
            }
        });
    }

    /**
     * Turns on the directions icon and remembers the item for the directions button.
     */
    private void onMarkerSelected(ListAdapter.Item item) {
        Log.d("TEST", "SELECTED " + item.getPdi().getName());
        _mapToolbar.getMenu().findItem(R.id.mnMap).setIcon(R.drawable.ic_directions_24dp);
        _selectedItem = item;

    }

    private void onMarkerUnselected() {
        Log.d("TEST", "UNSELECTED");
        _mapToolbar.getMenu().findItem(R.id.mnMap).setIcon(R.drawable.ic_directions_24dp_disabled);
        _selectedItem = null;
    }

    /**
     * Runs whenever the adapter's data changes, for example after a search or a location update.
     * It shows or hides each marker from its item's filtered flag and does nothing before the map
     * has markers.
     */
    private void onDataChanged() {
        Log.d("TEST", "DATA CHANGED");
        if (_isMapInitialized && _map != null) {
            for (int i = 0; i < _items.size(); i++) {
                if (_items.get(i).getMarker() != null) {
                    _items.get(i).getMarker().setVisible(_items.get(i).isFiltered());
                }
            }
        }
    }

    /**
     * Adapter over a list of Items. _itemsOriginal is the full list, and _itemsFiltered is what
     * the rows show. Both start as the same list object, until the first filter result replaces
     * _itemsFiltered with a new list.
     */
    public static class ListAdapter extends BaseAdapter implements Filterable {
        private final Activity _context;
        private ArrayList<Item> _itemsOriginal;
        private ArrayList<Item> _itemsFiltered;
        private ItemFilter _itemFilter;
        private ListPDIsActivity _parent;

        /**
         * items is kept by reference, not copied. Sorting or refilling it from the activity
         * changes what this adapter sees.
         */
        public ListAdapter(Activity context, ArrayList<Item> items, ListPDIsActivity parent) {
            super();
            _context = context;
            _itemsOriginal = items;
            _itemsFiltered = items;
            _itemFilter = new ItemFilter();
            _parent = parent;
        }

        public ArrayList<Item> getItemsOriginal() {
            return _itemsOriginal;
        }

        @Override
        public int getCount() {
            return _itemsFiltered.size();
        }

        @Override
        public Item getItem(int position) {
            return _itemsFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is the item's 1-based data source index, so it stays the same for a point
            // across sorts and searches.
            return _itemsFiltered.get(position).getIndex();
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // Reuses a recycled row when the ListView passes one in, and inflates a new row only
            // when none is given.
            if (view == null) {
                LayoutInflater inflater = _context.getLayoutInflater();
                view = inflater.inflate(R.layout.item_list_pdis, null);
            }

            final Item item = _itemsFiltered.get(position);

            TextView lblClave = view.findViewById(R.id.lblClave);
            TextView lblName = view.findViewById(R.id.lblName);
            TextView lblDistance = view.findViewById(R.id.lblDistance);
            TextView lblAddress = view.findViewById(R.id.lblAddress);
            FrameLayout ibtnMore = view.findViewById(R.id.ibtnMore);

            lblClave.setText(item.getIndex() + ". PDI: " + item.getPdi().getCode());
            // Prefixes the name with the short label for the address accuracy code, or NC for
            // unknown codes.
            lblName.setText("[" + getDirExactitud(item.getPdi().getDirExactitud()) + "] " + item.getPdi().getName());
            lblAddress.setText(item.getPdi().getAddress());

            if (item.getDistance() != null) {
                lblDistance.setText(getDistanceText(item.getDistance()));
            } else {
                lblDistance.setText("");
            }

            // The listener reads the row position from the view tag when clicked, not from this
            // call. The tag is set again each time the row is bound, so a recycled row reports its
            // current position.
            ibtnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    _parent.onShowOptions(position, v);
                }
            });
            ibtnMore.setTag(position);

            return view;
        }

        /**
         * Treats the value as meters: 850 becomes "850 m", 1534.2 becomes "1.53 km", and exactly
         * 1000 stays "1000 m". Formatting follows the default locale, so the decimal separator can
         * be a comma.
         */
        private String getDistanceText(double dist) {
            try {
                if (dist > 1000) {
                    return String.format("%.2f km", dist / 1000);
                } else {
                    return String.format("%.0f m", dist);
                }
            } catch (Exception ex) {
                Logger.AppendLog("Error formating distance: " + ex.getMessage());
                return "";
            }
        }

        public ItemFilter getItemFilter() {
            return _itemFilter;
        }

        @Override
        public Filter getFilter() {
            return _itemFilter;
        }

        /**
         * Maps codes 1 to 9 to fixed short labels. Every other value, including 0, gives NC.
         */
        public String getDirExactitud(int dirExactitud) {
            if (dirExactitud == 1) return "CF";
            else if (dirExactitud == 2) return "CV";
            else if (dirExactitud == 3) return "CA";
            else if (dirExactitud == 4) return "CVP";
            else if (dirExactitud == 5) return "CVC";
            else if (dirExactitud == 6) return "CVA";
            else if (dirExactitud == 7) return "BAP";
            else if (dirExactitud == 8) return "BAC";
            else if (dirExactitud == 9) return "BAA";

            return "NC";
        }

        /**
         * One list row. Besides the point, it holds the 1-based data source index, its map marker
         * (null when it has none), its distance (null when unknown) and whether it matches the
         * current search.
         */
        public static class Item {
            private PDI _pdi;
            private int _index;
            private Marker _marker;
            private Double _distance;
            private boolean _filtered;

            public PDI getPdi() {
                return _pdi;
            }

            public void setPdi(PDI _pdi) {
                this._pdi = _pdi;
            }

            public Double getDistance() {
                return _distance;
            }

            public void setDistance(Double _distance) {
                this._distance = _distance;
            }

            public int getIndex() {
                return _index;
            }

            public void setIndex(int _index) {
                this._index = _index;
            }

            public boolean isFiltered() {
                return _filtered;
            }

            public void setFiltered(boolean _filtered) {
                this._filtered = _filtered;
            }

            public Marker getMarker() {
                return _marker;
            }

            public void setMarker(Marker _marker) {
                this._marker = _marker;
            }

            /**
             * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
             * letters come first.
             */
            public static class NameComparator implements Comparator<Item> {
                @Override
                public int compare(Item o1, Item o2) {
                    return o1.getPdi().getName().compareTo(o2.getPdi().getName());
                }
            }

            /**
             * Compares codes with String.compareTo, so they sort as text: "10" comes before "9".
             */
            public static class CodeComparator implements Comparator<Item> {
                @Override
                public int compare(Item o1, Item o2) {
                    return o1.getPdi().getCode().compareTo(o2.getPdi().getCode());
                }
            }

            /**
             * Restores the order the data source returned, since populateItems numbers items in
             * that order.
             */
            public static class SequenceComparator implements Comparator<Item> {
                @Override
                public int compare(Item o1, Item o2) {
                    return Integer.valueOf(o1.getIndex()).compareTo(o2.getIndex());
                }
            }

            /**
             * A missing distance counts as Double.MAX_VALUE, so points without a position go last.
             * Two missing ones keep route order. Distances 500, null and 200 sort to 200, 500,
             * then null.
             */
            public static class DistanceComparator implements Comparator<Item> {
                @Override
                public int compare(Item o1, Item o2) {
                    if (o1.getDistance() == null && o2.getDistance() == null) {
                        return Integer.valueOf(o1.getIndex()).compareTo(o2.getIndex());
                    } else if (o1.getDistance() == null) {
                        return Double.valueOf(Double.MAX_VALUE).compareTo(o2.getDistance());
                    } else if (o2.getDistance() == null) {
                        return o1.getDistance().compareTo(Double.valueOf(Double.MAX_VALUE));
                    } else {
                        return o1.getDistance().compareTo(o2.getDistance());
                    }
                }
            }
        }

        /**
         * Keeps items whose name, code or address contains the query, compared in lowercase.
         * Android runs performFiltering on a worker thread and publishResults on the calling
         * thread.
         */
        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query is contained in every string, so clearing the search box matches
                // all items again.
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();
                // Always filters the full list, so typing more letters or deleting some starts
                // from every item each time.
                final ArrayList<Item> list = _itemsOriginal;
                int count = list.size();

                final ArrayList<Item> newList = new ArrayList<Item>(count);

                for (int i = 0; i < count; i++) {
                    Item item = list.get(i);
                    PDI pdi = item.getPdi();

                    if (pdi.getName().toLowerCase().contains(filterString) ||
                            pdi.getCode().toLowerCase().contains(filterString) ||
                            pdi.getAddress().toLowerCase().contains(filterString)) {
                        newList.add(item);
                        // Besides building the result list, this sets each item's flag, which
                        // onDataChanged then uses to show or hide its marker.
                        item.setFiltered(true);
                    } else {
                        item.setFiltered(false);
                    }
                }

                results.values = newList;
                results.count = newList.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the rows with a new list. notifyDataSetChanged then redraws the list
                // and runs the activity's observer.
                _itemsFiltered = (ArrayList<ListAdapter.Item>) results.values;
                notifyDataSetChanged();
            }

        }
    }
}
