package com.cyraria.oneapp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.repository.app.ClientSettingRepository;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps LocationManager for one listener. Start and stop calls are idempotent through the tracking
 * flag, and client settings and permissions are checked before any request.
 */
public class LocationUtil2
{
  private static Logger logger = LoggerFactory.getLogger(LocationUtil2.class);

  public static class LocationPermissionException extends Exception
  {
    /**
     * Creates a new {@code LocationPermissionException} with {@code null} as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public LocationPermissionException()
    {
    }

    /**
     * Constructs a new {@code LocationPermissionException} with the specified cause and a
     * detail message of {@code (cause==null ? null : cause.toString())} (which
     * typically contains the class and detail message of {@code cause}).
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A null value is permitted,
     *              and indicates that the cause is nonexistent or unknown.)
     */
    public LocationPermissionException(Throwable cause)
    {
      super(cause);
    }

    /**
     * Constructs a new {@code LocationPermissionException} with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public LocationPermissionException(String message)
    {
      super(message);
    }

    /**
     * Constructs a new {@code LocationPermissionException} with the specified detail message
     * and cause.
     *
     * <p> Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A null value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public LocationPermissionException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }

  public static class LocationSourceException extends Exception
  {
    /**
     * Creates a new {@code LocationSourceException} with {@code null} as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public LocationSourceException()
    {
    }

    /**
     * Constructs a new {@code LocationSourceException} with the specified cause and a
     * detail message of {@code (cause==null ? null : cause.toString())} (which
     * typically contains the class and detail message of {@code cause}).
     *
     * @param cause the cause (which is saved for later retrieval by the
     *              {@link #getCause()} method).  (A null value is permitted,
     *              and indicates that the cause is nonexistent or unknown.)
     */
    public LocationSourceException(Throwable cause)
    {
      super(cause);
    }

    /**
     * Constructs a new {@code LocationSourceException} with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public LocationSourceException(String message)
    {
      super(message);
    }

    /**
     * Constructs a new {@code LocationSourceException} with the specified detail message
     * and cause.
     *
     * <p> Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A null value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public LocationSourceException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }


  /**
   * Returning true from onLocationChanged stops tracking after that fix.
   */
  public interface LocationResultListener2
  {
    /**
     * called when location changed
     *
     * @param loc the new location
     * @param satellitesInFix number of satellites used in the fix, taken from the
     *          {@code satellites} field of the location extras (0 if missing).
     * @return true - required no more updates
     *
     */
    boolean onLocationChanged(Location loc, int satellitesInFix);
  }

  private Context context;
  private LocationResultListener2 listener;
  private LocationManager locationManager;
  private LocationListener internalLocationListener;
  private boolean tracking = false;
  private Looper looper;

  public LocationUtil2(Context context)
  {
    // new Handler() takes the calling thread's looper, so this constructor must run on a thread
    // that has one, such as the main thread.
    this(context, new Handler().getLooper());
  }

  public LocationUtil2(Context context, Looper looper)
  {
    this.context = context;
    initialize(looper);
  }

  private void initialize(Looper looper)
  {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.looper = looper; // location updates are delivered on this looper

    internalLocationListener = new LocationListener()
    {
      @Override
      public void onLocationChanged(Location loc)
      {

        int satellitesInFix = 0;
        if (loc.getExtras() != null)
        {
          satellitesInFix = loc.getExtras().getInt("satellites", 0);
        }
        // The listener must be set before tracking starts, since it is called with no null check.
        if (listener.onLocationChanged(loc, satellitesInFix))
        {
          stopLocationTracking();
        }
      }

      @Override
      public void onProviderDisabled(String provider)
      {

      }

      @Override
      public void onProviderEnabled(String provider)
      {

      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras)
      {

      }
    };
  }

  public LocationResultListener2 getListener()
  {
    return listener;
  }

  public void setListener(LocationResultListener2 listener)
  {
    this.listener = listener;
  }

