/*
 * Gets one location fix from the device, preferring a GPS fix, then a network fix, then cached
 * last-known locations, and reports it through LocationCallback. findLocation resets the shared
 * fields, starts a CountDownTimer, and asks each enabled provider for a single update. The GPS
 * listener reports at once; the network listener only records its fix in the shared fields. When
 * the timer finishes it removes both listeners and, if no GPS fix came, reports the network fix or
 * the best cached location, or calls onLocationUnavailable. The listeners and the timer all read
 * and write the same instance fields.
 */
package app.speedtest.hecarim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

public class LocationFinder {

    // ================= CALLBACK =================
    public interface LocationCallback {
        /**
         * precision is Location.getAccuracy(); age is in nanoseconds (0 when the platform cannot
         * tell); provider is 1 for GPS, 2 for network and 3 for passive.
         */
        void onLocationFound(double latitude, double longitude, float precision, long age, int provider);

        /**
         * Called only from the timer, when no fix arrived and all three cached locations are null.
         */
        void onLocationUnavailable();
    }

    // ================= STATE =================
    private boolean gotNetworkFix = false;
    private boolean gotGpsFix = false;
    private Location lastLocation = null;
    private int lastSource = 0;                 // 1=GPS, 2=NETWORK, 3=PASSIVE
    /**
     * Holds the age of lastLocation in nanoseconds, not a timestamp.
     */
    private long lastFixElapsedNanos = 0L;

    /**
     * Cached fixes read when findLocation starts, used as fallbacks in the order GPS, network,
     * passive. findLocation does not clear them, so a null LocationManager leaves whatever an
     * earlier call read.
     */
    private Location gpsLastLocation = null;
    private Location networkLastLocation = null;
    private Location passiveLastLocation = null;

    // ================= CONFIG =================
    private int timeoutMillis = 15000;
    private int tickIntervalMillis = 1000;

    /**
     * Defaults to a 15000 ms wait with 1000 ms ticks.
     */
    public LocationFinder() {
        timeoutMillis = 15000;
        tickIntervalMillis = 1000;
    }

    /**
     * Both values go straight to the CountDownTimer; onTick does nothing, so only timeoutMillis
     * changes the outcome.
     */
    public LocationFinder(int timeoutMillis, int tickIntervalMillis) {
        this.timeoutMillis = timeoutMillis;
        this.tickIntervalMillis = tickIntervalMillis;
    }

    // ================= MAIN =================
    public void findLocation(Context context, final LocationCallback callback) {
        // Reset so a reused finder cannot report a fix or source left over from a previous call.
        gotNetworkFix = false;
        gotGpsFix = false;
        lastLocation = null;
        lastSource = 0;
        lastFixElapsedNanos = 0L;

        // With a null manager both providers count as disabled, nothing is requested, and only the
        // timer's fallback path can report.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean isGpsEnabled;
        final boolean isNetworkEnabled;

        // Last known locations, used as a fallback when no fix arrives in time
        if (locationManager != null) {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            gpsLastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            passiveLastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } else {
            isGpsEnabled = false;
            isNetworkEnabled = false;
        }

        // ================= LISTENER GPS =================
        final LocationListener gpsLocationListener = new LocationListener() {
            @Override
            @SuppressLint("NewApi")
            public void onLocationChanged(Location location) {
                // Set before the callback so that onFinish skips its own report and the GPS fix is
                // not delivered twice.
                gotGpsFix = true;

                long age;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Age is boot-clock time now minus the fix's boot-clock time. For example
                    // 9_000_000_000 − 6_500_000_000 gives 2_500_000_000 ns, that is 2.5 s.
                    age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                } else {
                    age = 0L; // unknown on old devices
                }

                lastLocation = location;
                lastSource = 1;
                lastFixElapsedNanos = age;

                callback.onLocationFound(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastFixElapsedNanos, lastSource);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // ================= LISTENER NETWORK =================
        final LocationListener networkLocationListener = new LocationListener() {
            @Override
            @SuppressLint("NewApi")
            public void onLocationChanged(Location location) {
                // The network fix is only stored, not reported, so a GPS fix arriving before the
                // timeout takes precedence.
                gotNetworkFix = true;

                long age;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                } else {
                    age = 0L;
                }

                // If GPS already fired, this still overwrites lastLocation, but onFinish ignores
                // it because gotGpsFix is true.
                lastLocation = location;
                lastSource = 2;
                lastFixElapsedNanos = age;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // ================= TIMER =================
        new CountDownTimer(timeoutMillis, tickIntervalMillis) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @SuppressLint("NewApi")
            @Override
            public void onFinish() {
                // Removing the listeners stops late fixes from reaching the callback after the
                // timeout has decided the result.
                if (gpsLocationListener != null) locationManager.removeUpdates(gpsLocationListener);
                if (networkLocationListener != null) locationManager.removeUpdates(networkLocationListener);

                // A GPS fix was already reported by its listener; only a network fix is reported here
                if (!gotGpsFix && gotNetworkFix) {
                    if (lastLocation != null) {
                        callback.onLocationFound(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastFixElapsedNanos, lastSource);
                    }
                } else if (!gotGpsFix) {
                    // No fix at all: fall back to the last known locations
                    if (gpsLastLocation != null) {
                        // Stays 0 below API 17, where the boot-clock time of a Location is not
                        // available.
                        long age = 0L;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            age = SystemClock.elapsedRealtimeNanos() - gpsLastLocation.getElapsedRealtimeNanos();
                        }
                        callback.onLocationFound(gpsLastLocation.getLatitude(), gpsLastLocation.getLongitude(), gpsLastLocation.getAccuracy(), age, 1);
                    } else if (networkLastLocation != null) {
                        long age = 0L;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            age = SystemClock.elapsedRealtimeNanos() - networkLastLocation.getElapsedRealtimeNanos();
                        }
                        callback.onLocationFound(networkLastLocation.getLatitude(), networkLastLocation.getLongitude(), networkLastLocation.getAccuracy(), age, 2);
                    } else if (passiveLastLocation != null) {
                        long age = 0L;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            age = SystemClock.elapsedRealtimeNanos() - passiveLastLocation.getElapsedRealtimeNanos();
                        }
                        callback.onLocationFound(passiveLastLocation.getLatitude(), passiveLastLocation.getLongitude(), passiveLastLocation.getAccuracy(), age, 3);
                    } else {
                        // Reached when no live fix arrived and no provider had a cached location.
                        callback.onLocationUnavailable();
                    }
                }
            }
        }.start();

        // Request a single fix from each enabled provider
        if (isNetworkEnabled) {
            // The timer is already running, so the timeout also covers providers that never
            // answer.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // A null looper delivers the update on the calling thread's looper, so findLocation
            // must run on a thread that has one.
            locationManager.requestSingleUpdate(criteria, networkLocationListener, null);
        }

        // Requested after the network update; onFinish decides which result wins, not the order of
        // requests.
        if (isGpsEnabled) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestSingleUpdate(criteria, gpsLocationListener, null);
        }
    }
}
