/*
 * Shows dares as pins on a map and fetches them again around the visible centre each time the
 * camera stops. onCreate asks the map fragment for the map asynchronously. onMapReady registers
 * the info-window adapter and both listeners, then places the camera using the optional
 * "lat"/"lon" extras. Each camera-idle event stores the visible centre in
 * nextlatitude/nextlongitude and calls prepareListData, which requests nearby dares, parses the
 * XML reply into mListDares and has drawMap add markers on the UI thread. Each marker's snippet
 * packs a dare's ID, points, header image and text joined by "##", which onInfoWindowClick splits
 * back apart to open ConfirmSendDareActivity.
 */
package com.solletro.desire;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.AppServerMethods;
import com.solletro.desire.common.XMLParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener {
	/**
	 * Null until onMapReady runs, which is why drawMap checks it before adding markers.
	 */
	private GoogleMap mMap;
	/**
	 * Holds only the dares from the latest accepted reply, because prepareListData clears it
	 * before refilling.
	 */
	private ArrayList<DaresClass> mListDares;
	boolean isResumed = false;
	/**
	 * Set to true when a request starts; only a successful reply sets it back to false.
	 */
	public Boolean loadingMore = false;
	/**
	 * Set once a reply lists no dares; this class never clears it.
	 */
	public Boolean stopPaging = false;
	/**
	 * Centre of the visible region at the last camera-idle event, sent to the server as the search
	 * point; 0 until the first idle.
	 */
	double nextlatitude = 0;
	double nextlongitude = 0;

	@Override
	public void onCameraIdle() {
		// The centre of the visible bounds is used, e.g. bounds spanning latitudes 40 to 42 give
		// 41.
		nextlatitude = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter().latitude;
		nextlongitude = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter().longitude;
		prepareListData();
	}


	/**
	 * One dare as read from the server reply, with every value kept as text except statusFavorite;
	 * lat and lon are parsed into numbers only in drawMap.
	 */
	public class DaresClass {
        public String ID;
        public String title;
        public String text;
        public String masterTitle;
        public String masterText;
        public String lat;
        public String lon;
        public String points;
        public String isNew;
        public String minlevel;
        public String viewTimes;
        public String favTimes;
        public String usedTimes;
        public String contributor;
        public String level;
        public String contributorID;
        public int statusFavorite;
        public String promoted;
        public String promotedUrl;
        public String promotedTel;
        public String promotedAddress;
        public String promotedPrice;
        public String promotedDate;
        public String headerImg;
        public String isCompleted;
        public String daysOld;
        public String hoursOld;
        public String minutesOld;
        public String tags;
        public String flag;
        public String address;
        public String url;
        public String author;

        /**
         * Parameters are positional and their order differs from the field order, with pLat and
         * pLon coming after pFlag, so callers must pass arguments exactly in this sequence.
         */
        public DaresClass(String pID, String ptitle, String ptext, String pMasterTitle, String pMasterText, String ppoints,
                          String pIsNew, String pMinLevel, String pViewTimes, String pFavTimes, String pUsedTimes,
                          String pContributor, String plevel, String pContributorID, int pStatusFavorite, String pHeaderImg,
                          String pPromoted, String pPromotedUrl, String pPromotedTel, String pPromotedAddress, String pPromotedPrice,
                          String pPromotedDate, String pIsCompleted, String pDaysOld, String pHoursOld, String pMinutesOld,
                          String pTags, String pFlag, String pLat, String pLon, String pAddress, String purl, String pAuthor) {

            ID = pID;
            title = ptitle;
            text = ptext;
            masterTitle = pMasterTitle;
            masterText = pMasterText;
            lat = pLat;
            lon = pLon;
            points = ppoints;
            isNew = pIsNew;
            minlevel = pMinLevel;
            viewTimes = pViewTimes;
            favTimes = pFavTimes;
            usedTimes = pUsedTimes;
            contributor = pContributor;
            level = plevel;
            contributorID = pContributorID;
            statusFavorite = pStatusFavorite;
            promoted = pPromoted;
            promotedUrl = pPromotedUrl;
            promotedTel = pPromotedTel;
            promotedPrice = pPromotedPrice;
            promotedDate = pPromotedDate;
            promotedAddress = pPromotedAddress;
            headerImg = pHeaderImg;
            isCompleted = pIsCompleted;
            daysOld = pDaysOld;
            hoursOld = pHoursOld;
            minutesOld = pMinutesOld;
            tags = pTags;
            flag = pFlag;
            address = pAddress;
            url = purl;
            author = pAuthor;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created empty here so that prepareListData and drawMap never see a null list.
        mListDares = new ArrayList<MapsActivity.DaresClass>(0);

        setContentView(R.layout.activity_show_map);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Without the fragment the map is never delivered, so no listener is registered and
        // nothing is fetched.
        if (mapFragment != null) {
            mapFragment.getMapAsync(MapsActivity.this);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The parts are read by index as drawMap built them: ID, points, header image, text. Split
        // drops trailing empty strings, so "7##10##img##" gives only 3 parts and the click does
        // nothing. Text that itself contains "##" is cut at its first "##".
        String[] snippet = marker.getSnippet().split("##");
        if (snippet.length > 3) {
            String dareTitle = marker.getTitle();
            String dareID = snippet[0];
            String darePoints = snippet[1];
            String dareHeaderImage = snippet[2];
            String dareText = snippet[3];
            // Location and URL are always sent empty from the map.
            String dareLocation = "";
            String darePromotedUrl = "";

            final Intent openchallenge = new Intent(getApplicationContext(), ConfirmSendDareActivity.class);
            Bundle basket = new Bundle();
            basket.putString("dareID", dareID);
            basket.putString("dareTitle", dareTitle);
            basket.putString("dareText", dareText);
            basket.putString("darePoints", darePoints);
            basket.putString("headerImg", dareHeaderImage);
            basket.putString("location", dareLocation);
            basket.putString("url", darePromotedUrl);

            openchallenge.putExtras(basket);

            try {
                // Starting an activity from the application context rather than an activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                getApplicationContext().startActivity(openchallenge.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                // Any failure to start the screen is shown as a toast with the exception's
                // message.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        CustomInfoWindowGoogleMap customInfoWindow = new CustomInfoWindowGoogleMap(this);
        mMap.setInfoWindowAdapter(customInfoWindow);
        // Registered before the camera is moved below, so the idle event that ends that first move
        // also triggers the first fetch.
        mMap.setOnCameraIdleListener(this);
        mMap.setOnInfoWindowClickListener(this);

        // Move the camera to the given position, or to a default one
        String lat = getIntent().getStringExtra("lat");
        String lon = getIntent().getStringExtra("lon");

        LatLng latlng;

        // Both extras must be given and non-empty to be used; otherwise the camera starts at a
        // fixed fallback point.
        if (lat != null && lon != null && !lat.equals("")&&!lon.equals("")){
            // Double.valueOf expects dot decimals, e.g. "51.5".
            latlng = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
        } else {
            latlng = new LatLng(40.7128, -74.0060);
        }
        // Zoom 13 is applied to either the given point or the fallback point.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 13.0f));
    }

    private void drawMap() {
        // Nothing is drawn until the map is ready and at least one dare has been parsed.
        if ((mListDares != null) && (mListDares.size() > 0) && (mMap != null)) {
            for (int i = 0; i < mListDares.size(); i++) {
                MapsActivity.DaresClass current = mListDares.get(i);

                try {
                    // The US locale with commas turned into dots lets both "12,5" and "12.5" parse
                    // as 12.5; text with no leading number throws ParseException and that dare
                    // gets no marker.
                    NumberFormat format = NumberFormat.getInstance(Locale.US);

                    Number latNumber = format.parse(current.lat.replace(",", "."));
                    Number lonNumber = format.parse(current.lon.replace(",", "."));
                    Double sLat = latNumber.doubleValue();
                    Double sLon = lonNumber.doubleValue();

                    LatLng latlng = new LatLng(sLat, sLon);

                    // The snippet order must match the indexes that onInfoWindowClick reads back.
                    mMap.addMarker(new MarkerOptions().
                            position(latlng).
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.desirepin)).
                            snippet(current.ID + "##" + current.points + "##" + current.headerImg + "##" + current.text).
                            title(current.title));

                } catch (ParseException e) {
                    // dares with unparseable coordinates are skipped
                }

            }
        }
    }

    private void prepareListData() {


        loadingMore = true;

        // String.valueOf gives the plain decimal form, e.g. 41.0 becomes "41.0".
        String curr_lat = String.valueOf(nextlatitude);
        String curr_lon = String.valueOf(nextlongitude);

        // Fixed search parameters sent with every request, with an empty sort key.
        String radius = "9001";
        String levelstart = "0";
        String sortOn = "";
        new AppServerMethods().getDaresFromCategoryMap(getApplicationContext(), curr_lat, curr_lon, radius, sortOn,
                levelstart, new AppServerMethods.OnFinishListener() {
					@Override
					public void onData(boolean success, String result) {
						// The reply can arrive after the activity has begun finishing, so it is
						// dropped rather than drawn.
						if (isFinishing()) {
							return;
						}
						// A failed request leaves the list and the drawn markers as they were.
						if (success) {
							loadingMore = false;
							// A refused reply (response="nok…") is ignored, and markers already
							// drawn stay.
							if (result.contains("response=\"nok")) {
							} else {
								//Retrieve new dares array
								XMLParser parser = new XMLParser();
								Document doc = parser.getDomElement(result); // getting DOM element
								//user node
								NodeList nl_users = doc.getElementsByTagName("user");
								int nl_users_length = nl_users.getLength();
								NodeList nl = doc.getElementsByTagName("dare");
								int dares_length = nl.getLength();
								// An empty reply sets stopPaging, and the list is still cleared
								// below, so drawMap then adds nothing.
								if (dares_length == 0) stopPaging = true;
								// Cleared only after a reply was accepted and parsed, so the list
								// always reflects one complete reply.
								mListDares.clear();
								for (int i = 0; i < dares_length; i++) {
									
									Element e = (Element) nl.item(i);

									String id = parser.getValue(e, "ID");
									String title = parser.getValue(e, "title");
									String text = parser.getValue(e, "text");
									String mastertitle = parser.getValue(e, "masterTitle");
									String mastertext = parser.getValue(e, "masterText");
									String points = parser.getValue(e, "points");
									String isnew = parser.getValue(e, "isNew");
									String minlevel = parser.getValue(e, "minLevel");
									String viewtimes = parser.getValue(e, "viewTimes");
									String favtimes = parser.getValue(e, "favTimes");
									String usedtimes = parser.getValue(e, "usedTimes");
									String contributor = parser.getValue(e, "contributorName");
									String level = parser.getValue(e, "level");
									String contributorID = parser.getValue(e, "contributorID");
									int statusFavorite = Integer.parseInt(parser.getValue(e, "favoriteStatus"));
									String headerImg = parser.getValue(e, "headerImg");
									String promoted = parser.getValue(e, "promoted");
									String promotedUrl = parser.getValue(e, "promotedUrl");
									String promotedTel = parser.getValue(e, "promotedTel");
									String promotedAddress = parser.getValue(e, "promotedAddress");
									String promotedPrice = parser.getValue(e, "promotedPrice");
									String promotedDate = parser.getValue(e, "promotedDate");
									String isCompleted = parser.getValue(e, "isCompleted");
									String daysOld = parser.getValue(e, "daysOld");
									String hoursOld = parser.getValue(e, "hoursOld");
									String minutesOld = parser.getValue(e, "minutesOld");
									String tags = parser.getValue(e, "tags");
									// The flag field is filled from the element named
									// toBeTransalatedImg.
									String flag = parser.getValue(e, "toBeTransalatedImg");

									String latitude = parser.getValue(e, "lat");
									String longitude = parser.getValue(e, "lon");
									String address = parser.getValue(e, "address");
									String urldare = parser.getValue(e, "url");
									String author = parser.getValue(e, "author");

									// Arguments follow the constructor's positional order, with
									// latitude and longitude placed after flag.
									mListDares.add(new MapsActivity.DaresClass(id, title, text, mastertitle, mastertext, points, isnew, minlevel, viewtimes, favtimes,
											usedtimes, contributor, level, contributorID, statusFavorite, headerImg, promoted, promotedUrl, promotedTel,
											promotedAddress, promotedPrice, promotedDate, isCompleted,
											daysOld, hoursOld, minutesOld, tags, flag, latitude, longitude, address,
											urldare, author));
								}

								// drawMap adds markers to the map, which must happen on the UI
								// thread, so it is posted there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										drawMap();
									}
								});
							}
						}
					}
				});
	}
}
