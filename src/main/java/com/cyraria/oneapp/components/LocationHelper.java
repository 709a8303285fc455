package com.cyraria.oneapp.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.core.R;
import com.cyraria.oneapp.db.SQLiteAppDatabaseWrapper;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;
import com.cyraria.oneapp.db.repository.app.FusedClientSettingRepository;
import com.cyraria.oneapp.entities.Location;
import com.cyraria.oneapp.entities.LocationCaptureMode;
import com.cyraria.oneapp.util.LocationUtil2;
import com.cyraria.oneapp.util.UIException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationHelper {
	
	public enum LocationCaptureContext {
		registration,
		sales,
		attendance,
		logistics,
		cfw,
		rrc2,
		other
	}

	private static Logger logger = LoggerFactory.getLogger(LocationHelper.class);
	// mean earth radius in metres
	private static final double EARTH_MEAN_RADIUS = 6371010.0;
	private Context ctx;
	private LocationUtil2 locationUtil;
	private ImageView btnGPSFix;
	private Location loc;
	private GPSStateListener gpsStateListener; 
	private int locationAccuracyThreshold;
	private long locationAccuracyDoublingInitialDelay;
	private Long locationAccuracyRelaxationStart = null;
	private long locationAccuracyDoublingSeconds;
	private LocationCaptureMode locationCaptureMode;
	private Location mockGPSLocation;
	private AnimationDrawable splashAnimation;

	public interface GPSStateListener {
		public void onGPSLocked();
	}

	/**
	 * Settings are read once here, so changes to the client settings take effect only for helpers
	 * created afterwards. A null capture context means no capture, and the GPS button is hidden.
	 */
	public LocationHelper(RedRoseApp app, Context ctx, LocationCaptureContext context, ImageView btnGPSFix, Location inputAndOutputLocationObject) {
		this.ctx = ctx;
		this.btnGPSFix = btnGPSFix;
		this.loc = inputAndOutputLocationObject;
		SQLiteAppDatabaseWrapper appDb = app.getAppDb();
		String memberId = app.getLoginInfo().getMemberId();
		// The threshold is in metres and is compared against Android's reported accuracy radius.
		// The default is 50.
		locationAccuracyThreshold = (int)ClientSettingRepository.getClientSettingAsLong(appDb, "locationAccuracyThreshold", 50);
		locationAccuracyDoublingInitialDelay = ClientSettingRepository.getClientSettingAsLong(appDb, "locationAccuracyDoublingInitialDelay", 30);
		locationAccuracyDoublingSeconds = ClientSettingRepository.getClientSettingAsLong(appDb, "locationAccuracyDoublingSeconds", 30);
		if (context != null) {
			locationCaptureMode = FusedClientSettingRepository.getLocationCaptureMode(appDb, context.name(), memberId);
		} else {
			locationCaptureMode = LocationCaptureMode.none;
		}
		mockGPSLocation = FusedClientSettingRepository.getMockGPSLocation(appDb, memberId);
		locationUtil = new LocationUtil2(app);
		// In "none" mode attach() never starts tracking, so the button would never change and is
		// hidden up front.
		if (btnGPSFix != null && locationCaptureMode == LocationCaptureMode.none) {
			btnGPSFix.setVisibility(View.GONE);
		}
	}
	
	public void setGpsStateListener(GPSStateListener gpsStateListener) {
		this.gpsStateListener = gpsStateListener;
	}
	
	/**
	 * Call attach() once the views are ready and pair it with detach(). Otherwise tracking keeps
	 * running after the screen goes away.
	 */
	public void attach() {
		// Until relaxationStart is set, the accuracy threshold stays at its base value.
		// Handler.postDelayed takes its delay in milliseconds, and the handler is bound to the
		// calling thread's looper, so attach() must run on a looper thread such as the UI thread.
		if (locationAccuracyDoublingInitialDelay > 0) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					locationAccuracyRelaxationStart = System.currentTimeMillis();
				}
			};
			new Handler().postDelayed(runnable, locationAccuracyDoublingInitialDelay * 1000);
		} else {
			locationAccuracyRelaxationStart = System.currentTimeMillis();
		}
		if (locationCaptureMode != LocationCaptureMode.none)
			findLocation();
	}
	
	/**
	 * This stops the location updates and hides the indicator. The last fix written into the
	 * shared Location object is kept.
	 */
	public void detach() {
		locationUtil.stopLocationTracking();
		if (btnGPSFix != null)
			btnGPSFix.setVisibility(View.GONE);
	}
	
	/**
	 * The device-level GPS permission check takes priority over the per-context setting.
	 */
	public LocationCaptureMode getLocationCaptureMode() {
		if (!LocationUtil2.isGPSAllowedWithClientSettings(ctx))
			return LocationCaptureMode.none;
		return locationCaptureMode;
	}
	
	/**
	 * This throws only in "required" mode when no latitude has been captured. In optional or none
	 * mode a missing fix is accepted.
	 */
	public void checkIfValidGPS() throws UIException {
		if (loc == null || loc.getLatitude() == null) {
			switch(getLocationCaptureMode()) {
			case required:
				throw new UIException(ctx.getString(R.string.location_could_not_be_grabbed));
			default:
			}
		}
	}
	
	/**
	 * It is never locked when there is no GPS button, because no animation exists then. A mock
	 * location counts as locked even while the animation is running.
	 */
	public boolean isGPSLocked() {
		return splashAnimation != null && (!splashAnimation.isRunning() || mockGPSLocation != null);
	}
	
	/**
	 * The button animation doubles as the lock state. Running means searching, and stopped means
	 * an accurate enough fix was seen.
	 */
	private void findLocation() {
		if (btnGPSFix != null) {
			btnGPSFix.setImageResource(R.drawable.splash_location_searching);
			btnGPSFix.setVisibility(View.VISIBLE);
			splashAnimation = (AnimationDrawable) btnGPSFix.getDrawable();
			splashAnimation.start();
		} else {
			splashAnimation = null;
		}
		locationUtil.setListener(new LocationUtil2.LocationResultListener2() {
			@Override
			public boolean onLocationChanged(android.location.Location location, int trackedSatellitesCount) {
				boolean gpsLockedFlag = false;
				long accuracyThreshold = locationAccuracyThreshold;
				// The threshold grows linearly from the moment relaxation starts. With base 50 and
				// 30 s it is 50 after 0 s, 100 after 30 s and 150 after 60 s.
				// locationAccuracyDoublingSeconds must not be 0, or this long division throws.
				if (locationAccuracyRelaxationStart != null)
					accuracyThreshold = locationAccuracyThreshold + locationAccuracyThreshold * (System.currentTimeMillis() - locationAccuracyRelaxationStart) / (locationAccuracyDoublingSeconds * 1000);
				if (btnGPSFix != null && splashAnimation != null) {
					// A fix better than the threshold stops the animation and tracking. A worse
					// fix after a lock restarts the animation, but tracking is not restarted here.
					if (location.getAccuracy() < accuracyThreshold) {
						if (splashAnimation.isRunning()) {
							btnGPSFix.setImageResource(R.drawable.ic_my_location_white_48dp);
							splashAnimation.stop();
							locationUtil.stopLocationTracking();
							// The listener is notified only once per lock, on the transition from
							// searching to locked.
							if (gpsStateListener != null)
								gpsLockedFlag = true;
						}
					} else {
						if (!splashAnimation.isRunning()) {
							btnGPSFix.setImageResource(R.drawable.splash_location_searching);
							splashAnimation.start();
						}
					}
				}
				// Every fix is copied into the caller's Location object, even an inaccurate one.
				// That is why a coordinate can exist before the GPS is locked.
				loc.setLatitude(location.getLatitude());
				loc.setLongitude(location.getLongitude());
				loc.setAltitude(location.getAltitude());
				loc.setLocationAccuracy(location.getAccuracy());
				// The listener is called after the coordinates are stored, so it sees the fix that
				// caused the lock.
				if (gpsLockedFlag)
					gpsStateListener.onGPSLocked();
				if (logger.isTraceEnabled()) {
					logger.trace(location.getLatitude() + "," + location.getLongitude() + ":" +
								location.getAltitude() + "\t@" + location.getAccuracy() + " meters accuracy. " +
								trackedSatellitesCount + " satellites are being tracked.");
				}
				return false;
			}
		});
		// A configured mock location replaces real tracking entirely.
		if (mockGPSLocation != null) {
			locationUtil.startMockLocationTracking(mockGPSLocation);
		} else {
			try {
				locationUtil.startUltraFineLocationTracking("gps");
			} catch (LocationUtil2.LocationPermissionException e) {
				if (btnGPSFix != null) {
					btnGPSFix.setVisibility(View.INVISIBLE);
				}
			} catch (LocationUtil2.LocationSourceException e) {
				DialogHelper.showFailDialog((AppCompatActivity) ctx, ctx.getString(R.string.utility_dialog_title_generic_error), ctx.getString(R.string.location_tracking_is_not_enabled_please_enable_it_to_continue), true, new DialogHelper.OnDialogButtonClickListener() {
					@Override
					public void onClick(View v) {
						Intent gpsOptionsIntent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// The current activity is finished before the settings screen opens, so
						// the user comes back to the screen that started it.
						if (ctx instanceof Activity)
							((Activity) ctx).finish();
						ctx.startActivity(gpsOptionsIntent);
					}
				}, null, null);
			}
		}
	}
	
	/**
	 * The value is rounded to 0.1 m first. For example, 1234.56 becomes 1234.6 and is then shown
	 * as 1.2km.
	 */
	public static String humanReadableDistance(double metres) {
		BigDecimal distanceMetre = new BigDecimal(metres);
		distanceMetre = distanceMetre.setScale(1, RoundingMode.HALF_UP);
		return humanReadableDistance(distanceMetre);
	}
	
	public static String humanReadableDistance(BigDecimal distanceMetre) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance();
		BigDecimal thousand = new BigDecimal("1000");
		// Exactly 1000 m stays in metres. The number format, including grouping and decimal
		// separators, follows the default locale.
		if (distanceMetre.compareTo(thousand) > 0) {
			distanceMetre = distanceMetre.divide(thousand, 1, RoundingMode.HALF_UP);
			return df.format(distanceMetre) + "km";
		}
		return df.format(distanceMetre) + "m";
	}
	
	/**
	 * This is Vincenty's inverse formula on the WGS-84 ellipsoid, with the semi-major axis in
	 * metres and flattening 1/298.257223563. The result is in metres.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double f = 0.0033528106647474805; // f is the ellipsoidal flattening coefficienct of the Earth
		final double R = 6378137.0;
	    double L = Math.toRadians( lon2 - lon1 ); // L is in radians
	    double U1 = Math.atan( ( 1 - f ) * Math.tan( Math.toRadians( lat1 ) ) );
	    double U2 = Math.atan( ( 1 - f ) * Math.tan( Math.toRadians( lat2 ) ) );
	    double sinU1 = Math.sin( U1 );
	    double cosU1 = Math.cos( U1 );
	    double sinU2 = Math.sin( U2 );
	    double cosU2 = Math.cos( U2 );
	    double lambda = L;
	    double maxIter = 100; // maxIter is maximum number of iterations in following for loop;
	    double sinLambda = 0, cosLambda = 0, sinSigma = 0, cosSigma = 0, sigma = 0, sinAlpha = 0, cosSqAlpha = 0;
	    double cosSq2SigmaM = 0, C = 0, lambdaP = 0, A = 0, B = 0, deltaSigma = 0;
	    double K = 0;
	    
	    // The loop stops when lambda changes by 1e-12 or less, or becomes NaN, or after 100
	    // passes.
	    for ( ; ; ) { // iterate until lambda converges, at most maxIter times
	        sinLambda = Math.sin( lambda );
	        cosLambda = Math.cos( lambda );
	        K = cosU2 * sinLambda;
	        cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
	        sinSigma = Math.sqrt( K * K + ( cosU1 * sinU2 - sinU1 * cosU2 * cosLambda ) * ( cosU1 * sinU2 - sinU1 * cosU2 * cosLambda ) );
	        if ( sinSigma == 0 )
	            return 0; // two points are coincident
	        sigma = Math.atan2( sinSigma, cosSigma );
	        sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
	        cosSqAlpha = 1 - sinAlpha * sinAlpha;
	        cosSq2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
	        
	        C = f / 16.0 * cosSqAlpha * ( 4 + f * ( 4 - 3 * cosSqAlpha ) );
	        lambdaP = lambda;
	        lambda = L + ( 1 - C ) * f * sinAlpha * ( sigma + C * sinSigma * ( cosSq2SigmaM + C * cosSigma * ( -1 + 2 * cosSq2SigmaM * cosSq2SigmaM ) ) );
	        if ( !( Math.abs( lambda - lambdaP ) > 1e-12 ) || ( --maxIter == 0 ) )
	            break;
	    }
	    // If the loop does not converge, which happens for nearly antipodal points, the result is
	    // 0, the same as for coincident points.
	    if ( maxIter == 0 )
	        return 0;
	    
	    double uSq = cosSqAlpha * ( R * R - ( R * ( 1 - f ) ) * ( R * ( 1 - f ) ) ) / ( ( R * ( 1 - f ) ) * ( R * ( 1 - f ) ) );
	    A = 1 + uSq / 16384.0 * ( 4096 + uSq * ( -768 + uSq * ( 320 - 175 * uSq ) ) );
	    B = uSq / 1024.0 * ( 256 + uSq * ( -128 + uSq * ( 74 - 47 * uSq ) ) );
	    deltaSigma = B * sinSigma * ( cosSq2SigmaM + B / 4.0 * ( cosSigma * ( -1 + 2 * cosSq2SigmaM * cosSq2SigmaM ) - B / 6.0 * cosSq2SigmaM * ( -3 + 4 * sinSigma * sinSigma ) * ( -3 + 4 * cosSq2SigmaM * cosSq2SigmaM ) ) );
	    double distance = R * ( 1 - f ) * A * ( sigma - deltaSigma ) ;
	    return distance;
	}
	
	/**
	 * Returns the initial great-circle bearing in degrees in [0, 360), with 0 as north and angles
	 * increasing clockwise. For example, due east gives 90.
	 */
	public static double getBearing(double lat1, double lon1, double lat2, double lon2) {
		double ListLat1 = Math.toRadians(lat1);
		double ListLat2 = Math.toRadians(lat2);
	 
		double DeltaLong = Math.toRadians(lon2 - lon1);
	 
		double y = Math.sin(DeltaLong) * Math.cos(ListLat2);
		double x = Math.cos(ListLat1)*Math.sin(ListLat2) - Math.sin(ListLat1)*Math.cos(ListLat2)*Math.cos(DeltaLong);
			
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
	
	public static class GeoBoundingBox {
		public double minLatitude;
		public double maxLatitude;
		public double minLongitude;
		public double maxLongitude;
	}
	
	/**
	 * The distance is in metres, because EARTH_MEAN_RADIUS is in metres. Min and max are taken per
	 * axis, so a box that wraps the 180th meridian is not kept as a wrap.
	 */
	public static GeoBoundingBox getBoundingBox(double degLatitude, double degLongitude, double distance) {
		GeoLocation[] boundingCoordinates = GeoLocation.fromDegrees(degLatitude, degLongitude).boundingCoordinates(distance, EARTH_MEAN_RADIUS);
		GeoBoundingBox geoBoundingBox = new GeoBoundingBox();
		geoBoundingBox.minLatitude = Math.min(boundingCoordinates[0].getLatitudeInDegrees(), boundingCoordinates[1].getLatitudeInDegrees());
		geoBoundingBox.maxLatitude = Math.max(boundingCoordinates[0].getLatitudeInDegrees(), boundingCoordinates[1].getLatitudeInDegrees());
		geoBoundingBox.minLongitude = Math.min(boundingCoordinates[0].getLongitudeInDegrees(), boundingCoordinates[1].getLongitudeInDegrees());
		geoBoundingBox.maxLongitude = Math.max(boundingCoordinates[0].getLongitudeInDegrees(), boundingCoordinates[1].getLongitudeInDegrees());
		return geoBoundingBox;
	}
	
	/**
	 * This holds both radian and degree forms of a point. The factories reject any value outside
	 * ±90° latitude or ±180° longitude.
	 */
	public static class GeoLocation {

	    private double radLat; // latitude in radians
	    private double radLon; // longitude in radians
	    private double degLat; // latitude in degrees
	    private double degLon; // longitude in degrees
	    
	    private static final double MIN_LAT = Math.toRadians(-90d);  // -PI/2
	    private static final double MAX_LAT = Math.toRadians(90d);   //  PI/2
	    private static final double MIN_LON = Math.toRadians(-180d); // -PI
	    private static final double MAX_LON = Math.toRadians(180d);  //  PI

	    private GeoLocation() {

	    }
	    
	    public static GeoLocation fromDegrees(double latitude, double longitude) {
			GeoLocation result = new GeoLocation();
			result.radLat = Math.toRadians(latitude);
			result.radLon = Math.toRadians(longitude);
			result.degLat = latitude;
			result.degLon = longitude;
			result.checkBounds();
			return result;
		}

	    public static GeoLocation fromRadians(double latitude, double longitude) {
			GeoLocation result = new GeoLocation();
			result.radLat = latitude;
			result.radLon = longitude;
			result.degLat = Math.toDegrees(latitude);
			result.degLon = Math.toDegrees(longitude);
			result.checkBounds();
			return result;
		}

	    private void checkBounds() {
			if(radLat < MIN_LAT || radLat > MAX_LAT
				|| radLon < MIN_LON || radLon > MAX_LON)
				throw new IllegalArgumentException();
		}

	    public double getLatitudeInDegrees() {
	        return degLat;
	    }

	    public double getLongitudeInDegrees() {
	        return degLon;
	    }

	    public double getLatitudeInRadians() {
	        return radLat;
	    }

	    public double getLongitudeInRadians() {
	        return radLon;
	    }
	    
	    @Override
	    public String toString() {
	    	return "(" + degLat + "\u00B0, " + degLon + "\u00B0) = (" + radLat + " rad, " + radLon + " rad)";
	    }

	    /**
	     * @param location the other location
	     * @param earthRadius the radius of the sphere
	     * @return the great circle distance between "this" and the "location" argument,
	     * in the unit of earthRadius, using the spherical law of cosines
	     */
	    public double distanceTo(GeoLocation location, double earthRadius) {
	        return Math.acos(Math.sin(radLat) * Math.sin(location.radLat) +
	                         Math.cos(radLat) * Math.cos(location.radLat) *
	                         Math.cos(radLon - location.radLon)) * earthRadius;
	    }


	    /**
	     * Computes the bounding coordinates of all points on the surface
	     * of a sphere that have a great circle distance to the point represented by 
	     * this GeoLocation instance that is less or equal to the distance argument.
	     * @param distance the distance from the point represented by this GeoLocation instance.
	     * Must me measured in the same unit as the radius argument (usually kilometers).
	     * @param radius the radius of the sphere, e.g. the average radius for a spherical 
	     * approximation of the figure of the Earth is approximately 6371.01 kilometers.
	     * @return an array of two GeoLocation objects such that: <ul>
	     * <li>The latitude of any point within the specified distance is greater 
	     * or equal to the latitude of the first array element and smaller or 
	     * equal to the latitude of the second array element.</li>
	     * <li>If the longitude of the first array element is smaller or equal to 
	     * the longitude of the second element, then 
	     * the longitude of any point within the specified distance is greater 
	     * or equal to the longitude of the first array element and smaller or 
	     * equal to the longitude of the second array element.</li>
	     * <li>If the longitude of the first array element is greater than the 
	     * longitude of the second element (this is the case if the 180th 
	     * meridian is within the distance), then 
	     * the longitude of any point within the specified distance is greater 
	     * or equal to the longitude of the first array element 
	     * <strong>or</strong> smaller or equal to the longitude of the second 
	     * array element.</li>
	     * </ul>
	     */	    
	    public GeoLocation[] boundingCoordinates(double distance, double radius) {
			if (radius < 0 || distance < 0)
				throw new IllegalArgumentException();
			// angular distance in radians on a great circle
			double radDist = distance / radius;
			double minLat = radLat - radDist;
			double maxLat = radLat + radDist;
			double minLon, maxLon;
			// The general case applies only when neither pole falls inside the distance.
			if (minLat > MIN_LAT && maxLat < MAX_LAT) {
				// This is the longitude half-width at this latitude. Longitudes past ±π wrap
				// around, so minLon can become greater than maxLon.
				double deltaLon = Math.asin(Math.sin(radDist) / Math.cos(radLat));
				minLon = radLon - deltaLon;
				if (minLon < MIN_LON)
					minLon += 2d * Math.PI;
				maxLon = radLon + deltaLon;
				if (maxLon > MAX_LON)
					maxLon -= 2d * Math.PI;
			} else {
				// a pole is within the distance
				minLat = Math.max(minLat, MIN_LAT);
				maxLat = Math.min(maxLat, MAX_LAT);
				// When a pole is inside the distance, every longitude qualifies.
				minLon = MIN_LON;
				maxLon = MAX_LON;
			}
			return new GeoLocation[] {
				GeoLocation.fromRadians(minLat, minLon),
				GeoLocation.fromRadians(maxLat, maxLon) };
		}
	}
}