  /**
   * Delivers one synthetic fix built from the entity's coordinates through the same path as real
   * updates, posting it to the looper when called from another thread.
   */
  public void startMockLocationTracking(final com.cyraria.oneapp.entities.Location loc)
  {
    final Location mockGPS = new Location("MockProvider");
    mockGPS.setAccuracy(1f);
    mockGPS.setLatitude(loc.getLatitude());
    mockGPS.setLongitude(loc.getLongitude());
    mockGPS.setAltitude(1);

    if (looper.getThread() != Thread.currentThread())
    {
      Handler looperHandler = new Handler(looper);
      looperHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          internalLocationListener.onLocationChanged(mockGPS);
        }
      });
    }
    else
    {
      internalLocationListener.onLocationChanged(mockGPS);
    }
  }

  public void startUltraFineLocationTracking(String provider) throws LocationSourceException, LocationPermissionException
  {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setAltitudeRequired(true);
    startLocationTracking(provider, criteria);
  }

  public void startFineLocationTracking() throws LocationSourceException, LocationPermissionException
  {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    startLocationTracking(null, criteria);
  }

  public void startCoarseFineLocationTracking() throws LocationSourceException, LocationPermissionException
  {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    startLocationTracking(null, criteria);
  }

  /**
   * Checks run in order: client setting, permissions, then provider; a null or empty provider lets
   * the criteria choose. Calling again while tracking does nothing.
   */
  public void startLocationTracking(String provider, Criteria criteria) throws LocationPermissionException, LocationSourceException
  {
    if (!tracking)
    {
      if (! isGPSAllowedWithClientSettings(context)) throw new LocationPermissionException(); // using custom LocationPermissionException

      if(!hasAllLocationPermissions(context)) throw new LocationPermissionException(); // using custom LocationPermissionException

      if (!isLocationProviderEnabled(provider))
        if (StringUtils.isEmpty(provider)) throw new LocationSourceException("Either GPS_PROVIDER or NETWORK_PROVIDER should be enabled for LocationUtil to function properly!"); // using custom LocationSourceException
        else throw new LocationSourceException(provider + "provider should be enabled for LocationUtil to function properly!"); // using custom LocationSourceException

      if (StringUtils.isEmpty(provider))
      {
        // get best provider based on the criteria
        locationManager.requestLocationUpdates(0L, 0.0f, criteria, internalLocationListener, looper);
      }
      else
      {
        // request updates from the specified provider directly
        locationManager.requestLocationUpdates(provider, 0L, 0.0f, internalLocationListener, looper);
      }

      // Set only after a request succeeds, so a thrown check leaves tracking off and a later call
      // can retry.
      tracking = true;
    }
  }

  /**
   * An empty provider counts as enabled when either GPS or network is on.
   */
  public boolean isLocationProviderEnabled(String provider)
  {
    if (StringUtils.isEmpty(provider))
    {
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    else
    {
      return locationManager.isProviderEnabled(provider);
    }
  }

  public void stopLocationTracking()
  {
    if (tracking)
    {
      // Removing the listener needs no permission, so it is removed even after the setting or a
      // permission has been revoked.
      locationManager.removeUpdates(internalLocationListener);
      tracking = false;
    }
  }

  public static Location getLastKnownLocation(Context context) {
    if (! isBothGPSClientSettingsAndLocationPermissionsAllowed(context)) {
      return null;
    }
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Criteria criteria = new Criteria();
    // false includes disabled providers, so the last fix may be stale; the result is null when no
    // provider matches.
    String provider = locationManager.getBestProvider(criteria, false);
    if(provider != null) {
      return locationManager.getLastKnownLocation(provider);
    }
    return null;
  }

  public static boolean hasAllLocationPermissions(Context context) {
    // Both fine and coarse permission must be granted.
    return (
      (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    );
  }

  public static boolean isGPSAllowedWithClientSettings(Context context)
  {
    return ClientSettingRepository.getGPSTrackingEnabled(((RedRoseApp) context.getApplicationContext()).getAppDb());
  }

  public static boolean isBothGPSClientSettingsAndLocationPermissionsAllowed(Context context)
  {
    return (isGPSAllowedWithClientSettings(context) && hasAllLocationPermissions(context));
  }
}
